package com.branovel.jfeinstein;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that animates the page change of the pages registered with setObjectForPosition
 * with the chosen TransitionEffect.
 */
public class JazzyViewPager extends ViewPager {

    public enum TransitionEffect {
        Standard, CubeOut
    }

    private final SparseArray<View> objects = new SparseArray<>();
    private TransitionEffect effect = TransitionEffect.Standard;

    public JazzyViewPager(Context context) {
        super(context);
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(TransitionEffect effect) {
        this.effect = effect;
        setPageTransformer(false, effect == TransitionEffect.Standard ? null : new EffectTransformer());
    }

    /** Registers the page view shown at position, so the transition applies to it. */
    public void setObjectForPosition(View page, int position) {
        objects.put(position, page);
    }

    class EffectTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (objects.indexOfValue(page) < 0) return;
            if (effect == TransitionEffect.CubeOut) {
                // The pages turn outwards about their shared edge, like the faces of a cube.
                boolean visible = position > -1 && position < 1;
                page.setPivotX(position < 0 ? page.getWidth() : 0f);
                page.setPivotY(page.getHeight() * 0.5f);
                page.setRotationY(visible ? 90f * position : 0f);
            }
        }
    }
}
