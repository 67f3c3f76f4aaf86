/*
 * Gson model for one page of StoryCollection entries, split into "items" and "ranked_items", plus
 * the "next_max_id" cursor for the following page.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CollectionsPage {

	/**
	 * Both lists start empty, so their getters return an empty list rather than null when the key
	 * is missing.
	 */
	@Expose
	@SerializedName("items")
	private List<StoryCollection> items = new ArrayList<StoryCollection>();
	@Expose
	@SerializedName("ranked_items")
	private List<StoryCollection> rankedItems = new ArrayList<StoryCollection>();
	@Expose
	@SerializedName("next_max_id")
	private String nextMaxId;

	public List<StoryCollection> getRankedItems() {
		return rankedItems;
	}

	public List<StoryCollection> getItems() {
		return items;
	}

	public String getNextMaxId()
	{
		return nextMaxId;
	}
	

}
