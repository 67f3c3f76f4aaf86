/*
 * Events of one EasyVideoPlayer, most passing the player itself; onPreparing and onSubmitted come
 * just before and after setVideoURI in setSource, and onProgressUpdate carries only the position
 * in milliseconds.
 */
package com.branovel.MyVideoPlayer;

import android.net.Uri;

/**
 * Playback events of an EasyVideoPlayer.
 */
public interface VideoPlayerEventListener {
    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player, Uri source);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(EasyVideoPlayer player);

    void onError(EasyVideoPlayer player);

    void onCompletion(EasyVideoPlayer player);

    void onProgressUpdate(int currentMs);

    void onSubmitted(EasyVideoPlayer player, Uri source);
}
