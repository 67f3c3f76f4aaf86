/*
 * Gson model of one comment: its author, text, like count and liked flag, plus a created_at string
 * that getCreatedAtTimestamp turns into a long. Setters let callers update the text, author and
 * like state in place.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Comment {

	@Expose
	@SerializedName("created_at")
	private String createdAt;
	@Expose
	@SerializedName("pk")
	private String pk;
	@Expose
	@SerializedName("user")
	private HistoryUser user;
	@Expose
	@SerializedName("text")
	private String text;
	@Expose
	@SerializedName("comment_like_count")
	private long commentLikeCount;
	@Expose
	@SerializedName("has_liked_comment")
	private boolean hasLikedComment;
	
	/**
	 * Drops any fractional part before parsing, so "1500000000.25" gives 1500000000, and an
	 * unparsable string gives 0. The split also overwrites createdAt with the truncated string, so
	 * later calls read the whole-number form.
	 */
	public  long getCreatedAtTimestamp() {
		long result = 0;
		try {
			if(!createdAt.contains("."))
			result = Long.parseLong(createdAt);
			else
			{
				createdAt = createdAt.split("\\.")[0];
				result = Long.parseLong(createdAt);
			}
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	public void setCommentLikeCount(long commentLikeCount) {
		this.commentLikeCount = commentLikeCount;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUser(HistoryUser user) {
		this.user = user;
	}

	public void setHasLikedComment(boolean hasLikedComment) {
		this.hasLikedComment = hasLikedComment;
	}

	public HistoryUser getUser()
	{
		return user;
	}
	
	public String getText()
	{
		return text;
	}
	
	public String getPk()
	{
		return pk;
	}

	public long getCommentLikeCount() {
		return commentLikeCount;
	}

	public boolean isHasLikedComment() {
		return hasLikedComment;
	}
	
}
