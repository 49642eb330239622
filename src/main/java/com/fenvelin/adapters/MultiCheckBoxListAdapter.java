/*
 * Adapter that shows values as checkbox rows and also acts as its own OnItemClickListener,
 * flipping a value's checked state on each click. The checked state is kept per value object in a
 * HashMap and not per position.
 */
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
import java.util.HashMap;

public class MultiCheckBoxListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;
	private ArrayList<Object> mValues = new ArrayList<Object>();
	/**
	 * Keyed by the value objects themselves, so values that are equal in the list share one
	 * checked state.
	 */
	private HashMap<Object, Boolean> mCheckedValues = new HashMap<Object, Boolean>();

	public MultiCheckBoxListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Only this constructor fills the map, with every value unchecked; the context-only
	 * constructor leaves both collections empty.
	 */
	public MultiCheckBoxListAdapter(Context context, ArrayList<Object> values) {
		this(context);
		mValues = values;
		prepareCheckedValues();
	}

	private void prepareCheckedValues() {
		for (int i = 0; i < mValues.size(); i++) {
			mCheckedValues.put(mValues.get(i), false);
		}
	}

	public void setChecked(int pos, boolean value) {
		Object obj = mValues.get(pos);
		mCheckedValues.put(obj, value);
	}

	/**
	 * The state is looked up through the value at pos, so it follows the object and not the row.
	 */
	public boolean isChecked(int pos) {
		Object obj = mValues.get(pos);
		return mCheckedValues.get(obj);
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
		// A new row is inflated on every call. The checkbox state comes from the map and its label
		// from the value's toString.
		View view = mInflater.inflate(R.layout.item_list_with_checkbox, null);

		CheckBox chkList = (CheckBox)view.findViewById(R.id.chkItem);
		boolean d = isChecked(pos);
		chkList.setChecked(d);
		chkList.setText(getItem(pos).toString());
		
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		// Flips the state, then notifyDataSetChanged makes the list rebuild its rows so the
		// checkbox shows the new value.
		setChecked(position, !isChecked(position));
		notifyDataSetChanged();
	}
}
