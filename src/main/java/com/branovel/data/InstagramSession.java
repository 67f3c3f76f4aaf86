/*
 * Caches the access token from SessionPreferences when built, so isLoggedIn reflects only that
 * copy; logout rereads the token and, only if one is stored, clears the store and the cached copy.
 */
package com.branovel.data;

import android.content.Context;

public class InstagramSession
{
  private SessionPreferences store;
  private String token;

  public InstagramSession(Context context) {
    store = new SessionPreferences(context);
    token = store.getAccessToken();
  }

  public boolean isLoggedIn() {
    return token != null;
  }

  public String getUsername() {
    return store.getUsername();
  }

  public void logout() {
    token = store.getAccessToken();
    if (token != null) {
      store.clear();
      this.token = null;
    }
  }
}
