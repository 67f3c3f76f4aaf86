/*
 * Gson model for a response that carries a status string, a feedback message and a single Comment,
 * each read through its getter.
 */
package com.branovel.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CommentResponse {

	@Expose
	@SerializedName("status")
	private String status;
	@Expose
	@SerializedName("comment")
	private Comment comment;
	@Expose
	@SerializedName("feedback_message")
	private String feedbackMessage;

	public String getStatus()
	{
		return status;
	}
	
	public Comment getComment()
	{
		return comment;
	}

	public String getFeedbackMessage() {
		return feedbackMessage;
	}
}
