/*
 * Constants tagging a media source as feed, DP, downloads, username or story.
 */
package com.branovel.data;

public enum SourceType
{
    TYPE_FEED,
    TYPE_DP,
    TYPE_DOWNLOADS,
    TYPE_USERNAME,
    TYPE_STORY,
}
