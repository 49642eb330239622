package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.maps.compatibility.FenvelinMapType;

/**
 * Lets the user choose the style of the base map, stored as preference "mapstyle"; the map reads
 * it again when this screen returns.
 */
public class MapTypeScreen extends Activity {
	/** The map styles the tile sources know (see OSM.getMaximumZoom). */
	private static final int[] MAP_STYLES = {1201, 1202, 1204, 1205, 1206};
	private static final String[] MAP_STYLE_NAMES = {"Topographic", "Satellite", "OpenStreetMap", "Relief", "Cycling"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, MAP_STYLE_NAMES));
		int current = FenvelinMapType.getCurrentMapTypeID();
		for (int i = 0; i < MAP_STYLES.length; i++) {
			if (MAP_STYLES[i] == current) list.setItemChecked(i, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PreferencesManager.getInstance().putIntForPreference("mapstyle", MAP_STYLES[position]);
				setResult(RESULT_OK);
				finish();
			}
		});
		setContentView(list);
	}
}
