/*
 * Plain data holder for one inbox message and its optional image attachment.
 */
package com.evvirio.app.entities;

import android.graphics.Bitmap;

public class InboxMessage {
	public String id;
	public String userId;
	public String nickname;
	public String date;
	public String body;
	public boolean isRead;
	public String imageUrl;
	public String attachedImageUrl;
	public String attachedThumbnailUrl;
	public boolean hasAttachment; 
	/**
	 * Not initialized here, so it is null until something assigns it.
	 */
	public Bitmap bitmap;
}
