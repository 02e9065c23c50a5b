/*
 * Shows one message conversation and lets the user reply to it. onCreate sets the header from
 * SendMessageState.title and registers this activity as the send panel's handler. Each onResume
 * checks login and network, then fetches the thread. Both the fetch and the send report back
 * through handleApiResponse, which picks a handler by key. The fetch handler rebuilds the message
 * list one inflated row at a time and starts image downloads that finish in
 * onBitmapDownloadComplete. A successful send clears the compose fields and fetches the thread
 * again. Fetch and image tasks are held in _taskHelper and disposed in onPause.
 */
package com.evvirio.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.entities.InboxMessage;
import com.evvirio.app.fragments.SendFragment;
import com.evvirio.app.helpers.IndicatorHelper;
import com.evvirio.app.helpers.JsonHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.helpers.QueryStringHelper;
import com.evvirio.app.helpers.TaskHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SendMessageState;
import com.evvirio.app.state.UserState;
import com.evvirio.app.tasks.ApiTask;
import com.evvirio.app.tasks.GetImageTask;
import com.evvirio.app.tasks.MultipartApiTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

public class ThreadActivity extends Row52Activity implements ApiTask.Handler, GetImageTask.Handler<ImageView>, SendFragment.Handler {

	/**
	 * Keys passed to each ApiTask and handed back to handleApiResponse, which uses them to choose
	 * the handler for the response.
	 */
	private final static int GET_MESSAGES_RESPONSE_CODE = 0;
	private final static int SEND_MESSAGE_RESPONSE_CODE = 1;
	
	/**
	 * Container that handleGetMessagesApiResponse empties and refills with one row per message.
	 */
	private LinearLayout _messages;
	/**
	 * Created once in onCreate and disposed on every pause, so tasks added after a resume go into
	 * the same helper.
	 */
	private TaskHelper _taskHelper;
	/**
	 * Last thread fetch, kept so refreshThread can tell whether one is still in progress.
	 */
	private ApiTask _getThreadTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addHeader(R.layout.header_titled);
		
	    setContentView(R.layout.thread_screen);

	    _taskHelper = new TaskHelper();
	    
	    final TextView headerText = findViewById(R.id.headerTitle);
		headerText.setText(SendMessageState.title);
		
	    _messages = findViewById(R.id.previousMessages);
	    
