package com.branovel;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's ds_user_id and sessionid cookies, kept in SharedPreferences. Every getter
 * reads the stored value, so an instance made once still sees a later saveSession.
 */
public class AccountSession {
    private final SharedPreferences prefs;

    public AccountSession(Context context) {
        prefs = context.getSharedPreferences("account_session", Context.MODE_PRIVATE);
    }

    public void saveSession(String userId, String sessionId) {
        prefs.edit().putString("ds_user_id", userId).putString("sessionid", sessionId).apply();
    }

    public void setUserId(String userId) {
        prefs.edit().putString("ds_user_id", userId).apply();
    }

    public void setSessionId(String sessionId) {
        prefs.edit().putString("sessionid", sessionId).apply();
    }

    /** null until a session is saved. */
    public String getUserId() {
        return prefs.getString("ds_user_id", null);
    }

    /** null until a session is saved. */
    public String getSessionId() {
        return prefs.getString("sessionid", null);
    }
}
