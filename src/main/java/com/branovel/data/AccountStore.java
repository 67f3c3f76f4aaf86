/*
 * Saves accounts in private SharedPreferences: each account key gets its own preferences file,
 * whose "user" entry holds the value Base64-encoded from its UTF-8 bytes. An index file named
 * "accounts" records each key so that getAccountNames can list it.
 */
package com.branovel.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AccountStore {
	Context context;
	SharedPreferences prefs;
	
	public AccountStore(Context context)
	{
		this.context = context;
		prefs = context.getSharedPreferences("accounts", Context.MODE_PRIVATE); 
	}

	public void clearAll() { 
		// Clears only the index, so the account files keep their "user" entries and getUser still
		// returns a user for keys that are no longer listed.
		prefs.edit().clear().commit();
	}
	
	public void removeAccount(String accountName) { 
		SharedPreferences accountPrefs = context.getSharedPreferences(accountName, Context.MODE_PRIVATE); 
		accountPrefs.edit().clear().commit();
		prefs.edit().remove(accountName).commit();
	}
	
	public void saveAccount(String key, String value)
	{
		try {
			// If UTF-8 is unavailable, the stack trace is printed and the plain value is stored
			// unencoded.
			value = Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		SharedPreferences accountPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		Editor editor = accountPrefs.edit();
		editor.putString("user", value);
		editor.commit();
		
		Editor indexEditor = prefs.edit();
		indexEditor.putString(key, key);
		indexEditor.commit();
	}
	
	public String getUser(String key)
	{
		String result = null;
		SharedPreferences accountPrefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
		result = accountPrefs.getString("user", null);
		if (result == null) {
			return null;
		}
		try {
			// For example, "bob" is saved as "Ym9i" plus the trailing line break that
			// Base64.DEFAULT adds, and it decodes back to "bob".
			result = new String(Base64.decode(result, Base64.DEFAULT), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
	
	public ArrayList<String> getAccountNames()
	{
		ArrayList<String> result = new ArrayList<String>();
		Map<String, ?> map = prefs.getAll();
		Set<String> keys = map.keySet();
		for (String key : keys) {
			result.add(key);
		}
		return result;
	}
}
