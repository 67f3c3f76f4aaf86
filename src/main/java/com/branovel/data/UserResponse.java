package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-bound list of users (search, likers, followers). users stays an empty list when the key
 * is absent; status and nextCursor stay null.
 */
public class UserResponse {

    @Expose
    @SerializedName("users")
    private List<HistoryUser> users = new ArrayList<>();
    @Expose
    @SerializedName("next_max_id")
    private String nextCursor;
    @Expose
    @SerializedName("has_more")
    private boolean hasMore;
    @Expose
    @SerializedName("status")
    private String status;

    public List<HistoryUser> getUsers() {
        return users;
    }

    public String getNextCursor() {
        return nextCursor;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public String getStatus() {
        return status;
    }
}
