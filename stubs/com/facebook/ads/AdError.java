// Stand-in for the Facebook Audience Network SDK (not runnable here): no ad ever fills.
package com.facebook.ads;

/** The error a load reports; here always "no fill". */
public class AdError {
    static final AdError NO_FILL = new AdError(1001, "No fill");

    private final int errorCode;
    private final String errorMessage;

    AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
