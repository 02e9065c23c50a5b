/*
 * Shows parts pullers as rows of R.layout.pullers_row with nickname, bio, a rating line and an
 * avatar; getView inflates only when no recycled view is given and then refills every field.
 */
package com.evvirio.app.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvirio.app.R;
import com.evvirio.app.entities.PartsPuller;

import java.util.ArrayList;

/**
 * add and clear do not notify the list view; callers call notifyDataSetChanged after changing the
 * contents.
 */
public class PartsPullersAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<PartsPuller> _pullers;
	
	public PartsPullersAdapter(Context context) {
	    _context = context;
		_pullers = new ArrayList<PartsPuller>();
	}
	
	public void add(PartsPuller puller) {
		// Appends to the end, so the order of adds is the display order.
		_pullers.add(puller);
	}
	
	public void clear() {
		_pullers.clear();
	}
	
	@Override
	public int getCount() {
		return _pullers.size();
	}
	
	@Override
	public PartsPuller getItem(int position) {
		return _pullers.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, not puller ids.
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// All rows share one layout, so a recycled view is reused without checking where it came
		// from.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.pullers_row, null);
		}
		
		// position must be within the list; get throws IndexOutOfBoundsException otherwise.
		PartsPuller puller = _pullers.get(position);
		
		((TextView) view.findViewById(R.id.userNickname)).setText(puller.nickname);
		((TextView) view.findViewById(R.id.pullerBio)).setText(puller.bio);
		((TextView) view.findViewById(R.id.pullerRating)).setText("Rating: " + puller.rating + " (" + puller.reviewCount + " reviews)");
		
		ImageView avatarImage = view.findViewById(R.id.userImage);
		
		// Without a bitmap, an empty drawable replaces any avatar left on a recycled view.
		if (puller.avatarBitmap != null) {
			avatarImage.setImageBitmap(puller.avatarBitmap);
		}
		else {
			avatarImage.setImageDrawable(new BitmapDrawable());
		}
		
		return view;
	}
}
