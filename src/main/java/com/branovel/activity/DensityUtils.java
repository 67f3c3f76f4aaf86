/*
 * Scales a size by the display density relative to the 160 dpi baseline; at 320 dpi, 10 becomes
 * 20.
 */
package com.branovel.activity;

import android.content.Context;
import android.util.DisplayMetrics;

class DensityUtils {

    public static float scaleForDensity(float size, Context context) {
        float density=context.getResources().getDisplayMetrics().densityDpi;
        float ratio=density/(float)DisplayMetrics.DENSITY_DEFAULT;
        return ratio*size;
    }

}
