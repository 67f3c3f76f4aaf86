// Stand-in for the PersistentCookieJar library (not served here): an OkHttp cookie jar kept in SharedPreferences.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;

import okhttp3.Cookie;

/** The cookies a jar holds in memory; its iterator supports remove(). */
public interface CookieCache extends Iterable<Cookie> {
    /** Adds the cookies, each replacing a held one with the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    void clear();
}
