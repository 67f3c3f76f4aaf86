// Stand-in for the Fast Android Networking library (not served here): a JSON POST done with OkHttp.
package com.androidnetworking.error;

/** Why a request gave no JSON object. */
public class ANError extends Exception {
    public ANError(Throwable cause) {
        super(cause);
    }
}
