package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound hashtag search result. The history table builds it from a stored name and count.
 */
public class HashTagItem {

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("media_count")
    private long mediaCount;

    public HashTagItem(String name, long mediaCount) {
        this.name = name;
        this.mediaCount = mediaCount;
    }

    public String getName() {
        return name;
    }

    public long getMediaCount() {
        return mediaCount;
    }
}
