/*
 * Gson model that pairs the "image_versions2" object with the "video_versions" list;
 * getImageVersions reads imageVersions2, and either value is null when its key is absent.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaVersions {

	@Expose
	@SerializedName("image_versions2")
	private ImageVersions imageVersions2;
	@Expose
	@SerializedName("video_versions")
	private List<VideoVersion> videoVersions;
	
	public ImageVersions getImageVersions() {
		return imageVersions2;
	}
	public List<VideoVersion> getVideoVersions() {
		return videoVersions;
	}
}
