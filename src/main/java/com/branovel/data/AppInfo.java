/*
 * Gson model of one app entry: its icon, name, button text, link, an instaUserId and a list of
 * MediaItem entries. Each field is bound through @Expose and @SerializedName to the JSON key of
 * the same name and is read only through getters.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class AppInfo 
{

	@Expose
	@SerializedName("appIcon")
	private String appIcon;
	@Expose
	@SerializedName("appName")
	private String appName;
	@Expose
	@SerializedName("instaUserId")
	private String instaUserId;
	@Expose
	@SerializedName("items")
	private ArrayList<MediaItem> items;
	@Expose
	@SerializedName("btnText")
	private String btnText;
	@Expose
	@SerializedName("link")
	private String link;
	
	public String getAppIcon() {
		return appIcon;
	}

	public String getAppName() {
		return appName;
	}

	public ArrayList<MediaItem> getItems() {
		return items;
	}
	
	public String getInstaUserId()
	{
		return instaUserId;
	}
	
	public String getBtnText() {
		return btnText;
	}

	public String getLink() {
		return link;
	}

}
