/*
 * A RelativeLayout that paints a translucent circle growing from the touch point, or from the
 * centre, when a tap or long press is recognised, and can zoom the view at the same time. Touches
 * pass through a GestureDetector. A finished tap or a long press calls startRipple and forwards an
 * item click to a parent AdapterView. The animation runs in draw: each call paints one frame and
 * posts another invalidate after frameRate milliseconds. This repeats until elapsedFrames times
 * frameRate reaches rippleDuration; then the counters reset and the listener is told.
 */
package com.branovel.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.branovel.R;

@SuppressLint("ClickableViewAccessibility")
public class RippleView extends RelativeLayout {
    /**
     * Milliseconds between frames, used as the postDelayed delay; with the 150 ms duration a
     * ripple takes 15 frames. Must be above zero for a ripple to end.
     */
    private int frameRate = 10;
    private int rippleDuration = 150;
    /**
     * Paint alpha, 0 to 255, at the start of a ripple.
     */
    private int rippleAlpha = 90;
    private int rippleColor;
    private int ripplePadding;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private boolean rippleActive = false;
    /**
     * Ripple centre in view pixels, -1 until the first ripple.
     */
    private float centerX = -1;
    private float centerY = -1;
    private float maxRadius = 0;
    private int zoomDuration;
    private float zoomScale;
    private ScaleAnimation zoomAnimation;
    private Boolean zooming;
    private Handler handler;
    private Boolean centered;
    private Bitmap drawingCache;
    /**
     * Ordinal of RippleType: 0 SIMPLE, 1 DOUBLE, 2 RECTANGLE.
     */
    private Integer rippleType;
    /**
     * Frames drawn in the current ripple. For DOUBLE, bitmapFrames counts frames of the inner
     * circle, and remainingFrames holds the milliseconds left when that circle began, or -1 until
     * then.
     */
    private int elapsedFrames = 0;
    private int bitmapFrames = 0;
    private int remainingFrames = -1;
    /**
     * For a view made in code: with no attribute set, every attribute takes its default.
     */
    public RippleView(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public RippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initAttributes(context, attrs);
    }

    /**
     * Draws an opaque circle on a transparent bitmap the size of the snapshot, then draws the
     * snapshot with SRC_IN, which keeps its pixels only inside the circle. Source and destination
     * rectangles are the same, so the cut-out stays in place.
     */
    private Bitmap createRippleBitmap(int radius) {
        Bitmap bitmap = Bitmap.createBitmap(drawingCache.getWidth(), drawingCache.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bitmap);
        Paint paint = new Paint();

        Rect src = new Rect((int) (centerX - radius), (int) (centerY - radius),
                (int) (centerX + radius), (int) (centerY + radius));

        paint.setAntiAlias(true);
        mCanvas.drawARGB(0, 0, 0, 0);
        mCanvas.drawCircle(centerX, centerY, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(drawingCache, src, src, paint);

        return bitmap;
    }

    /**
     * Ignored while the view is disabled or a ripple is running. RECTANGLE uses the larger side as
     * its radius and the other types use half of it, minus padding. A 400 by 200 view with no
     * padding gives 200 for SIMPLE and 400 for RECTANGLE.
     */
    private void startRipple(float X, float Y){
        float radius;
        if(isEnabled() && !rippleActive){
            if(zooming){
                startAnimation(zoomAnimation);
            }
            radius = Math.max(viewWidth, viewHeight);
            if(rippleType.intValue() != 2){
                radius = radius/2;
            }
            maxRadius = radius - ripplePadding;
            if(centered || rippleType.intValue() == 1){
                centerX = getMeasuredWidth()/2;
                centerY = getMeasuredHeight()/2;
            } else{
                centerX = X;
                centerY = Y;
            }
            rippleActive = true;
            // Each DOUBLE ripple captures the view as it is now.
            if(rippleType.intValue() == 1){
                drawingCache = getDrawingCache(true);
            }
            // Starts the frame loop in draw.
            invalidate();
        }
    }

    /*PRIVATE*/

    private void initAttributes(Context context, AttributeSet attrs){
        if(!this.isInEditMode()){
            // The indexes read below are positions in this array (0 alpha, 1 centered, 2 color,
            // and so on), so reordering the array means changing every index.
            TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{R.attr.rv_alpha, R.attr.rv_centered, R.attr.rv_color, R.attr.rv_framerate, R.attr.rv_rippleDuration, R.attr.rv_ripplePadding, R.attr.rv_type, R.attr.rv_zoom, R.attr.rv_zoomDuration, R.attr.rv_zoomScale});

            rippleColor = attributes.getColor(2, getResources().getColor(R.color.rippelColor));
            rippleType = attributes.getInt(6, 0);
            zooming = attributes.getBoolean(7, false);
            centered = attributes.getBoolean(1, false);
            rippleDuration = attributes.getInteger(4, rippleDuration);
            frameRate = attributes.getInteger(3, frameRate);
            rippleAlpha = attributes.getInteger(0, rippleAlpha);
            ripplePadding = attributes.getDimensionPixelSize(5, 0);
            handler = new Handler();
            zoomScale = attributes.getFloat(9, 1.03f);
            zoomDuration = attributes.getInt(8, 200);

            attributes.recycle();

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(rippleColor);
            paint.setAlpha(rippleAlpha);

            // ViewGroups skip their own drawing by default, and without this line the ripple would
            // never be painted; the drawing cache supplies DOUBLE snapshots.
            setWillNotDraw(false);
            gestureDetector = new GestureDetector(context, new TouchGestureListener(this));
            setDrawingCacheEnabled(true);
            setClickable(true);
        }
    }

