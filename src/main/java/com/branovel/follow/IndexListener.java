/*
 * Callback reporting which position was selected, given as an int index.
 */
package com.branovel.follow;

public interface IndexListener {
    public void onSelected(int position);
}
