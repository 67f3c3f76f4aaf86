// Stand-in for the PersistentCookieJar library (not served here): an OkHttp cookie jar kept in SharedPreferences.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    /** Drops the cookies of this session (those not persisted), keeping the persistent ones. */
    void clearSession();

    /** Drops every cookie, in memory and persisted. */
    void clear();
}
