package com.branovel.activity;

/**
 * A plain holder whose fields are public next to the getters. repostCount starts at 0, and
 * downloaded and hidden stay false until set.
 */
public class MediaItem {
    public boolean video;
    public String url, caption, username;
    public int repostCount= 0;
    public boolean downloaded, hidden;
    public String filePath;
    long timestamp;

    public MediaItem(String url, boolean video, String caption, String username, long timestamp, String filePath) {
        this.url = url;
        this.video = video;
        this.caption = caption;
        this.username = username;
        this.timestamp = timestamp;
        this.filePath = filePath;
    }

    public boolean isVideo() {
        return video;
    }

    public String getUrl() {
        return url;
    }

    public String getCaption() {
        return caption;
    }

    public String getUsername() {
        return username;
    }
}
