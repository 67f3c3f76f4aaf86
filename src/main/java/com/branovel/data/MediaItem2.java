/*
 * Gson model of one media post in a feed response, as FeedResponse2 lists it: code and id, image
 * candidates, video versions, carousel children, caption, owner, like and comment counts, and like
 * and save flags. media nests another MediaItem2, so one entry can wrap the post inside it; the
 * getters return fields as parsed, with no fallback between a wrapper and its inner item.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class MediaItem2
{
    @SerializedName("ad_action")
    @Expose
    private String adAction;

    /**
     * No initializer, so getCarouselMedia returns null rather than an empty list when
     * carousel_media is absent.
     */
    @Expose
    @SerializedName("carousel_media")
    private List<MediaVersions> carouselMedia;

    @Expose
    @SerializedName("caption")
    private TextResponse caption;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("comments")
    private List<Object> commentList = new ArrayList<>();
    @Expose
    @SerializedName("comment_count")
    private long commentCount;
    @Expose
    @SerializedName("has_liked")
    private boolean hasLiked;
    @SerializedName("can_viewer_save")
    @Expose
    private boolean canViewerSave;
    @SerializedName("has_viewer_saved")
    @Expose
    private boolean hasViewerSaved;

    @Expose
    @SerializedName("id")
    private String id;
    /**
     * Null when image_versions2 is absent, so check it before calling getCandidates.
     */
    @Expose
    @SerializedName("image_versions2")
    private ImageVersions imageVersions;
    @Expose
    @SerializedName("like_count")
    private long likeCount;
    @Expose
    @SerializedName("likers")
    private List<Object> likers = new ArrayList<>();
    /**
     * Parsed recursively as a full MediaItem2, and null when the key is absent.
     */
    @SerializedName("media")
    @Expose
    private MediaItem2 media;
    @Expose
    @SerializedName("user")
    private HistoryUser user;
    /**
     * Starts empty, so getVideoVersions is an empty list rather than null when video_versions is
     * absent.
     */
    @Expose
    @SerializedName("video_versions")
    private List<VideoVersion> videoVersions = new ArrayList<>();

    public MediaItem2 getMedia() {
        return media;
    }

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public ImageVersions getImageVersions() {
        return imageVersions;
    }

    public HistoryUser getUser() {
        return user;
    }

    public long getLikeCount() {
        return likeCount;
    }

    public boolean getHasLiked() {
        return hasLiked;
    }

    public long getCommentCount() {
        return commentCount;
    }

    public TextResponse getCaption() {
        return caption;
    }

    public List<VideoVersion> getVideoVersions() {
        return videoVersions;
    }

    public List<MediaVersions> getCarouselMedia() {
        return carouselMedia;
    }

    public String getAdAction() {
        return adAction;
    }

    public boolean getCanViewerSave() {
        return canViewerSave;
    }

    public boolean getHasViewerSaved() {
        return hasViewerSaved;
    }
}