    /**
     * Acts only inside an AdapterView: it finds this view's position and id and calls the matching
     * item listener, if one is set.
     */
    private void performItemClick(Boolean wasLongClick){
        if(getParent() instanceof AdapterView){
            AdapterView adapter = (AdapterView)getParent();
            int position = adapter.getPositionForView(this);
            long id = adapter.getItemIdAtPosition(position);
            if(wasLongClick){
                if(adapter.getOnItemLongClickListener() != null){
                    adapter.getOnItemLongClickListener().onItemLongClick(adapter, this, position, id);
                }
            } else{
                if(adapter.getOnItemClickListener() != null){
                    adapter.getOnItemClickListener().onItemClick(adapter, this, position, id);
                }
            }
        }
    }

    private GestureDetector gestureDetector;
    class TouchGestureListener extends  GestureDetector.SimpleOnGestureListener{
        final RippleView rippleView;
        TouchGestureListener(RippleView view){
            this.rippleView = view;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent e){
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e){
            super.onLongPress(e);
            this.rippleView.handleTouch(e);
            this.rippleView.performItemClick(true);
        }
    }

    /**
     * One task is reused, so every frame posts the same Runnable.
     */
    private final Runnable invalidateTask = new InvalidateRunnable(this);
    private OnRippleCompleteListener rippleCompleteListener;

    class InvalidateRunnable implements Runnable{
        final RippleView rippleView;
        InvalidateRunnable(RippleView view){
            this.rippleView = view;
        }
        @Override
        public void run(){
            this.rippleView.invalidate();
        }
    }

    /*OVERRIDE*/

