/*
 * Adapter that shows each MeasureInfo as a label and a "value unit" text in an item_measure_line
 * row, without the alternating backgrounds of MeasureInfoListAdapter.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelin.libs.measures.MeasureInfo;
import com.sity.R;

import java.util.List;

public class MeasureLineInfoListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The caller's list object is kept, and getCount reads its size on each call.
	 */
	private List<MeasureInfo> mMeasures;

	public MeasureLineInfoListAdapter(Context context, List<MeasureInfo> pMeasures) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mMeasures = pMeasures;
	}

	@Override
	public int getCount() {
		return mMeasures.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored.
		View view = mInflater.inflate(R.layout.item_measure_line, null);

		MeasureInfo mi = mMeasures.get(position);

		TextView txtName = (TextView)view.findViewById(R.id.measure_label);
		TextView txtValue = (TextView)view.findViewById(R.id.measure_value);

		txtName.setText(mi.getLabel());
		// Joined with a space, e.g. 5 and "m" give "5 m".
		txtValue.setText(mi.getValue() + " " + mi.getUnity());

		// The tag holds the MeasureInfo so click handlers can recover it; the id is the position
		// plus 11000.
		view.setId(position + 11000);
		view.setTag(mi);

		return view;
	}

}
