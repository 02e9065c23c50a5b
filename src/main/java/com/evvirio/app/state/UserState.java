/*
 * Static login flag, set by CheckTokenTask, and a message count.
 */
package com.evvirio.app.state;

public class UserState
{
	public static boolean isLoggedIn;
	public static int messageCount;

	private UserState() { }
}
