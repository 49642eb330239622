/*
 * An image button that only passes its context on to the Android superclass.
 */
package com.fenvelin.libs.measures;

import android.content.Context;
import android.widget.ImageButton;

public class MeasureButton extends ImageButton {

	public MeasureButton(Context pParent) {
		super(pParent);
	}
}
