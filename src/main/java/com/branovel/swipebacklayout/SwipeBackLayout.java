/*
 * SwipeBackActivity hands each touch event to onTouchEvent before normal dispatch. A press within
 * edgeSize of the left edge starts tracking, rightward movement past touch slop turns it into a
 * drag that shifts the window content, and release either slides the content out and finishes the
 * activity or slides it back. The fields hold one gesture at a time, and stopTracking resets them.
 * edgeFlags starts at 0, so nothing is tracked until setEdgeTrackingEnabled sets a flag.
 */
package com.branovel.swipebacklayout;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Swipe-to-close of a SwipeBackActivity. A drag that starts at a tracked edge moves the window's
 * content along with the finger; released far enough (or flung), the content slides out and the
 * activity finishes, otherwise it slides back.
 */
public class SwipeBackLayout {

    /**
     * Only this flag is checked in onTouchEvent; other bits of edgeFlags have no effect.
     */
    public static final int EDGE_LEFT = 1;

    private static final int EDGE_SIZE_DIPS = 20;
    private static final int MIN_FLING_DIPS = 400;
    private static final float CLOSE_FRACTION = 0.3f;
    private static final int SETTLE_MS = 200;

    private final Activity activity;
    private final int edgeSize;
    private final int touchSlop;
    private final int minFlingVelocity;
    private int edgeFlags;
    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    SwipeBackLayout(Activity activity) {
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        // Dip sizes become pixels through the display density: at density 2 the edge strip is 40
        // px wide and a fling needs 800 px per second.
        edgeSize = (int) (EDGE_SIZE_DIPS * density);
        minFlingVelocity = (int) (MIN_FLING_DIPS * density);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    /** Edges, as EDGE_* flags, from which a swipe closes the screen; 0 turns it off. */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    /**
     * The content is the decor view's first child, or the decor itself when it has no children.
     */
    private View content() {
        View decor = activity.getWindow().getDecorView();
        if (decor instanceof ViewGroup && ((ViewGroup) decor).getChildCount() > 0) {
            return ((ViewGroup) decor).getChildAt(0);
        }
        return decor;
    }

    /** Returns true when the event belongs to a swipe and must not reach the screen. */
    boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopTracking();
                if ((edgeFlags & EDGE_LEFT) != 0 && ev.getX() <= edgeSize) {
                    tracking = true;
                    downX = ev.getRawX();
                    downY = ev.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(ev);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                velocityTracker.addMovement(ev);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                if (!dragging) {
                    // Before a drag starts, a move past slop that is more vertical than rightward
                    // gives the gesture back. With slop 16, dx 5 and dy 30, tracking stops. Any
                    // leftward dx also passes the second test once dy exceeds slop.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > dx) {
                        // A vertical gesture belongs to the screen.
                        stopTracking();
                        return false;
                    }
                    // Until dx exceeds slop the events still reach the screen, and a move to the
                    // left never starts a drag.
                    if (dx <= touchSlop) return false;
                    dragging = true;
                    // The screen has seen the start of this gesture: end it there.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // superDispatchTouchEvent sends the cancel straight to the views, so it does
                    // not come back through the activity's dispatchTouchEvent into this method.
                    activity.getWindow().superDispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // Clamped at 0, so moving back past the start point leaves the content in place
                // instead of shifting it left.
                content().setTranslationX(Math.max(0f, dx));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    stopTracking();
                    return false;
                }
                velocityTracker.addMovement(ev);
                // Units of 1000 give pixels per second, the unit of minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                final View content = content();
                // A cancel always slides back. A release closes when the content is past 30% of
                // its width (324 px on a 1080 px content) or on a rightward fling faster than
                // minFlingVelocity.
                boolean close = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && (content.getTranslationX() > content.getWidth() * CLOSE_FRACTION
                        || velocityTracker.getXVelocity() > minFlingVelocity);
                if (close) {
                    content.animate().translationX(content.getWidth()).setDuration(SETTLE_MS).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // Finishing waits for the slide to end, and the zero transition keeps
                            // the system from animating a screen that has already moved off.
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    });
                } else {
                    content.animate().translationX(0f).setDuration(SETTLE_MS);
                }
                stopTracking();
                return true;
            default:
                // Other actions, such as extra pointers, are swallowed only while a drag is on.
                return dragging;
        }
    }

    private void stopTracking() {
        tracking = false;
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
