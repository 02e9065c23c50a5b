/*
 * Plain data holder for a parts puller's profile, rating and avatar image.
 */
package com.evvirio.app.entities;

import android.graphics.Bitmap;

public class PartsPuller{
	public String userId;
	public String nickname;
	public String bio;
	public String avatarPath;
	public boolean hasAvatarImage;
	public int rating;
	public int reviewCount;
	/**
	 * Not initialized here; it is null until the filling code sets it.
	 */
	public Bitmap avatarBitmap;
}