	    final SendFragment sendFragment = (SendFragment)getSupportFragmentManager().findFragmentById(R.id.sendPanel);
	    sendFragment.setHandler(this);
	    // Posted so attachments are enabled after onCreate returns rather than during it.
	    findViewById(android.R.id.content).post(new Runnable() {
		    @Override
		    public void run() {
		    	sendFragment.setAllowAttachments(true);
		    }
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		_taskHelper.dispose();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Checked on every resume, not only at creation, so returning here after logging out or
		// losing the network closes the screen.
		if (!UserState.isLoggedIn) {
			finish();
		} else if (!NetworkHelper.isConnected()) {
			NetworkHelper.showMessageNetworkRequiredFor("messaging");
			finish();
		} else {
			// Posted so the fetch runs after onResume returns; each resume fetches again, which
			// refreshes the list after coming back from another screen.
			findViewById(android.R.id.content).post(new Runnable() {
			    @Override
			    public void run() {
			        refreshThread();
			    }
			});
		}
	}
	
	private void refreshThread() {
		// Only one thread fetch runs at a time. A new one starts only if none has started or the
		// last was cancelled or has finished.
		if (_getThreadTask == null || _getThreadTask.isCancelled() || _getThreadTask.getStatus() == AsyncTask.Status.FINISHED)
		{
	    	IndicatorHelper.showIndicator();
			// The thread id is appended directly to the URL, and the task is registered so onPause
			// can dispose it.
			_getThreadTask = new ApiTask(this, GET_MESSAGES_RESPONSE_CODE, NetworkHelper.API_URL_GET_THREAD + SendMessageState.threadId, true);
			_getThreadTask.execute();
			_taskHelper.add(_getThreadTask);
		}
	}

	@Override
	public void handleApiResponse(int key, ApiTask.ApiResponse response) {
		IndicatorHelper.hideIndicator();
		
		// A failed response counts as a lost network only when the device is offline; a failure
		// while connected still reaches the per-key handler, which shows the server's error.
		if (response.success || NetworkHelper.isConnected()) {
			switch (key) {
				case GET_MESSAGES_RESPONSE_CODE:
					handleGetMessagesApiResponse(response);
					break;
				case SEND_MESSAGE_RESPONSE_CODE:
					handleSendMessageApiResponse(response);
					break;
				default:
					break;
			}
		} else {
			// Offline and failed: the same message is shown and the screen closes for either key.
			NetworkHelper.showMessageNetworkRequiredFor("messaging");
			finish();
		}
	}
	
	private void handleGetMessagesApiResponse(ApiTask.ApiResponse response) {
		if (!response.success) {
			String responseMessage = getGetMessagesResponseMessage(response.responseCode, response.message);
			Toast.makeText(this, responseMessage, Toast.LENGTH_SHORT).show();
			// With no list to show, a failed fetch closes the screen after the toast.
			finish();
		} else {
			JsonHelper<ApiInboxMessage> json = new JsonHelper<ApiInboxMessage>();
			ArrayList<ApiInboxMessage> apiMessages = json.fromJsonArray(response.data, ApiInboxMessage.class);
			
			// Old rows are removed so a refresh replaces the list instead of appending to it.
			_messages.removeAllViews();
			
			LayoutInflater inflater = getLayoutInflater();
			for (ApiInboxMessage apiMessage : apiMessages) 
			{	
				InboxMessage message = new InboxMessage();
				message.id = apiMessage.Id;
				message.nickname = apiMessage.Username;
				message.body = apiMessage.Body;
				message.imageUrl = apiMessage.ProfileImage;
				message.date = apiMessage.CreationDate;
				// Rows in a thread are shown as read, so createMessageRow hides their unread dot.
				message.isRead = true;
				// The API sends this flag as text; only "True" or "true" count, and any other
				// string means no attachment.
				message.hasAttachment = apiMessage.HasAttachment.equals("True") || apiMessage.HasAttachment.equals("true");
				
				// Attachment URLs are copied only when the flag is set, so createMessageRow leaves
				// the attachment hidden otherwise.
				if (message.hasAttachment) {
					message.attachedThumbnailUrl = apiMessage.AttachedThumbnailUrl;
					message.attachedImageUrl = apiMessage.AttachedImageUrl;
				}
				
				View view = createMessageRow(inflater, message);
				_messages.addView(view);
			}
		}
	}
	
	private void handleSendMessageApiResponse(ApiTask.ApiResponse response) {
		if (!response.success) {
			String responseMessage = getSendMessageResponseMessage(response.responseCode, response.message);
			Toast.makeText(this, responseMessage, Toast.LENGTH_SHORT).show();
		} else {
			final SendFragment sendFragment = (SendFragment)getSupportFragmentManager().findFragmentById(R.id.sendPanel);
			sendFragment.clearFields();
			refreshThread();
		}
	}
	
	private String getSendMessageResponseMessage(int responseCode, String defaultMessage) {
		String message;
		
		// For example, code 403 with message "x" yields "There was a problem sending your message:
		// x". Code 401 also refreshes the login state before returning its message.
		switch (responseCode) {
			case 400:
				message = "That user could not be located.";
				break;
			case 401:
				NetworkHelper.refreshLoginState(null);
				message = "Your login session could not be authorized. Please try logging in again.";
				break;
			default:
				message = "There was a problem sending your message: " + defaultMessage;
		}

		return message;
	}
	
	private String getGetMessagesResponseMessage(int responseCode, String defaultMessage) {
		String message;

		switch (responseCode) {
			case 500:
				message = "Unable to retrieve your conversation. Please try again soon.";
				break;
			default:
				message = "There was a problem retrieving your conversation: " + defaultMessage;
		}

		return message;
	}

	private View createMessageRow(LayoutInflater inflater, InboxMessage message)
	{
		// Inflated with no parent, so the row gets its layout parameters only when addView
		// attaches it.
		RelativeLayout result = (RelativeLayout)inflater.inflate(R.layout.inbox_row, null);

		ImageView unreadDot = result.findViewById(R.id.unreadDot);
	    TextView userNicknameText = result.findViewById(R.id.userNickname);
	    TextView messageDateText = result.findViewById(R.id.messageDate);
	    TextView messageBodyText = result.findViewById(R.id.messageBody);
	    final ImageView attachedImage = result.findViewById(R.id.attachedImage);
	    
	    unreadDot.setVisibility(message.isRead ? View.GONE : View.VISIBLE);
	    
	    userNicknameText.setText(message.nickname);
	    messageDateText.setText(message.date);
	    
	    // The body is HTML. It is parsed to spans, its links are filtered by makeSafeUrls, and
	    // LinkMovementMethod makes the remaining links tappable.
	    messageBodyText.setText(makeSafeUrls(Html.fromHtml(message.body)));
	    messageBodyText.setMovementMethod(LinkMovementMethod.getInstance());
	    
	    final ImageView thumbImage = result.findViewById(R.id.userImage);
	    
	    // A bitmap already on the message is used directly; otherwise a blank drawable clears the
	    // view until the download arrives in onBitmapDownloadComplete.
	    if (message.bitmap != null) {
	    	thumbImage.setImageBitmap(message.bitmap);
	    } else {
	    	thumbImage.setImageDrawable(new BitmapDrawable());
	    	if (message.imageUrl != null && !message.imageUrl.equals("")) {
	    		// Start task to get thumbnail
		    	GetImageTask<ImageView> getThumbImageTask = new GetImageTask<ImageView>(this, message.imageUrl, thumbImage);
		    	getThumbImageTask.execute();
		    	_taskHelper.add(getThumbImageTask);
	    	}
	    }
	    
	    // Hidden until its thumbnail arrives; onBitmapDownloadComplete makes the target view
	    // visible.
	    attachedImage.setVisibility(View.GONE);
	    if (message.hasAttachment) {
	    	String attachedThumbUrl = message.attachedThumbnailUrl;
	    	// Only the thumbnail is downloaded here; the full image URL is used only when the
	    	// thumbnail is tapped.
	    	if (attachedThumbUrl != null) {
		    	GetImageTask<ImageView> getAttachedImageTask = new GetImageTask<ImageView>(this, attachedThumbUrl, attachedImage);
		    	getAttachedImageTask.execute();
		    	_taskHelper.add(getAttachedImageTask);
		    	
		    	final String attachedImageUrl = message.attachedImageUrl;
		    	if (attachedImageUrl != null) {
		    		final ThreadActivity activity = this;
			    	attachedImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The full image URL goes through the shared AppState, not through
							// intent extras.
							AppState.currentlyViewingImageUrl = attachedImageUrl;
							activity.startActivity(new Intent(activity, FullSizeImageActivity.class));
						}
			        });
		    	}
	    	}
	    }
	    
	    return result;
	}

	/**
	 * Keeps links into the vehicle detail path and drops all others. Let P be the site prefix plus
	 * URL_VEHICLE_DETAIL, lower-cased. A link starting with P is left as is. A relative link
	 * URL_VEHICLE_DETAIL + "/123" loses that prefix to become "/123", then loses its leading slash
	 * if P ends with "/", and is rebuilt as P + "123". Any other link span is removed, so its text
	 * stays but can no longer be tapped. The spans are changed in place through the Spannable
	 * cast, and the same object is returned.
	 */
	private Spanned makeSafeUrls(Spanned html) {
		// All spans are collected first, so removing and adding spans inside the loop does not
		// change what is iterated.
		Object[] spans = html.getSpans(0, html.length(), Object.class);
		String row52Prefix = "https://salvage-yard.example" + NetworkHelper.URL_VEHICLE_DETAIL;
		row52Prefix = row52Prefix.toLowerCase();
		
		Spannable htmlSpannable = (Spannable)html;
		
		for (Object span : spans) {
			// Position and flags are read before removal, because a removed span no longer has a
			// position.
			int start = html.getSpanStart(span);
			int end = html.getSpanEnd(span);
			int flags = html.getSpanFlags(span);
			
			if (span instanceof URLSpan) {
				URLSpan urlSpan = (URLSpan) span;
				
				String url = urlSpan.getURL();
				
				// Both sides are lower-cased, so the prefix checks ignore case.
				if (!url.toLowerCase().startsWith(row52Prefix)) {
					if (url.toLowerCase().startsWith(NetworkHelper.URL_VEHICLE_DETAIL.toLowerCase())) {
						// relative deep link to a vehicle page, just needs the domain and protocol
						
						url = url.substring(NetworkHelper.URL_VEHICLE_DETAIL.length());
						if (row52Prefix.endsWith("/") && url.startsWith("/")) {
							url = url.substring(1);
						}
						
						URLSpan fixedSpan = new URLSpan(row52Prefix + url);

						htmlSpannable.removeSpan(span);
						// The replacement keeps the old range and flags, so the same text stays
						// linked.
						htmlSpannable.setSpan(fixedSpan, start, end, flags);
					} else {
						// this is an external link and doesn't pass our filters
						htmlSpannable.removeSpan(span);
					}
				}
			}
		}
		return html;
	}

	/**
	 * Filled by JsonHelper.fromJsonArray for each element of the thread response. HasAttachment
	 * stays a string and is interpreted in handleGetMessagesApiResponse.
	 */
	@SuppressWarnings("unused")
	private class ApiInboxMessage {
		public String Id;
		public String Username;
		public String Body;
		public String ProfileImage;
		public String CreationDate;
		public String HasAttachment;
		public String AttachedThumbnailUrl;
		public String AttachedImageUrl;
	}

	@Override
	public void onSendPressed(int key, SendFragment.Response response) {
		
		// Checks run in order: network, then login, then empty text. When not logged in, the login
		// screen opens and nothing is sent. Only an exactly empty string is rejected.
		if (!NetworkHelper.isConnected()) {
			NetworkHelper.showMessageNetworkRequiredFor("sending messages");
		} else if (!UserState.isLoggedIn) {
			startActivity(new Intent(this, LoginActivity.class));
		} else if (response.message.equals("")) {
			Toast.makeText(this, "Please enter a message.", Toast.LENGTH_SHORT).show();
		} else {
	    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	
	    	IndicatorHelper.showIndicator();
	    	QueryStringHelper qs = new QueryStringHelper();
	    	// Recipient, body and an optional referral travel as an encoded query string for both
	    	// the plain send and the multipart send.
	    	qs.add("recipientid", SendMessageState.recipientId);
	    	qs.add("body", response.message);
	    	if (SendMessageState.referral != null && !SendMessageState.referral.equals("")) {
	    		qs.add("referral", SendMessageState.referral);
	    	}
	    	String qsData = qs.buildEncoded();	
	    	
	    	if (!response.hasAttachment) {
				// A POST with every value in the URL and an empty body.
				ApiTask postMessageTask = new ApiTask(this, SEND_MESSAGE_RESPONSE_CODE, NetworkHelper.API_URL_SEND_MESSAGE + "?" + qsData, true, "");
				postMessageTask.setRequestType(ApiTask.RequestType.POST);
		        postMessageTask.execute();
	    	} else {
		    	try {
		    		// send the message with the image attached as a multipart body
			    	MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			        ByteArrayOutputStream imageData = new ByteArrayOutputStream();
			        // The whole image is compressed in memory as JPEG at quality 100 before being
			        // added as the "image" part.
			        response.attachment.compress(Bitmap.CompressFormat.JPEG, 100, imageData);
			        ByteArrayBody imageBody = new ByteArrayBody(imageData.toByteArray(), "attachedimage.jpg");
			        mpe.addPart("image", imageBody);

			        ApiTask postMessageTask = new MultipartApiTask(this, SEND_MESSAGE_RESPONSE_CODE, NetworkHelper.API_URL_SEND_MESSAGE + "?" + qsData, mpe);
			        postMessageTask.execute();
		    	} catch (Exception e) {
		    		// The indicator is hidden here because no response will arrive to hide it.
		    		Toast.makeText(this, "There was a problem sending the attachment.", Toast.LENGTH_SHORT).show();
		    		IndicatorHelper.hideIndicator();
		    	}
	    	}
		}
		
	}

	@Override
	public void onBitmapDownloadComplete(Bitmap bitmap, ImageView extra) {
		// Serves both the avatar and the attachment thumbnail; the visibility change is what
		// reveals an attachment that createMessageRow hid.
		extra.setImageBitmap(bitmap);
		extra.setVisibility(View.VISIBLE);
	}
}
