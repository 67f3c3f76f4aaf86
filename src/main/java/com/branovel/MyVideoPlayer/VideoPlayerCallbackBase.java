package com.branovel.MyVideoPlayer;

/**
 * Receives an EasyVideoPlayer's progress while it plays. position is the pager position given to
 * the player with setPosition.
 */
public interface VideoPlayerCallbackBase {
    void onVideoProgress(int currentMs, int totalMs, int position);
}
