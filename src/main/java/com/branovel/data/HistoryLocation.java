package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound "location" of a place search result. All values are kept as text, because they are
 * handed on as String extras.
 */
public class HistoryLocation {

    @Expose
    @SerializedName("pk")
    private String id;
    @Expose
    @SerializedName("lat")
    private String lat;
    @Expose
    @SerializedName("lng")
    private String lng;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
