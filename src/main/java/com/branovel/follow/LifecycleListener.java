package com.branovel.follow;

/**
 * Paired start and stop notifications, each taking no arguments.
 */
public interface LifecycleListener {
    public void onStart();
    public void onStop();
}
