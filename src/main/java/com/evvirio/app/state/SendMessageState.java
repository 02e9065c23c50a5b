/*
 * Static settings for the message compose screen, filled from an inbox thread, a comment author, a
 * parts puller, or a blank new message. Each apply overload overwrites all seven fields.
 * newMessage sets all but hintText, which keeps its previous value.
 */
package com.evvirio.app.state;

import com.evvirio.app.entities.Comment;
import com.evvirio.app.entities.InboxMessage;
import com.evvirio.app.entities.PartsPuller;
import com.evvirio.app.helpers.NetworkHelper;

public class SendMessageState
{
	public static String hintText;
	public static String title;
	public static String recipientId;
	public static String threadId;
	public static boolean sendByNickname;
	public static boolean showBio;
	public static String referral;

	private SendMessageState() { }

	public static void apply(InboxMessage thread)
	{
		hintText = "Enter Message Here...";
		referral = "";
		title = thread.nickname;
		recipientId = thread.userId;
		// Only a reply in an existing thread carries a threadId; every other entry point clears
		// it.
		threadId = thread.id;
		sendByNickname = false;
		showBio = false;
	}

	public static void apply(Comment comment)
	{
		hintText = "Discuss this vehicle with other members of YardFinder.";
		referral = "";
		title = comment.nickname;
		recipientId = comment.userId;
		threadId = null;
		sendByNickname = false;
		showBio = false;
	}

	public static void apply(PartsPuller puller)
	{
		hintText = "Message Parts Puller...";

		// referral links the selected vehicle when a VIN is present; otherwise it is cleared.
		if (SearchState.currentlySelectedResult != null && SearchState.currentlySelectedResult.vin != null && !SearchState.currentlySelectedResult.vin.equals(""))
			referral = "https://yardfinder.example" + NetworkHelper.URL_VEHICLE_DETAIL + SearchState.currentlySelectedResult.vin;
		else
			referral = "";

		title = puller.nickname;

		// A puller without a userId is addressed by nickname instead.
		if (puller.userId == null)
			recipientId = puller.nickname;
		else
			recipientId = puller.userId;

		threadId = null;
		sendByNickname = false;
		showBio = true;
	}

	public static void newMessage()
	{
		// sendByNickname is true only here, and recipientId stays null.
		sendByNickname = true;
		showBio = false;
		title = "New Message";
		referral = "";
		recipientId = null;
		threadId = null;
	}
}
