/*
 * One downloadable post or carousel entry: media URLs, the file name to save under, owner and
 * caption details for display, and state flags. RepostDownloader picks imageUrl or videoUrl by
 * mediaType, saves under fileName and sets downloaded.
 */
package com.branovel.data;

import java.util.ArrayList;

public class DownloadItem
{
    public String profilePicUrl;
    public ArrayList<CarouselItem> slides;
    public int height;
    public boolean bookmarked;
    public String imageUrl;
    public boolean liked;
    public String username;
    public String thumbnailUrl;
    /**
     * RepostDownloader treats 0 as an image and 1 as a video.
     */
    public int mediaType;
    public String videoUrl;
    public String fullName;
    public String caption;
    public String likeCount;
    public FriendshipStatus friendship;
    public String fileName;
    public String commentCount;
    public String id;
    public String userId;
    public boolean canSave;
    public boolean carousel;
    public int width;
    /**
     * Set by RepostDownloader once the file is saved or found on disk; items still false go to the
     * background service.
     */
    public boolean downloaded;
    public boolean selected;

    public DownloadItem(String imageUrl, String thumbnailUrl, int mediaType) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.mediaType = mediaType;
    }
    public DownloadItem(String imageUrl, String thumbnailUrl, String videoUrl) {
        this.imageUrl = imageUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrl = videoUrl;
    }
    public DownloadItem(String imageUrl, String thumbnailUrl, String fileName, int mediaType) {
        this.imageUrl = imageUrl;
        this.fileName = fileName;
        this.thumbnailUrl = thumbnailUrl;
        this.mediaType = mediaType;
    }
}
