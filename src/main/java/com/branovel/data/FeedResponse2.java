/*
 * Gson model of one page of a media feed response: a plain and a ranked list of MediaItem2, a
 * status string and the next_max_id cursor.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class FeedResponse2
{
    /**
     * Starts empty, so getItems returns an empty list rather than null when the items key is
     * absent.
     */
    @Expose
    @SerializedName("items")
    private List<MediaItem2> items = new ArrayList<>();
    @SerializedName("next_max_id")
    @Expose
    private String nextMaxId;
    @SerializedName("ranked_items")
    @Expose
    private List<MediaItem2> rankedItems = new ArrayList<>();
    @SerializedName("status")
    @Expose
    private String status;

    public List<MediaItem2> getRankedItems() {
        return rankedItems;
    }

    public String getStatus() {
        return status;
    }

    public List<MediaItem2> getItems() {
        return items;
    }

    public String getNextMaxId() {
        return nextMaxId;
    }
}
