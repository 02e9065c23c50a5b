/*
 * Writes and posts a new message. A SendFragment supplies the text and an optional image. This
 * activity checks network, login, the message text and, when sending by nickname, the recipient.
 * The message fields go in the URL query string. Without an image a POST ApiTask sends them; with
 * one the bitmap is encoded as JPEG into a multipart body. SendMessageState supplies the title,
 * recipient, referral and addressing mode.
 */
package com.evvirio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.fragments.SendFragment;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.QueryStringHelper;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.MultipartApiTask;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class SendNewMessageActivity extends Row52Activity
	implements ApiTask.Handler,
			   SendFragment.Handler
{
	/*
	 * Entry Points
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addHeader(R.layout.header_newmessage);
		setContentView(R.layout.newmessage_screen);

		setTitle();

		final SendFragment sendFragment = (SendFragment) getSupportFragmentManager().findFragmentById(R.id.sendPanel);
		sendFragment.setHandler(this);
		// Runs later on the UI message queue, after onCreate returns.
		findViewById(android.R.id.content).post(new Runnable()
		{
			@Override
			public void run()
			{
				sendFragment.setAllowAttachments(true);
			}
		});

		// When not sending by nickname, the recipient field is hidden and the recipientId already
		// in SendMessageState is used.
		if (SendMessageState.sendByNickname == false)
			hideRecipientField();
	}

	private void setTitle() {
		TextView title = findViewById(R.id.headerTitle);
		title.setText(SendMessageState.title);
	}

	private void hideRecipientField()
	{
		View recipient = findViewById(R.id.recipientField);
		recipient.setVisibility(View.GONE);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Checked on every return to the screen. Being logged out or offline closes it.
		if (UserState.isLoggedIn == false) {
			finish();
        } else if (NetworkHelper.isConnected() == false) {
			NetworkHelper.showMessageNetworkRequiredFor("sending messages");
			finish();
        }
	}


	/*
	 * Send Events
	 */

	@Override
	public void onSendPressed(int requestId, SendFragment.Response response)
	{
        if (NetworkHelper.isConnected() == false) {
			NetworkHelper.showMessageNetworkRequiredFor("sending messages");
			return;
		}

		if (UserState.isLoggedIn == false) {
			startActivity(new Intent(SendNewMessageActivity.this, LoginActivity.class));
			return;
		}

		if (response.message.equals("")) {
			Toast.makeText(this, "Please enter a message.", Toast.LENGTH_SHORT).show();
			return;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// The indicator is shown only after the earlier checks pass. Every path from here that
		// starts no task hides it again.
		IndicatorHelper.showIndicator();

		// Get the nickname if present
		if (SendMessageState.sendByNickname) {
			EditText recipientEditText = findViewById(R.id.recipientField);
			// The typed nickname replaces the stored recipientId and is sent as recipientid.
			SendMessageState.recipientId = recipientEditText.getText().toString();
			if (SendMessageState.recipientId.equals("")) {
                Toast.makeText(this, "Please enter a recipient.", Toast.LENGTH_SHORT).show();
				IndicatorHelper.hideIndicator();
				return;
            }
		}

		// Send it to the server
		QueryStringHelper qs = new QueryStringHelper();
		qs.add("recipientid", SendMessageState.recipientId);
		qs.add("body", response.message);
		// The referral is added only when it is set and not empty.
		if (SendMessageState.referral != null && !SendMessageState.referral.equals(""))
			qs.add("referral", SendMessageState.referral);
		String qsData = qs.buildEncoded();

		if (response.hasAttachment == false) {
			ApiTask postMessageTask =
					new ApiTask(SendNewMessageActivity.this,
							0,
							NetworkHelper.API_URL_SEND_MESSAGE + "?" + qsData,
							true, "");
			postMessageTask.setRequestType(ApiTask.RequestType.POST);
			postMessageTask.execute();
		}
		else
		{
			try {
				// Create MultipartEntity
				MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				// Get image binary data
				response.attachment.compress(Bitmap.CompressFormat.JPEG, 100, bao);
				byte[] data = bao.toByteArray();
				ByteArrayBody attachment = new ByteArrayBody(data, "attachedimage.jpg");

				// Add multipart form parts
				mpe.addPart("image", attachment);

				// Post
				ApiTask postMessageTask = new MultipartApiTask(SendNewMessageActivity.this,
															   0,
															   NetworkHelper.API_URL_SEND_MESSAGE + "?" + qsData,
															   mpe);
				postMessageTask.execute();
			}
			catch (Exception e) {
				// No task was started, so nothing else will hide the indicator.
				Toast.makeText(this, "There was a problem sending the attachment.", Toast.LENGTH_SHORT).show();
				IndicatorHelper.hideIndicator();
			}
		}
	}

	@Override
	public void handleApiResponse(int requestId, ApiTask.ApiResponse response)
	{
		IndicatorHelper.hideIndicator();
		if (response.success == false) {
			String message = getResponseMessage(response.responseCode, response.message);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		else {
			SendFragment sendFragment = (SendFragment) getSupportFragmentManager().findFragmentById(R.id.sendPanel);
			sendFragment.clearFields();
			Toast.makeText(this, "Your message has been sent!", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}


	/*
	 * Private Methods
	 */

	private String getResponseMessage(int responseCode, String message)
	{
		// Maps status codes to user text: 400 is an unknown user, 409 is a message to oneself, and
		// 401 also refreshes login state. Any other code keeps the server message after a generic
		// prefix.
		switch (responseCode)
		{
			case 400:
				message = "That user could not be located.";
				break;
			case 401:
				NetworkHelper.refreshLoginState(null);
				message = "Your login session could not be authorized. Please try logging in again.";
				break;
			case 409:
				message = "You cannot send a message to yourself.";
				break;
			default:
				message = "There was a problem sending your message: " + message;
		}

		return message;
	}
}
