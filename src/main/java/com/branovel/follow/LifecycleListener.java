package com.branovel.follow;

/**
 * Fingerprint results, each taking no arguments: a recognised finger or a rejected one.
 */
public interface LifecycleListener {
    public void onAuthenticated();
    public void onRejected();
}
