/*
 * Single callback reporting a boolean state, passed as enabledNow.
 */
package com.branovel.follow;

public interface ToggleListener {
    public void onStateChanged(boolean enabledNow);
}
