package com.branovel.data;

/**
 * One slide of a carousel post. videoUrl is set only for video slides. fileName is the name the
 * slide is saved under.
 */
public class CarouselItem {
    public String imageUrl;
    public String thumbnailUrl;
    public boolean isVideo;
    public String fileName;
    public String videoUrl;
    /**
     * Where a video slide was left, in milliseconds, so it resumes there.
     */
    private int playbackPosition;

    public CarouselItem(String imageUrl, String thumbnailUrl, boolean isVideo, String fileName) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.isVideo = isVideo;
        this.fileName = fileName;
    }

    public int getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }
}
