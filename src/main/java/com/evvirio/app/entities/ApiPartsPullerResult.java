/*
 * Plain data holder for one parts puller's profile and review summary, with no behavior of its
 * own.
 */
package com.evvirio.app.entities;

public class ApiPartsPullerResult{
	public String UserId;
	public String UserName;
	public String Bio;
	public String AvatarPath;
	public int Rating;
	public int ReviewCount;
}
