/*
 * Gson model of one media entry with its thumbnail, image and video URLs.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MediaItem {

	@Expose
	@SerializedName("thumbUrl")
	private String thumbUrl;
	@Expose
	@SerializedName("videoUrl")
	private String videoUrl;
	@Expose
	@SerializedName("imageUrl")
	private String imageUrl;
	@Expose
	@SerializedName("isVideo")
	private int isVideo;

	public String getThumbUrl() {
		return thumbUrl;
	}
	

	public String getVideoUrl() {
		return videoUrl;
	}
	

	public String getImageUrl() {
		return imageUrl;
	}
	

	/**
	 * The JSON carries "isVideo" as an integer: any positive value counts as video, and 0 or a
	 * negative value means an image.
	 */
	public boolean isVideo() {
		return isVideo > 0;
	}
	

}
