/*
 * ListView adapter over AreaDownloadZone records. Each record is shown in an item_download_area
 * row with its main text and an optional detail line, plus its space-used text, which is blanked
 * when ApplicationSettingsManager.isSityTour() is true. sizeKm is stored but not displayed.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.sity.R;

import java.util.ArrayList;

public class AreaDownloadZoneAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Empty by default, so an adapter built with only a context reports zero rows. The second
	 * constructor replaces the list with the caller's own list object, so later changes to it
	 * appear after notifyDataSetChanged.
	 */
	private ArrayList<AreaDownloadZone> mValues = new ArrayList<>();

	public static class AreaDownloadZone{
		public String text;
		public String detail;
		public String spaceUsed;
		public Integer sizeKm;

		public AreaDownloadZone(String t,String d,String s,Integer skm) {
			text = t;
			detail = d;
			spaceUsed = s;
			sizeKm = skm;
		}
	}

	public AreaDownloadZoneAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public AreaDownloadZoneAdapter(Context context, ArrayList<AreaDownloadZone> values) {
		this(context);
		mValues = values;
	}


	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int pos) {
		return mValues.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// AreaDownloadZone does not override hashCode, so the id is the identity hash and two
		// records with equal fields still get different ids.
		return mValues.get(pos).hashCode();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {

		AreaDownloadZone item = (AreaDownloadZone)this.getItem(pos);

		// A recycled row is reused as is. All three text views are set on every call, so no text
		// from the previous item remains.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_download_area, null);
		}

		TextView txtMain = (TextView)convertView.findViewById(R.id.txtMainText);
		txtMain.setText(item.text);

		TextView txtDetail = (TextView)convertView.findViewById(R.id.txtDetailText);
		// A null or empty detail hides the view with GONE, so the row takes no space for it.
		if (item.detail != null && !item.detail.equals("")) {
			txtDetail.setVisibility(View.VISIBLE);
			txtDetail.setText(item.detail);
		} else {
			txtDetail.setVisibility(View.GONE);
		}

		TextView txtUsedSpace = (TextView)convertView.findViewById(R.id.txtUsedSpace);

		if(ApplicationSettingsManager.isSityTour()) {
			txtUsedSpace.setText("");
		} else {
			txtUsedSpace.setText(item.spaceUsed);
		}

		return convertView;
	}

}
