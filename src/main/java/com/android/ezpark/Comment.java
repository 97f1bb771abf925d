/*
 * Plain holder for one parsed comment, filled field by field by CommentHandler and shown by
 * CommentListAdapter.
 */
package com.android.ezpark;

public class Comment {

	private String comment_username;
	private String comment_content;
	/**
	 * Kept as text even though CommentListAdapter parses it as an int and picks a rating image
	 * only for 0 to 5.
	 */
	private String comment_voluation;
	private String comment_datetime;

	public String getCommentUserName() {
		return comment_username;
	}

	public void setCommentUserName(String comment_username) {
		this.comment_username = comment_username;
	}

	public String getCommentContent() {
		return comment_content;
	}

	public void setCommentContent(String comment_content) {
		this.comment_content = comment_content;
	}

	public String getCommentVoluation() {
		return comment_voluation;
	}

	public void setCommentVoluation(String comment_voluation) {
		this.comment_voluation = comment_voluation;
	}
	
	public String getCommentDateTime() {
		return comment_datetime;
	}

	public void setCommentDateTime(String comment_datetime) {
		this.comment_datetime = comment_datetime;
	}

}
