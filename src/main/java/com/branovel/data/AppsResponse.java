/*
 * Gson wrapper that maps the "apps" array to AppInfo objects; the list stays null if the key is
 * absent.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppsResponse {

	@Expose
	@SerializedName("apps")
	private ArrayList<AppInfo> apps;
	
	public ArrayList<AppInfo> getApps() {
		return apps;
	}
}
