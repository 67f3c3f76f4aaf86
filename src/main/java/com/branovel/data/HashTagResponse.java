package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-bound tag search answer. hashtags stays an empty list when "results" is absent.
 */
public class HashTagResponse {

    @Expose
    @SerializedName("results")
    private List<HashTagItem> hashtags = new ArrayList<>();

    public List<HashTagItem> getHashtags() {
        return hashtags;
    }
}
