/*
 * User entry for the followers list whose fields are fixed at construction except the following
 * flag, which setFollowing can change and FollowersAdapter reads to label the follow button.
 */
package com.branovel.adapters;

public class FollowItem {
    private String userName;
    private String time;
    private String userId;
    private String imageUrl;
    private boolean following;

    /**
     * Argument order is imageUrl, userName, time, following, userId, unlike the field order, so
     * positional calls must follow it.
     */
    public FollowItem(String imageUrl, String userName, String time, boolean following, String userId) {
        this.following = following;
        this.imageUrl = imageUrl;
        this.userName = userName;
        this.time = time;
        this.userId = userId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public String getUserName() {
        return userName;
    }

    public String getTime() {
        return time;
    }

    public boolean isFollowing() {
        return following;
    }


    public String getUserId() {
        return userId;
    }

}
