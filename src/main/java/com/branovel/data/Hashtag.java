package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound place search result. "title" is the place name and "subtitle" its full address. A
 * place from the history table has no location other than its id.
 */
public class Hashtag {

    @Expose
    @SerializedName("title")
    private String placeName;
    @Expose
    @SerializedName("subtitle")
    private String placeFullName;
    @Expose
    @SerializedName("location")
    private HistoryLocation location;
    /**
     * 0 when the answer sends no count.
     */
    @Expose
    @SerializedName("media_count")
    private long mediaCount;

    public String getName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }

    public String getPlaceFullName() {
        return placeFullName;
    }

    public void setPlaceFullName(String placeFullName) {
        this.placeFullName = placeFullName;
    }

    public HistoryLocation getLocation() {
        return location;
    }

    public void setLocation(HistoryLocation location) {
        this.location = location;
    }

    public long getMediaCount() {
        return mediaCount;
    }
}
