package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound answer of users/{id}/info/. user and status stay null when absent.
 */
public class ProfileResponse {

    @Expose
    @SerializedName("user")
    private HistoryUser user;
    @Expose
    @SerializedName("status")
    private String status;

    public HistoryUser getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }
}
