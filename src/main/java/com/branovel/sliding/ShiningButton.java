/*
 * Draws the button as usual and then lays a translucent white gradient band, a third of the button
 * wide, over it. The band crosses left to right in 1.2 s and then rests for 1.8 s, so one cycle
 * lasts 3 s. The timing is measured from the moment the view was attached, and onDraw schedules
 * its own next redraw.
 */
package com.branovel.sliding;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button with a band of light that sweeps across it every few seconds, to draw the eye.
 */
public class ShiningButton extends AppCompatButton {

    private static final long SWEEP_MS = 1200;
    private static final long PAUSE_MS = 1800;

    private final Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shineMatrix = new Matrix();
    private LinearGradient shine;
    private float bandWidth;
    private long startTime = SystemClock.uptimeMillis();

    public ShiningButton(Context context) {
        super(context);
    }

    public ShiningButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShiningButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every resize so the band always spans a third of the current width.
        bandWidth = w / 3f;
        shine = new LinearGradient(0, 0, bandWidth, 0, new int[]{0x00FFFFFF, 0x66FFFFFF, 0x00FFFFFF},
                null, Shader.TileMode.CLAMP);
        shinePaint.setShader(shine);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the cycle, so each attach begins with a fresh sweep.
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw can run before the first onSizeChanged, while there is no gradient yet.
        if (shine == null) return;
        long t = (SystemClock.uptimeMillis() - startTime) % (SWEEP_MS + PAUSE_MS);
        if (t < SWEEP_MS) {
            // Moves the band from fully off the left edge to fully off the right; with a width of
            // 300 (band 100), t=0 gives -100, t=600 gives 100 and t=1200 gives 300.
            float x = -bandWidth + (getWidth() + bandWidth) * t / SWEEP_MS;
            shineMatrix.setTranslate(x, 0);
            shine.setLocalMatrix(shineMatrix);
            canvas.drawRect(0, 0, getWidth(), getHeight(), shinePaint);
            // Redraws every frame while the band is moving.
            postInvalidateOnAnimation();
        } else {
            // Waits until the next cycle begins; at t=2000 the wait is 1000 ms.
            postInvalidateDelayed(SWEEP_MS + PAUSE_MS - t);
        }
    }
}
