/*
 * A class whose single method has an empty body and does nothing.
 */
package com.branovel.activity;

public class NoOpHelper {
    public void doNothing() {
    }
}
