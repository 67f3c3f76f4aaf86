package com.branovel.follow;

/**
 * A selection may be reported either by list position or by user id.
 */
public interface SelectionListener {
    public void onPositionSelected(int position);
    public void onUserIdSelected(String userId);
}
