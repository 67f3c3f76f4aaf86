package com.branovel.swipebacklayout;

import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that its user can close by swiping from a tracked screen edge (see SwipeBackLayout).
 * The content view and the action bar are left as the subclass sets them up.
 */
public class SwipeBackActivity extends AppCompatActivity {

    private SwipeBackLayout swipeBackLayout;

    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (swipeBackLayout != null && swipeBackLayout.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
