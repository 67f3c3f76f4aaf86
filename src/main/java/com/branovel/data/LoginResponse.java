/*
 * Gives the logged-in account and the status text; both stay null when the answer lacks them.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound answer of a successful login.
 */
public class LoginResponse {

    /**
     * Typed as LoggedInUser, so every user key is read.
     */
    @Expose
    @SerializedName("logged_in_user")
    private LoggedInUser user;
    @Expose
    @SerializedName("status")
    private String status;

    public LoggedInUser getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }
}
