/*
 * SingleCheckBoxListAdapter with nothing added; both constructors pass their arguments straight to
 * the superclass.
 */
package com.fenvelin.adapters;

import android.content.Context;

import java.util.ArrayList;

public class BackmapAdapter extends SingleCheckBoxListAdapter {

	public BackmapAdapter(Context context) {
		super(context);
	}

	public BackmapAdapter(Context context, ArrayList<Object> backmapNames) {
		super(context, backmapNames);
	}
}
