package com.fenvelin.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.sity.R;

import java.util.ArrayList;

/**
 * A list of values with a checkbox each, of which one at most is checked: a click checks the row
 * and unchecks the others.
 */
public class SingleCheckBoxListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;
	private ArrayList<Object> mValues = new ArrayList<Object>();
	private int mCheckedPosition = -1;

	public SingleCheckBoxListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public SingleCheckBoxListAdapter(Context context, ArrayList<Object> values) {
		this(context);
		mValues = values;
	}

	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public Object getItem(int position) {
		return mValues.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup) {
		View view = mInflater.inflate(R.layout.item_list_with_checkbox, null);

		CheckBox chkList = (CheckBox)view.findViewById(R.id.chkItem);
		chkList.setChecked(pos == mCheckedPosition);
		chkList.setText(getItem(pos).toString());

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mCheckedPosition = position;
		notifyDataSetChanged();
	}
}
