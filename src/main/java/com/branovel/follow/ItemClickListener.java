/*
 * Callback for a click on a view, with its list position.
 */
package com.branovel.follow;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View view, int position);
}
