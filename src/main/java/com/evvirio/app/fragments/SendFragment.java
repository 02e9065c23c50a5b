/*
 * Message-composing fragment that collects body text and an optional image from the camera or
 * gallery, then hands both to a host-supplied Handler when Send is pressed. The attach controls
 * open a context menu, and the chosen action starts another activity. Its result comes back
 * through onActivityResult, then setAttachment(Uri), then setAttachment(Bitmap), which shrinks and
 * shows the image. The flags _allowAttachments and _hasAttachment decide whether the attach panel,
 * the detach button and the preview are shown. Public setters that touch views need onCreateView
 * to have run first.
 */
package com.evvirio.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvirio.app.R;
import com.evvirio.app.helpers.FileHelper;
import com.evvirio.app.helpers.NetworkHelper;
import com.evvirio.app.state.AppState;
import com.evvirio.app.state.SendMessageState;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SendFragment extends Fragment{	

	/**
	 * Request codes let onActivityResult tell which started activity is returning.
	 */
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int SELECT_ATTACHMENT_CODE = 0;
	
	/**
	 * Echoed unchanged to the handler, so one handler serving several fragments can tell which one
	 * sent.
	 */
	protected int _key = 0;
	protected boolean _allowAttachments = false;
	protected boolean _hasAttachment = false;
		
	protected Handler _handler;
	protected View _view;
			
	protected LinearLayout _attachPanel;
	protected ImageButton _attachButton;
	protected ImageButton _detachButton;
	protected Button _sendButton;
	protected Bitmap _attachedBitmap;
	/**
	 * File the camera is asked to write into; it is kept in the saved state because the fragment
	 * may be recreated while the camera activity is in front.
	 */
	private Uri _temporaryFileUri;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){			
		
		// Final alias so the anonymous listeners below can call this fragment's methods.
		final SendFragment fragment = this;
		View view = inflater.inflate(R.layout.send_fragment, container, false);		
		_view = view;
		_attachPanel = view.findViewById(R.id.attachPanel);
		_attachButton = view.findViewById(R.id.attachButton);
		TextView attachText = view.findViewById(R.id.attachText);
		_detachButton = view.findViewById(R.id.detachButton);		
		_sendButton = view.findViewById(R.id.sendButton);
		
		// Restoring must come after the view lookups above, because setAllowAttachments changes
		// those views' visibility.
		if (savedInstanceState != null){
			String tempFileString = savedInstanceState.getString("tempfile");
			// A missing or empty saved string leaves the temp URI null.
			if (tempFileString != null && !tempFileString.equals("")){
				_temporaryFileUri = Uri.parse(tempFileString);
			}
			_allowAttachments = savedInstanceState.getBoolean("allowattachments");
			_hasAttachment = savedInstanceState.getBoolean("hasattachment");
			if (_hasAttachment){
				_attachedBitmap = savedInstanceState.getParcelable("attachedbitmap");
			}
			setAllowAttachments(_allowAttachments);
		}
		
		registerForContextMenu(_attachButton);
		registerForContextMenu(attachText);
		
		// A plain tap is turned into a long click, which opens the context menu registered above,
		// so one tap shows the attach choices.
		OnClickListener attachClickListener = new OnClickListener(){
			@Override
			public void onClick(View view) {
				view.performLongClick();				
			}			
		};
		_attachButton.setOnClickListener(attachClickListener);
		attachText.setOnClickListener(attachClickListener);
		
		_detachButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {	
				fragment.detachImage();				
			}			
		});
		
		_sendButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				fragment.send();
			}
		});		
		
		if (!_allowAttachments){
			_attachPanel.setVisibility(View.GONE);
		}
		
		// Runs later on the view's message queue, reading the shared hint text at that time rather
		// than during inflation.
		_view.post(new Runnable(){

			@Override
			public void run() {
				EditText inputText = _view.findViewById(R.id.inputBodyText);
				inputText.setHint(SendMessageState.hintText);
			}			
		});
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Written only when set; onCreateView likewise skips a missing value.
		if (_temporaryFileUri != null){
			outState.putString("tempfile", _temporaryFileUri.toString());
		}
		outState.putBoolean("allowattachments", _allowAttachments);
		outState.putBoolean("hasattachment", _hasAttachment);
		// The bitmap is stored only while attached, matching the restore check in onCreateView.
		if (_hasAttachment){
			outState.putParcelable("attachedbitmap", _attachedBitmap);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes the cached root so the lookups through _view use the current view.
		_view = getView();
	}
	
	public void setHandler(Handler handler){
		_handler = handler;
	}
	
	public void setKey(int key){
		_key = key;
	}
	
	/**
	 * Needs onCreateView to have run; before that _sendButton is null.
	 */
	public void setSendButtonCaption(String caption){
		_sendButton.setText(caption);
	}
	
	/**
	 * When allowed, the attach panel and detach button are mutually exclusive on _hasAttachment.
	 * For example, allow=true with an attachment gives panel GONE, detach VISIBLE, and the stored
	 * bitmap shown if it is non-null.
	 */
	public void setAllowAttachments(boolean allow){
		_allowAttachments = allow;
		ImageView attachedImage = _view.findViewById(R.id.attachedImage);
		if(!allow){			
			_attachPanel.setVisibility(View.GONE);
			_detachButton.setVisibility(View.GONE);
			attachedImage.setVisibility(View.GONE);
		}
		else{
			_attachPanel.setVisibility(_hasAttachment ? View.GONE : View.VISIBLE);
			_detachButton.setVisibility(!_hasAttachment ? View.GONE : View.VISIBLE);
			if (_hasAttachment && _attachedBitmap != null){
				attachedImage.setImageBitmap(_attachedBitmap);
			}
			else if (!_hasAttachment){
				// An empty BitmapDrawable clears any previous preview.
				attachedImage.setImageDrawable(new BitmapDrawable());
			}
		}		
	}
	
	/**
	 * Resets the text and the shared referral, then drops any attachment.
	 */
	public void clearFields(){
		EditText messageField = _view.findViewById(R.id.inputBodyText);
		messageField.setText("");
		SendMessageState.referral = "";
		detachImage();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo){
		if (v.getId() == R.id.attachButton || v.getId() == R.id.attachText){
			// The menu is inflated through the shared current activity rather than this fragment's
			// own activity.
			Activity activity = AppState.currentActivity;
			activity.getMenuInflater().inflate(R.menu.attach_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		switch (item.getItemId()) {
	        case R.id.takePicture:
	            takePicture();
	            return true;
	        case R.id.selectFromGallery:
	            selectImageFromGallery();
	            return true;
	        default:
	            return super.onContextItemSelected(item);
	    }
	}
	
	/**
	 * Starts the camera only if some activity can handle the capture intent. The target file goes
	 * in a public external folder and is named from the current date, with spaces and colons
	 * replaced by hyphens.
	 */
	public void takePicture(){		
		Activity activity = AppState.currentActivity;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Ensure that there's a camera activity to handle the intent
		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			try {
				File path =Environment.getExternalStoragePublicDirectory("Row52");
				path.mkdirs();
			    String filename = "row52-" + (new Date()).toString().replace(' ','-').replace(':','-') + ".jpg";
			    File temporaryFile = new File(path, filename);
			    
			    _temporaryFileUri = Uri.fromFile(temporaryFile);
			} 
			catch (Exception e1) {
				e1.printStackTrace();
				Toast.makeText(activity, "There was a problem trying to create a temp file for the camera.", Toast.LENGTH_SHORT).show();				
				return;
			}
			if (_temporaryFileUri != null){
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _temporaryFileUri);
			}
			// The result returns to onActivityResult with TAKE_PHOTO_CODE.
			startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
		}
		else{
			Toast.makeText(activity, "There is no camera available on this device.", Toast.LENGTH_SHORT).show();					
		}
	}
	
	public void selectImageFromGallery(){			
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// The result returns to onActivityResult with SELECT_ATTACHMENT_CODE.
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_ATTACHMENT_CODE);
	}
	
	private void onAttachResult(Intent data){
		// Results are dropped if attachments were disallowed while the picker was open.
		if (_allowAttachments){
			Uri selectedImageUri = data.getData();    		
			setAttachment(selectedImageUri);
		}
	}
	
	/**
	 * When EXTRA_OUTPUT was given, the camera may return a null intent or one without a URI, so
	 * the code falls back to the temp file.
	 */
	private void onCameraResult(Intent data){
		if (_allowAttachments){
			Uri selectedImageUri = null;
			if (data != null){
				selectedImageUri = data.getData();
			}
			if (selectedImageUri == null){
				selectedImageUri = _temporaryFileUri;
			}
			setAttachment(selectedImageUri);
		}
	}
	
	/**
	 * If decoding fails, a toast is shown and the current attachment state is left untouched.
	 */
	private void setAttachment(Uri imageUri){
		try{
			Bitmap bitmap = FileHelper.safeGetBitmap(imageUri);
			setAttachment(bitmap);
		}
		catch(Exception e){
			Toast.makeText(AppState.currentActivity, "There was a problem attaching this image. Please try again.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * Only images wider than 600 pixels are scaled, keeping the aspect ratio. For example,
	 * 1600x1200 gives a scalar of 0.375, so the result is 600x450. A 500x2000 image is left as is.
	 * The original is recycled once the scaled copy exists.
	 */
	private void setAttachment(Bitmap bitmap){
		
		ImageView attachedImage = getView().findViewById(R.id.attachedImage);
		try {				
			int maxDimension = 600;
			if (bitmap.getWidth() > maxDimension){					
				double scalar = maxDimension / (double)bitmap.getWidth();
				int newHeight = (int) (bitmap.getHeight() * scalar);					
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, maxDimension, newHeight, true);			
				bitmap.recycle();
				bitmap = resizedBitmap;
				System.gc();
			}
			
			_attachedBitmap = bitmap;
			
			attachedImage.setImageBitmap(_attachedBitmap);
			attachedImage.setVisibility(View.VISIBLE);				
		}
		
		catch(Exception e){
			Toast.makeText(AppState.currentActivity, "There was a problem attaching this image. Please try again.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		// The flags and visibility change only after the image is shown; the catch returns before
		// reaching this.
		_hasAttachment = true;
		_attachPanel.setVisibility(View.GONE);
		_detachButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled results and unknown request codes are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case SELECT_ATTACHMENT_CODE:
					onAttachResult(data);				
					break;
				case TAKE_PHOTO_CODE:	
					onCameraResult(data);					
					break;
			}
		}
	}
	
	/**
	 * The bitmap reference is kept, but send ignores it once _hasAttachment is false. The attach
	 * panel is restored only while attachments are allowed.
	 */
	public void detachImage(){
		ImageView attachedImage = _view.findViewById(R.id.attachedImage);
		attachedImage.setImageDrawable(new BitmapDrawable());
		_hasAttachment = false;
		if (_allowAttachments){
			_attachPanel.setVisibility(View.VISIBLE);
			_detachButton.setVisibility(View.GONE);				
		}
	}
	
	/**
	 * Does nothing without a handler, and stops with a message when offline. The attachment is
	 * included only when attachments are both allowed and present.
	 */
	public void send(){
		if (_handler != null){
			if (!NetworkHelper.isConnected()){
				NetworkHelper.showMessageNetworkRequiredFor("sending messages");
				return;
			}
			Response response = new Response();						
			EditText messageText = _view.findViewById(R.id.inputBodyText);			
			response.message = messageText.getText().toString();
			
			if (_allowAttachments && _hasAttachment){
				response.hasAttachment = true;
				response.attachment = _attachedBitmap;
			}			
			_handler.onSendPressed(_key, response);
		}
	}
		
	/**
	 * Implemented by the host to receive the composed message along with the key set through
	 * setKey.
	 */
	public interface Handler {
		void onSendPressed(int key, Response response);
	}
	
	/**
	 * When there is no attachment, hasAttachment stays false and attachment stays null.
	 */
	public class Response{
		public String message;
		public boolean hasAttachment;
		public Bitmap attachment;
	}
}
