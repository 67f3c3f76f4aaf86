/*
 * Callback interface that hands back a view together with a string.
 */
package com.branovel.activity;

import android.view.View;

public interface ViewTextCallback {
    void onResult(View view, String str);
}
