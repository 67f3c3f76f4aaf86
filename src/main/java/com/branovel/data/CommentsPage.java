/*
 * Gson model for a page of comments with the "next_max_id" cursor and a has_more_comments flag.
 * The comment list has no default, so it is null when missing, and the flag defaults to false.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommentsPage {

	@Expose
	@SerializedName("comments")
	private List<Comment> comments;
	@Expose
	@SerializedName("next_max_id")
	private String nextMaxId;
	@Expose
	@SerializedName("has_more_comments")
	private boolean hasMoreComments;
	
	public List<Comment> getComments() {
		return comments;
	}

	public String getNextMaxId()
	{
		return nextMaxId;
	}

	public boolean isHasMoreComments() {
		return hasMoreComments;
	}
	
}
