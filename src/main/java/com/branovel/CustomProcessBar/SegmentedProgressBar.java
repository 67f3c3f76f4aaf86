package com.branovel.CustomProcessBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Story progress bar of one story page: a track with the story's segment filling over it. The
 * fill is either timed (startTimed, paused and resumed by setRunning) or driven from outside by a
 * player (prepare, then setProgress). Only a timed fill tells the listener when it is full; a
 * video page moves on from the player's completion.
 */
public class SegmentedProgressBar extends View {

    private static final int TICK_MS = 16;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private SegmentedProgressBarHost.ProgressCompleteListener listener;

    /** Fill of the segment, 0 to 1. */
    private float progress;
    private boolean running;
    private boolean timed;
    private long duration;
    private long elapsed;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running || !timed) return;
            long now = SystemClock.uptimeMillis();
            elapsed += now - lastTick;
            lastTick = now;
            progress = Math.min(1f, (float) elapsed / duration);
            invalidate();
            if (progress >= 1f) {
                // Told once: the fill stops and leaves timed mode.
                running = false;
                timed = false;
                if (listener != null) listener.onNextStory();
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public SegmentedProgressBar(Context context) {
        this(context, null);
    }

    public SegmentedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        fillPaint.setColor(Color.WHITE);
    }

    public void setProcessCompleteListener(SegmentedProgressBarHost.ProgressCompleteListener listener) {
        this.listener = listener;
    }

    /** Fills the segment from empty to full over ms and then tells the listener. */
    public void startTimed(long ms) {
        handler.removeCallbacks(tick);
        duration = Math.max(1, ms);
        elapsed = 0;
        progress = 0;
        timed = true;
        running = false;
        setRunning(true);
        invalidate();
    }

    /** Empties the segment and stops any timed fill. */
    public void reset() {
        handler.removeCallbacks(tick);
        running = false;
        timed = false;
        elapsed = 0;
        progress = 0;
        invalidate();
    }

    /** Empties the segment for a fill that comes from setProgress; no timer runs. */
    public void prepare() {
        handler.removeCallbacks(tick);
        timed = false;
        elapsed = 0;
        progress = 0;
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    /** Pauses or resumes the fill; a timed fill keeps the part already elapsed. */
    public void setRunning(boolean running) {
        if (this.running == running) return;
        this.running = running;
        handler.removeCallbacks(tick);
        if (running && timed) {
            lastTick = SystemClock.uptimeMillis();
            handler.post(tick);
        }
    }

    /** Shows currentMs of totalMs, as reported by the page's player. */
    public void setProgress(int currentMs, int totalMs) {
        if (totalMs <= 0) return;
        progress = Math.max(0f, Math.min(1f, (float) currentMs / totalMs));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A thin bar when the layout leaves the height open.
        int height = Math.round(3 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) return;
        float radius = (bottom - top) / 2f;
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        if (progress > 0) {
            rect.set(left, top, left + (right - left) * progress, bottom);
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
    }
}
