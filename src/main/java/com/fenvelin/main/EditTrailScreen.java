/*
 * Shows the trail form layout; the fields, extras and result all come from the fragment that
 * layout holds, not from this activity.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;

import com.sity.R;

/**
 * Names and classifies a recorded trail before it is saved (request 4000 of ChronoInfoScreen);
 * the form is fragments/EditTrailFragment, which returns the `trail.*` extras. The extra
 * `trail.toSend` enables the status choice.
 */
public class EditTrailScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_edit_trail);
	}
}
