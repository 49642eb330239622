/*
 * Flattens the incident categories into two parallel lists, names for the spinner and their ids.
 * On send it checks the form and builds a Location from the extras or the current fix. It then
 * queues the incident with the selected trail, asks for sending and closes.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.UserIncidents;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.sity.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Reports an incident on a trail at the position given as extras `lat` and `lng` (else the current
 * fix). The incident is stored through UserIncidents, in one of the categories stored at start,
 * and sent when a connection allows.
 */
public class ReportIncidentScreen extends Activity implements View.OnClickListener {
	private final ArrayList<String> categories = new ArrayList<String>();
	/** The incident service's tracker id of each category, in the order of categories. */
	private final ArrayList<Integer> categoryIds = new ArrayList<Integer>();
	private Spinner spCategory;
	private EditText etName;
	private EditText etDescription;
	private EditText etEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportincident);
		// Both lists are filled in the map's iteration order, so spinner position i matches
		// categoryIds.get(i).
		for (Map.Entry<Integer, String> category : UserIncidents.getCategories().entrySet()) {
			categoryIds.add(category.getKey());
			categories.add(category.getValue());
		}
		spCategory = (Spinner) findViewById(R.id.spCategory);
		spCategory.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categories));
		etName = (EditText) findViewById(R.id.etIncidentName);
		etDescription = (EditText) findViewById(R.id.etIncidentDescription);
		etEmail = (EditText) findViewById(R.id.etIncidentEmail);
		((Button) findViewById(R.id.btnSendIncident)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String name = etName.getText().toString().trim();
		// A name and at least one category are required; otherwise an error is shown and nothing
		// is queued.
		if (name.length() == 0 || categories.isEmpty()) {
			MessagesManager.showSimpleMessage(this, R.string.error);
			return;
		}
		Location location = new Location("incident");
		// Only lat decides the source; a missing lng then reads as 0.
		if (getIntent().hasExtra("lat")) {
			location.setLatitude(getIntent().getDoubleExtra("lat", 0));
			location.setLongitude(getIntent().getDoubleExtra("lng", 0));
		} else {
			location.setLatitude(FenvelinLocationManager.getInstance().getLatitude());
			location.setLongitude(FenvelinLocationManager.getInstance().getLongitude());
		}
		// The trail comes from the selectedTrack preference, 0 when unset.
		int trailID = FenvelinApplication.getPreferences().getInt("selectedTrack", 0);
		// The category id goes as a string with no attachments; the e-mail is trimmed, the
		// description is not.
		UserIncidents.addIncident(String.valueOf(categoryIds.get(spCategory.getSelectedItemPosition())), name,
				etDescription.getText().toString(), etEmail.getText().toString().trim(), trailID, new String[0], location);
		UserIncidents.sendIncidents();
		// The screen closes whatever the sending does.
		finish();
	}
}
