package com.branovel.data;

/**
 * One picture or video of a sponsored story entry. It has the same shape as MediaItem.
 */
public class AdMediaItem extends MediaItem {
}
