package com.branovel.data;

import java.io.Serializable;

/**
 * One file for ForegroundService. It travels in the start Intent, so it is Serializable. isVideo
 * picks the Movies folder over the Pictures folder.
 */
public class DownloadSource implements Serializable {
    private final String url;
    private final String fileName;
    private final boolean isVideo;

    public DownloadSource(String url, String fileName, boolean isVideo) {
        this.url = url;
        this.fileName = fileName;
        this.isVideo = isVideo;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
