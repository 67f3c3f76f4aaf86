package com.branovel.data;

public class Credentials {

	public String appName;
	public String imageUrl;
	public String iconUrl;
	public String adUrl;
	public String description;
	public String buttonLabel;
	
	/**
	 * Parameters run appName, iconUrl, imageUrl, but the fields are declared appName, imageUrl,
	 * iconUrl, so callers must follow the parameter order.
	 */
	public Credentials(String appName, String iconUrl, String imageUrl, String adUrl, String description, String buttonLabel)
	{
		this.appName = appName;
		this.imageUrl = imageUrl;
		this.iconUrl = iconUrl;
		this.adUrl = adUrl;
		this.description = description;
		this.buttonLabel = buttonLabel;
	}
}
