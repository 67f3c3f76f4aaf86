/*
 * Gson model holding the single "text" string of a response, read through getText.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TextResponse {

	@Expose
	@SerializedName("text")
	private String text;

	public String getText() {
		return text;
	}
	
}
