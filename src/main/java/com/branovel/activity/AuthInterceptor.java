package com.branovel.activity;

import com.branovel.AccountSession;
import com.branovel.data.InstagramApi;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * An OkHttp interceptor that hands each call, together with the session, to InstagramApi.
 */
public final class AuthInterceptor implements Interceptor {

  private final AccountSession sessionStore;

  public AuthInterceptor(AccountSession sessionStore) {
    this.sessionStore = sessionStore;
  }

  /**
   * Handling of every request is delegated to applyHeaders with the stored session. Whatever it
   * returns becomes this call's response.
   */
  @Override public final Response intercept(Interceptor.Chain chain) throws IOException {
    return InstagramApi.applyHeaders(sessionStore, chain);
  }
}
