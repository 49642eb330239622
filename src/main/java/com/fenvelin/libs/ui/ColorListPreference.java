/*
 * A ListPreference that stores the chosen "#AARRGGBB" entry as an int colour. When read back, it
 * formats the int into the same text, so the list can show the current selection.
 */
package com.fenvelin.libs.ui;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List of colours whose choice is stored as an int colour, the way the layers read it
 * (getInt("opened_trail_center_color")...). Entry values are written "#AARRGGBB".
 */
public class ColorListPreference extends ListPreference {

	public ColorListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean persistString(String value) {
		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException
		// for other text.
		return persistInt(Color.parseColor(value));
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// With no stored value, the default entry is shown.
		if (!shouldPersist() || !getSharedPreferences().contains(getKey()))
			return defaultReturnValue;
		// 0xFF0000FF gives "#FF0000FF". Entry values must use the same uppercase eight-digit form
		// to be matched.
		return String.format("#%08X", getPersistedInt(0));
	}
}
