/*
 * Preference row inflated from the widget_about layout, showing the preference's title and
 * summary. A click is forwarded to a View.OnClickListener, which receives the inflated row. The
 * row stores no value.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sity.R;

public class ClickDialogPreference extends android.preference.Preference {

	private View.OnClickListener mListener = null;
	/**
	 * Set by onCreateView; a click before the view exists passes null to the listener.
	 */
	private View mView = null;

	public ClickDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnClickListener(View.OnClickListener listener){
		mListener = listener;
	}

	protected void onClick() {

		super.onClick();
		if (mListener != null){
			mListener.onClick(mView);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// A fresh placeholder Object. onSetInitialValue ignores it, so nothing is read from or
		// written to preferences.
		return (Object) new Object();

	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{

	}

	@Override
	protected View onCreateView(ViewGroup parent) {

		LayoutInflater li = LayoutInflater.from(getContext());
		View to = li.inflate(R.layout.widget_about, null);
		TextView  txtTitle = (TextView) to.findViewById(R.id.widget_title);
		TextView  txtDescr = (TextView) to.findViewById(R.id.widget_descr);

		txtTitle.setText(getTitle());
		txtDescr.setText(getSummary());

		mView = to;

		return to;
	}
}
