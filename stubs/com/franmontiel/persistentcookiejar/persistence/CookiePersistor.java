// Stand-in for the PersistentCookieJar library (not served here): an OkHttp cookie jar kept in SharedPreferences.
package com.franmontiel.persistentcookiejar.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/** Where a jar keeps its persistent cookies. */
public interface CookiePersistor {
    List<Cookie> loadAll();

    /** Stores the cookies, each replacing a stored one with the same name, domain and path. */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
