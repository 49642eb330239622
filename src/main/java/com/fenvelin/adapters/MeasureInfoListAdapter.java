/*
 * Adapter that shows each MeasureInfo as a label and a "value unit" text in an item_measure row,
 * with backgrounds alternating between light grey and white.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelin.libs.measures.MeasureInfo;
import com.sity.R;

import java.util.List;

public class MeasureInfoListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<MeasureInfo> mMeasures;

	public MeasureInfoListAdapter(Context context, List<MeasureInfo> pMeasures) {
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
		// A new row is inflated on every call and convertView is ignored, so nothing carries over
		// from an earlier item.
		View view = mInflater.inflate(R.layout.item_measure, null);

		MeasureInfo mi = mMeasures.get(position);

		TextView txtName = (TextView)view.findViewById(R.id.measure_label);
		TextView txtValue = (TextView)view.findViewById(R.id.measure_value);
		View coloredView = view.findViewById(R.id.measure_background);

		txtName.setText(mi.getLabel());
		// Value and unit are joined with a space, e.g. 12 and "km" give "12 km".
		txtValue.setText(mi.getValue() + " " + mi.getUnity());

		// Even positions get light grey and odd ones white, e.g. row 0 grey, row 1 white, row 2
		// grey.
		if (position%2 == 0) {
			coloredView.setBackgroundColor(Color.LTGRAY);
		} else {
			coloredView.setBackgroundColor(Color.WHITE);
		}

		// The tag holds the MeasureInfo, so a click handler can get the measure back from the
		// clicked view.
		view.setId(position + 11000);
		view.setTag(mi);

		return view;
	}

}
