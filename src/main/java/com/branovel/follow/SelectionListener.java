package com.branovel.follow;

/**
 * A selection may be reported either by list position or by name.
 */
public interface SelectionListener {
    public void onPositionSelected(int position);
    public void onNameSelected(String name);
}