    @Override
    public void draw(Canvas canvas){
        super.draw(canvas);
        if(rippleActive){
            // Clearing the counters and invalidating once more repaints the view without the
            // circle before the listener is called.
            if(rippleDuration <= elapsedFrames * frameRate){
                rippleActive = false;
                elapsedFrames = 0;
                remainingFrames = -1;
                bitmapFrames = 0;
                invalidate();
                if(rippleCompleteListener != null){
                    rippleCompleteListener.onRippleComplete(this);
                }
            } else{
                handler.postDelayed(invalidateTask, frameRate);
                if(elapsedFrames == 0){
                    canvas.save();
                }
                // The radius grows linearly with time; with the defaults, frame 5 gives 50/150 of
                // maxRadius.
                float radius = maxRadius * (((float)elapsedFrames * (float)frameRate/(float)rippleDuration));
                canvas.drawCircle(centerX, centerY, radius, paint);
                paint.setColor(Color.parseColor("#ffff4444"));
                // DOUBLE adds an inner circle after 40% of the time. With the defaults that is
                // frame 7 (70/150), so remainingFrames becomes 80 and the first inner radius is
                // 10/80 of maxRadius.
                if(rippleType.intValue() == 1 && drawingCache != null && (float)elapsedFrames * (float)frameRate/(float)rippleDuration > 0.4f ){
                    if(remainingFrames == -1){
                        remainingFrames = rippleDuration - (elapsedFrames * frameRate);
                    }
                    bitmapFrames++;
                    Bitmap bitmap = createRippleBitmap((int) (maxRadius * (((float)bitmapFrames * (float)frameRate/(float)remainingFrames))));
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                    bitmap.recycle();
                }
                // setColor also resets alpha, so alpha must be set after it; both apply to the
                // next frame's circle.
                paint.setColor(rippleColor);
                int alpha;
                // Non-DOUBLE ripples fade linearly, for example 90 - 90 x 0.4 = 54 at frame 6.
                // DOUBLE keeps full alpha until 60% of the time, then fades with the inner
                // circle's progress.
                if(rippleType.intValue() != 1){
                    alpha = (int) (rippleAlpha - (rippleAlpha * (((float)elapsedFrames * (float)frameRate/(float)rippleDuration))));
                } else{
                    if((float)elapsedFrames * (float)frameRate/(float)rippleDuration > 0.6f){
                        alpha = (int) (rippleAlpha - (rippleAlpha * (((float)bitmapFrames * (float)frameRate/(float)remainingFrames))));
                    } else{
                        alpha = rippleAlpha;
                    }
                }
                paint.setAlpha(alpha);
                elapsedFrames++;
            }
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event){
        this.onTouchEvent(event);
        return super.onInterceptTouchEvent(event);
    }
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight){
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.viewWidth = width;
        this.viewHeight = height;
        // Scales about the centre to zoomScale and reverses once back to normal size, taking twice
        // zoomDuration. It is built only here, so the zoom setters take effect at the next size
        // change.
        this.zoomAnimation = new ScaleAnimation(1.0f, zoomScale, 1.0f, zoomScale, width/2, height/2);
        this.zoomAnimation.setDuration(zoomDuration);
        this.zoomAnimation.setRepeatMode(Animation.REVERSE);
        this.zoomAnimation.setRepeatCount(1);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event){
        // True for a finished single tap; super still runs so normal click handling continues.
        if(gestureDetector.onTouchEvent(event)){
            handleTouch(event);
            performItemClick(false);
        }
        return super.onTouchEvent(event);
    }
    /*PUBLIC*/
    public int getFrameRate(){
        return frameRate;
    }
    public int getRippleAlpha(){
        return rippleAlpha;
    }
    public int getRippleColor(){
        return rippleColor;
    }
    public int getRippleDuration(){
        return rippleDuration;
    }
    public int getRipplePadding(){
        return ripplePadding;
    }
    public RippleType getRippleType(){
        // The stored value must be 0 to 2, or this lookup throws.
        return RippleType.values()[rippleType.intValue()];
    }
    public int getZoomDuration(){
        return zoomDuration;
    }
    public float getZoomScale(){
        return zoomScale;
    }
    public void handleTouch(MotionEvent event){
        startRipple(event.getX(), event.getY());
    }
    public void setCentered(Boolean centered){
        this.centered = centered;
    }
    public void setFrameRate(int frameRate){
        this.frameRate = frameRate;
    }
    public void setOnRippleCompleteListener(OnRippleCompleteListener listener){
        this.rippleCompleteListener = listener;
    }
    public void setRippleAlpha(int rippleAlpha){
        this.rippleAlpha = rippleAlpha;
    }
    /**
     * Takes a colour resource id; the paint picks up the new colour at the end of the next frame
     * drawn.
     */
    public void setRippleColor(int rippleColorResource){
        this.rippleColor = getResources().getColor(rippleColorResource);
    }
    public void setRippleDuration(int rippleDuration){
        this.rippleDuration = rippleDuration;
    }
    public void setRipplePadding(int padding){
        this.ripplePadding = padding;
    }
    public void setRippleType(RippleType rippleType){
        // The ordinal matches type because the constants are declared in that order.
        this.rippleType = rippleType.ordinal();
    }
    public void setZoomDuration(int duration){
        this.zoomDuration = duration;
    }
    public void setZoomScale(float scale){
        this.zoomScale = scale;
    }
    public void setZooming(Boolean zooming){
        this.zooming = zooming;
    }
    public enum RippleType{
        SIMPLE(0),
        DOUBLE(1),
        RECTANGLE(2);

        int type;
        RippleType(int type){
            this.type = type;
        }
    }
    public interface OnRippleCompleteListener{
        /**
         * Called from draw once the last frame has passed.
         */
        void onRippleComplete(RippleView rippleView);
    }
}
