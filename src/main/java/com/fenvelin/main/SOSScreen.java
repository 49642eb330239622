/*
 * Displays the current position with five decimals, or a notice when no valid fix exists. A tap
 * opens the dialer prefilled with the emergency number.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.sity.R;

/**
 * Emergency help for a user with a Sity account: shows the current position to read out and
 * dials the emergency number.
 */
public class SOSScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sos);
		FenvelinLocationManager location = FenvelinLocationManager.getInstance();
		TextView tvPosition = (TextView) findViewById(R.id.tvSOSPosition);
		if (location.isLocationValid()) {
			// String.format uses the default locale, so the decimal separator may be a comma.
			tvPosition.setText(String.format("%.5f, %.5f", location.getLatitude(), location.getLongitude()));
		} else {
			tvPosition.setText(R.string.incident_report_accuracy);
		}
		((Button) findViewById(R.id.btnSOSCall)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer; the user places the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")));
			}
		});
	}
}
