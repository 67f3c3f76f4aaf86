package com.branovel.data;

import java.util.ArrayList;

/**
 * Plain holder. The first two constructors leave fileName null, and the downloader needs fileName
 * to build the output path.
 */
public class DownloadItem
{
    public String caption;
    public ArrayList<CarouselItem> slides;
    public int height;
    public boolean hidden;
    public String imageUrl;
    public boolean selected;
    public String shortcode;
    public String sourceName;
    /**
     * The downloader reads imageUrl when this is 0 and videoUrl otherwise.
     */
    public int mediaType;
    public String videoUrl;
    public String userName;
    public String profileUrl;
    public String thumbnailUrl;
    public FriendshipStatus friendship;
    public String fileName;
    public String mediaId;
    public String ownerId;
    public String location;
    public boolean favorite;
    public boolean sponsored;
    public int width;
    /**
     * Set by RepostDownloader once the file exists on disk.
     */
    public boolean downloaded;
    public boolean hasAudio;

    public DownloadItem(String imageUrl, String sourceName, int mediaType) {
        this.imageUrl = imageUrl;
        this.sourceName = sourceName;
        this.mediaType = mediaType;
    }
    /**
     * Leaves mediaType at 0, so the downloader fetches imageUrl.
     */
    public DownloadItem(String imageUrl, String sourceName, String videoUrl) {
        this.imageUrl = imageUrl;
        this.sourceName = sourceName;
        this.videoUrl = videoUrl;
    }
    public DownloadItem(String imageUrl, String sourceName, String fileName, int mediaType) {
        this.imageUrl = imageUrl;
        this.fileName = fileName;
        this.sourceName = sourceName;
        this.mediaType = mediaType;
    }
}
