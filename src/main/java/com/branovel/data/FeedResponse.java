/*
 * Gson model for one page of MediaItem2 entries in "items" and "ranked_items", with the
 * "next_max_id" cursor for the next request.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeedResponse {

	/**
	 * The empty defaults keep these getters from returning null when a list key is absent.
	 */
	@Expose
	@SerializedName("items")
	private List<MediaItem2> items = new ArrayList<MediaItem2>();
	@Expose
	@SerializedName("ranked_items")
	private List<MediaItem2> rankedItems = new ArrayList<MediaItem2>();
	@Expose
	@SerializedName("next_max_id")
	private String nextMaxId;

	public List<MediaItem2> getRankedItems() {
		return rankedItems;
	}

	public List<MediaItem2> getItems() {
		return items;
	}

	public String getNextMaxId()
	{
		return nextMaxId;
	}
	

}
