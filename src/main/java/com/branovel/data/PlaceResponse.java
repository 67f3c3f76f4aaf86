package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-bound place search answer. places stays an empty list when "items" is absent.
 */
public class PlaceResponse {

    @Expose
    @SerializedName("items")
    private List<Hashtag> places = new ArrayList<>();

    public List<Hashtag> getPlaces() {
        return places;
    }
}
