package com.branovel.activity;

import android.os.Process;

/**
 * What the signature check does when the app's signing certificate is not the expected one: it
 * ends the app's process.
 */
public class TamperHandler {

    public void handle() {
        Process.killProcess(Process.myPid());
    }
}
