/*
 * Plays the scale_btn animation on a view when a finger goes down on it, without consuming the
 * touch.
 */
package com.branovel.activity;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.branovel.R;

public class ScaleTouchListener implements View.OnTouchListener {
    Context context;

    public ScaleTouchListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.scale_btn));
        }
        // Returning false lets the view's own click and long-click handling still receive the
        // event.
        return false;
    }
}
