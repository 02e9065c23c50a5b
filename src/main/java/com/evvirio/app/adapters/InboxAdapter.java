/*
 * Shows inbox messages as rows of R.layout.inbox_row: getView reuses or inflates a view,
 * setUpMessageView fills the sender, date, body, unread dot and picture, and the background
 * alternates between two colors by position.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.entities.InboxMessage;

import java.util.ArrayList;

/**
 * add, clear and remove do not notify the list view; callers call notifyDataSetChanged after
 * changing the contents.
 */
public class InboxAdapter extends BaseAdapter {	
	private Context _context;
	private ArrayList<InboxMessage> _messages;
	
	public InboxAdapter(Context context) {
	    _context = context;
		_messages = new ArrayList<InboxMessage>();
	}
	
	/**
	 * Appends to the end, so the order of adds is the display order.
	 */
	public void add(InboxMessage message) {
		_messages.add(message);
	}
	
	public void clear() {
		_messages.clear();
	}
	
	public void remove(int position) {
		// Removes by index; an index outside the list throws IndexOutOfBoundsException.
		_messages.remove(position);
	}
	
	@Override
	public int getCount() {
		return _messages.size();
	}
	
	@Override
	public InboxMessage getItem(int position) {
		return _messages.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when remove takes out an earlier message.
		return position;
	}

	@Override
	public boolean isEnabled(int index) {
		// Every row takes clicks.
		return true;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = recycleOrCreateView(view);		
		InboxMessage message = _messages.get(position);
		
		if (message == null) {
			view = null;
		}
		else {			
			setUpMessageView(view, message);
			
			Resources res = _context.getResources();
			// Alternates by position, so rows 0, 2, 4 use evenTableRow. It is set on every draw
			// because a recycled view keeps the previous row's color.
			int color = (position % 2 == 0) ? res.getColor(R.color.evenTableRow) : res.getColor(R.color.oddTableRow);
			view.setBackgroundColor(color);
		}
		
		return view;
	}
	
	/**
	 * Inflates only when no view is offered; all rows share one layout, so any recycled view fits.
	 */
	private View recycleOrCreateView(View view) {		
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.inbox_row, null);
		}
		
		return view;
	}
		
	/**
	 * Sets every field on each call, so nothing from the row a recycled view last showed is left
	 * over.
	 */
	private void setUpMessageView(View view, InboxMessage message) {
		ImageView unreadDot = view.findViewById(R.id.unreadDot);
		TextView userNicknameText = view.findViewById(R.id.userNickname);
		TextView messageDateText = view.findViewById(R.id.messageDate);		
		TextView messageBodyText = view.findViewById(R.id.messageBody);
		
		// GONE rather than INVISIBLE, so a read message leaves no gap where the dot was.
		unreadDot.setVisibility(message.isRead ? View.GONE : View.VISIBLE);
		
		userNicknameText.setText(message.nickname);
		// The date is shown as stored, with no formatting here.
		messageDateText.setText(message.date);		
		messageBodyText.setText(message.body);
		
		ImageView thumbImage = view.findViewById(R.id.userImage);
		
		// Without a bitmap, an empty drawable replaces any image left on a recycled view.
		if (message.bitmap != null) {
			thumbImage.setImageBitmap(message.bitmap);
		}
		else {
			thumbImage.setImageDrawable(new BitmapDrawable());
		}
	}
}
