/*
 * Builds the rows of a sport-type picker, each an icon and a label followed by a trail count. The
 * count comes from a trail list deserialized once in the constructor. The constructor picks the
 * list file from the screen id and reads it from the current storage folder. getView then asks
 * that Tracks for the trails of the row's type, mapped through ROW_TYPES.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.parser.Tracks;
import com.sity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Lists the sport types (S.mTypeImages / S.mTypeStrings), each with the number of trails of that
 * type in the list of the screen: 800 tracklist.o (nearby), 801 accountlist.o (account),
 * 802 locallist.o (phone). A missing or unreadable list counts no trail.
 */
public class TrackTypeListAdapter extends BaseAdapter {

	/** Sport type of each row, as the trail list screens map their row. The last row (any type) is 0. */
	private static final int[] ROW_TYPES = { 1, 4, 10, 9, 12, 5, 2, 14, 7, 6, 8, 0 };

	private LayoutInflater mInflater;
	private Tracks mTracks;

	public TrackTypeListAdapter(Context context, int screenId) {
		mInflater = LayoutInflater.from(context);
		// Any id other than 802 or 801 reads the nearby list.
		String list = screenId == 802 ? "locallist.o" : screenId == 801 ? "accountlist.o" : "tracklist.o";
		File file = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + list);
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
			mTracks = (Tracks) ois.readObject();
			ois.close();
		} catch (Exception e) {
			// Any exception while opening, reading or casting leaves an empty list, so every row
			// shows a count of 0.
			mTracks = new Tracks();
		}
	}

	public int getCount() {
		// The row count comes from the image table, so ROW_TYPES and S.mTypeStrings need at least
		// as many entries for getView and getTrailCount to index them.
		return S.mTypeImages.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/** Number of trails listed under this row. */
	public int getTrailCount(int position) {
		return mTracks.getTracks(ROW_TYPES[position]).getSize();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; only its image and text are set again below.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.item_trailtype, null);
		((ImageView) convertView.findViewById(R.id.LineLeftImage)).setImageResource(S.mTypeImages[position]);
		TextView tv = (TextView) convertView.findViewById(R.id.LineText);
		tv.setText(tv.getContext().getString(S.mTypeStrings[position]) + " (" + getTrailCount(position) + ")");
		return convertView;
	}
}
