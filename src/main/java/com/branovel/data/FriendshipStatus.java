/*
 * Gson model of the relationship flags following, is_private and outgoing_request, held by
 * DownloadItem as friendship. following and the outgoing request flag have setters so they can
 * change after parsing, while isPrivate is read-only; each flag is false when its key is absent.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FriendshipStatus
{
    @Expose
    @SerializedName("following")
    private boolean following;
    @Expose
    @SerializedName("is_private")
    private boolean isPrivate;
    @Expose
    @SerializedName("outgoing_request")
    private boolean outgoingRequest;

    public void setFollowing(boolean following)  {
        this.following = following;
    }
    public boolean getFollowing() {
        return following;
    }

    public void setOutgoingRequest(boolean outgoingRequest)  {
        this.outgoingRequest = outgoingRequest;
    }
    public boolean getOutgoingRequest() {
        return outgoingRequest;
    }

    public boolean isPrivate() {
        return isPrivate;
    }
}
