/*
 * Plain data holder for one comment, which can carry child comments and so form a tree.
 */
package com.evvirio.app.entities;

import java.util.ArrayList;

public class Comment{
	
	public int commentId;
	public int parentId;
	public String userId;
	public String nickname;
	public String date;
	public String body;
	public boolean isFromMe;
	public String imageUrl;
	public String attachedImageUrl;
	public String attachedThumbnailUrl;
	public boolean hasAttachment; 
	/**
	 * Has no initializer, so it stays null until the filling code assigns a list.
	 */
	public ArrayList<Comment> subComments;
}
