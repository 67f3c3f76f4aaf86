// Stand-in for the welcome-screen library (not served here): a one-time intro of full-screen pages in a ViewPager.
package com.stephentuso.welcome;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

/** One full-screen page: a layout shown on a background colour. */
public class FullscreenParallaxPage {
    private final int layoutResId;
    private int backgroundColorRes;

    public FullscreenParallaxPage(@LayoutRes int layoutResId) {
        this.layoutResId = layoutResId;
    }

    public FullscreenParallaxPage background(@ColorRes int backgroundColorRes) {
        this.backgroundColorRes = backgroundColorRes;
        return this;
    }

    View createView(Context context, ViewGroup container) {
        FrameLayout page = new FrameLayout(context);
        if (backgroundColorRes != 0) page.setBackgroundColor(ContextCompat.getColor(context, backgroundColorRes));
        LayoutInflater.from(context).inflate(layoutResId, page, true);
        return page;
    }
}
