/*
 * Describes one user as returned by the service or as rebuilt from local data. Gson fills every
 * annotated field by its key, while the hand-built path sets only the four fields the second
 * constructor takes, leaving the rest at null, false or 0. Text fields are public and read
 * directly or through getters; the flags, counts, friendship status and picture info are private
 * and only readable. actionLabel has no @Expose, so a Gson built to require @Expose neither reads
 * nor writes it.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-bound user object, also built by hand for search history and local comments. id holds
 * "pk". Counts default to 0; hdProfilePicUrlInfo is the raw {"url","width","height"} map.
 */
public class HistoryUser {

    @Expose
    @SerializedName("pk")
    public String id;
    @Expose
    @SerializedName("username")
    public String username;
    @Expose
    @SerializedName("full_name")
    public String fullName;
    @Expose
    @SerializedName("profile_pic_url")
    public String profilePicUrl;
    @Expose
    @SerializedName("profile_pic_id")
    public String picId;
    @Expose
    @SerializedName("biography")
    public String biography;
    /**
     * Stays false unless the answer carries "is_verified" or setVerified is called.
     */
    @Expose
    @SerializedName("is_verified")
    private boolean isVerified;
    @Expose
    @SerializedName("friendship_status")
    private FriendshipStatus friendshipStatus;
    @Expose
    @SerializedName("media_count")
    private long mediaCount;
    @Expose
    @SerializedName("follower_count")
    private long followerCount;
    @Expose
    @SerializedName("following_count")
    private long followingCount;
    /**
     * Declared as Object, so Gson gives back whatever the JSON holds; callers have to check the
     * type and read the keys themselves.
     */
    @Expose
    @SerializedName("hd_profile_pic_url_info")
    private Object hdProfilePicUrlInfo;
    /**
     * Not in the answer: the button text of a sponsored story.
     */
    public String actionLabel;

    /**
     * Used for an empty user, which callers then fill field by field; nothing is initialised here.
     */
    public HistoryUser() {
    }

    /**
     * The parameter order (username, picture url, full name, id) differs from the field order, so
     * swapping two String arguments compiles but stores the wrong values.
     */
    public HistoryUser(String username, String profilePicUrl, String fullName, String id) {
        this.username = username;
        this.profilePicUrl = profilePicUrl;
        this.fullName = fullName;
        this.id = id;
    }

    /**
     * The value the answer sends under "pk", held in id.
     */
    public String getPk() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public FriendshipStatus getFriendshipStatus() {
        return friendshipStatus;
    }

    public long getMediaCount() {
        return mediaCount;
    }

    public long getFollowerCount() {
        return followerCount;
    }

    public long getFollowingCount() {
        return followingCount;
    }

    public Object getHdProfilePicUrlInfo() {
        return hdProfilePicUrlInfo;
    }
}
