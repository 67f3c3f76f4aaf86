// Stand-in for the Fast Android Networking library (not served here): a JSON POST done with OkHttp.
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
