/*
 * Wraps VideoView so that listeners hear of each playback stage. setSource clears the prepared
 * flag and loads the URI, onPrepared sets the flag and calls start, and start posts a main-looper
 * tick that reports the position every PROGRESS_INTERVAL_MS until playback stops. pause, errors,
 * completion and detaching from the window remove the tick. Because start checks prepared, a start
 * before preparation reaches VideoView but reports no onStarted and posts no tick.
 */
package com.branovel.MyVideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Story video player without controls. It starts playing as soon as a source set with setSource
 * is prepared, and reports its events to a VideoPlayerEventListener and its progress, every
 * 100 ms while playing, to a VideoPlayerCallbackBase.
 */
public class EasyVideoPlayer extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    private static final int PROGRESS_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoPlayerEventListener callback;
    private VideoPlayerCallbackBase progressCallback;
    private int position;
    private boolean prepared;
    /** True while onCompletion is being reported, so the listener still sees a playing video. */
    private boolean completing;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            // super.isPlaying is used so that the completing flag cannot keep the tick alive; the
            // tick ends itself as soon as the underlying player stops.
            if (!EasyVideoPlayer.super.isPlaying()) return;
            reportProgress(getCurrentPosition(), getDuration());
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public EasyVideoPlayer(Context context) {
        super(context);
        init();
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnInfoListener(this);
    }

    public void setCallback(VideoPlayerEventListener callback) {
        this.callback = callback;
    }

    public void setProgressCallback(VideoPlayerCallbackBase progressCallback) {
        this.progressCallback = progressCallback;
    }

    /** The pager position echoed back in onVideoProgress. */
    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Loads the source; playback starts by itself once it is prepared. */
    public void setSource(Uri source) {
        // Cleared before loading, so start calls made while the new source prepares report nothing
        // and post no tick.
        prepared = false;
        handler.removeCallbacks(progressTick);
        if (callback != null) callback.onPreparing(this, source);
        setVideoURI(source);
        if (callback != null) callback.onSubmitted(this, source);
    }

    @Override
    public void start() {
        // Read before super.start, so a second start on a video that is already playing neither
        // queues a second tick nor reports onStarted again.
        boolean wasPlaying = super.isPlaying();
        super.start();
        if (prepared && !wasPlaying) {
            // Removing first keeps at most one tick queued.
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
            if (callback != null) callback.onStarted(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
        handler.removeCallbacks(progressTick);
        if (callback != null) callback.onPaused(this);
    }

    @Override
    public boolean isPlaying() {
        return completing || super.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (callback != null) callback.onPrepared(this);
        // start runs after prepared is set, so its prepared && !wasPlaying check passes and the
        // progress tick begins.
        start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressTick);
        // The last report passes the duration as both values, so a progress bar reaches full even
        // if the last tick came before the end; a 15000 ms video reports 15000 of 15000.
        int total = getDuration();
        reportProgress(total, total);
        completing = true;
        // completing is cleared in finally, so an exception from the listener cannot leave
        // isPlaying stuck at true.
        try {
            if (callback != null) callback.onCompletion(this);
        } finally {
            completing = false;
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // After an error, start reports no onStarted and posts no tick until a new source is
        // prepared.
        prepared = false;
        handler.removeCallbacks(progressTick);
        if (callback != null) callback.onError(this);
        // Handled here: the default error dialog is not shown.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && callback != null) {
            callback.onBuffering(this);
        }
        // Returning false leaves every info event, buffering included, to VideoView's own
        // handling.
        return false;
    }

    private void reportProgress(int currentMs, int totalMs) {
        // Both receivers get the same current position; only the progress callback also gets the
        // total and the pager position.
        if (progressCallback != null) progressCallback.onVideoProgress(currentMs, totalMs, position);
        if (callback != null) callback.onProgressUpdate(currentMs);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the tick here leaves no pending runnable on the handler for a view that has
        // left the window.
        handler.removeCallbacks(progressTick);
        super.onDetachedFromWindow();
    }
}
