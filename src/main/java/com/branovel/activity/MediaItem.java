package com.branovel.activity;

/**
 * A plain holder whose fields are public next to the getters. repostCount starts at 0, and
 * downloaded and sponsored stay false until set.
 */
public class MediaItem {
    public boolean video;
    public String url, videoUrl, thumbnailUrl;
    public int repostCount= 0;
    public boolean downloaded, sponsored;
    public String filePath;
    long timestamp;

    public MediaItem(String url, boolean video, String videoUrl, String thumbnailUrl, long timestamp, String filePath) {
        this.url = url;
        this.video = video;
        this.videoUrl = videoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.timestamp = timestamp;
        this.filePath = filePath;
    }

    public boolean isVideo() {
        return video;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
