/*
 * Gson model of image_versions2: a list of LinkResponse candidates, left null when the key is
 * absent.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ImageVersions
{
    @Expose
    @SerializedName("candidates")
    private List<LinkResponse> candidates;

    public List<LinkResponse> getCandidates() {
        return candidates;
    }
}
