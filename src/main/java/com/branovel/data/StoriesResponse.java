package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson-bound story reel of one user. stories stays null when "items" is absent. The last three
 * fields are not in the answer; they describe a sponsored entry.
 */
public class StoriesResponse {

    @Expose
    @SerializedName("items")
    private List<MediaItem2> stories;
    /**
     * Epoch seconds at which the reel expires.
     */
    @Expose
    @SerializedName("expiring_at")
    private long timestamp;
    @Expose
    @SerializedName("user")
    private HistoryUser user;

    public boolean isSponsored;
    private List<AdMediaItem> mediaItems;
    /**
     * For a sponsored entry, the target of its button: a Play Store package or a URL.
     */
    private String username;

    public List<MediaItem2> getStories() {
        return stories;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public HistoryUser getUser() {
        return user;
    }

    public List<AdMediaItem> getMediaItems() {
        return mediaItems;
    }

    public String getUsername() {
        return username;
    }
}
