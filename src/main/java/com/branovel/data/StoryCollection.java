/*
 * Gson model of a named collection with its id and a cover MediaItem2, as listed in
 * CollectionsPage; each field stays null if its key is missing.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StoryCollection {

	@Expose
	@SerializedName("collection_id")
	private String collectionId;
	@Expose
	@SerializedName("collection_name")
	private String collectionName;
	@Expose
	@SerializedName("cover_media")
	private MediaItem2 coverMedia;

	public MediaItem2 getCoverMedia() {
		return coverMedia;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public String getCollectionName() {
		return collectionName;
	}
	

	
}
