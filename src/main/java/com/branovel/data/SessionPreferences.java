/*
 * Stores the logged-in account's id, name, access token, username and image URL in the private
 * Instagram_Preferences file, with one editor shared by save and clear. InstagramSession reads the
 * token from here to decide login state. Each getter returns null for a key never saved.
 */
package com.branovel.data;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPreferences
{
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public SessionPreferences(Context context) {
        preferences = context.getSharedPreferences("Instagram_Preferences", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Writing null removes each of the four keys, and commit writes synchronously; imgurl is not
     * among them, so getImageUrl keeps its value after clear.
     */
    public void clear() {
        editor.putString("id", null);
        editor.putString("name", null);
        editor.putString("access_token", null);
        editor.putString("username", null);
        editor.commit();
    }

    public void save(String accessToken, String id, String username, String name, String imgurl) {
        editor.putString("id", id);
        editor.putString("name", name);
        editor.putString("access_token", accessToken);
        editor.putString("username", username);
        editor.putString("imgurl", imgurl);
        editor.commit();
    }

    public String getUsername() {
        return preferences.getString("username", null);
    }

    public String getImageUrl() {
        return preferences.getString("imgurl", null);
    }

    public String getId() {
        return preferences.getString("id", null);
    }

    public String getName() {
        return preferences.getString("name", null);
    }

    public String getAccessToken() {
        return preferences.getString("access_token", null);
    }
}
