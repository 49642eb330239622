/*
 * Narrows the multi-choice checkbox list to a single choice by overriding only the click handler;
 * the values and their checked flags stay in the parent class.
 */
package com.fenvelin.adapters;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * A list of values with a checkbox each, of which one at most is checked: a click checks the row
 * and unchecks the others.
 */
public class SingleCheckBoxListAdapter extends MultiCheckBoxListAdapter {

	public SingleCheckBoxListAdapter(Context context) {
		super(context);
	}

	public SingleCheckBoxListAdapter(Context context, ArrayList<Object> values) {
		super(context, values);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every row's flag is set to whether it is the clicked row, so clicking the checked row
		// leaves it checked instead of toggling it off.
		for (int i = 0; i < getCount(); i++)
			setChecked(i, i == position);
		notifyDataSetChanged();
	}
}
