/*
 * Gson model holding the single "url" string from a response.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LinkResponse {

	@Expose
	@SerializedName("url")
	private String url;

	public String getUrl() {
		return url;
	}
}
