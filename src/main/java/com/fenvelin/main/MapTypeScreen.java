/*
 * Shows the style names with the current style ticked. A tap stores the matching style id in the
 * preference, returns RESULT_OK and closes.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenvelin.adapters.BackmapAdapter;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lets the user choose the style of the base map, stored as preference "mapstyle"; the map reads
 * it again when this screen returns.
 */
public class MapTypeScreen extends Activity {
	/** The map styles the tile sources know (see OSM.getMaximumZoom). */
	private static final int[] MAP_STYLES = {1201, 1202, 1204, 1205, 1206};
	/**
	 * Same order as MAP_STYLES: position i names style MAP_STYLES[i].
	 */
	private static final String[] MAP_STYLE_NAMES = {"Topographic", "Satellite", "OpenStreetMap", "Relief", "Cycling"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		final BackmapAdapter adapter = new BackmapAdapter(this, new ArrayList<Object>(Arrays.asList((Object[]) MAP_STYLE_NAMES)));
		int current = FenvelinMapType.getCurrentMapTypeID();
		for (int i = 0; i < MAP_STYLES.length; i++) {
			// If the current id is not among MAP_STYLES, nothing is ticked.
			adapter.setChecked(i, MAP_STYLES[i] == current);
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.onItemClick(parent, view, position, id);
				// The first tap decides; the screen closes right after storing.
				PreferencesManager.getInstance().putIntForPreference("mapstyle", MAP_STYLES[position]);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}
}
