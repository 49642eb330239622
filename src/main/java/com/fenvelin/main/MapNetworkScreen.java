package com.fenvelin.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvelin.libs.db.LayerInfo;
import com.fenvelin.libs.db.LayersManager;

import java.util.ArrayList;

/**
 * Lets the user choose which networks of trails (vector layers) the map shows.
 */
public class MapNetworkScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<LayerInfo> layers = LayersManager.getInstance().getLayers();
		ArrayList<String> names = new ArrayList<String>();
		for (LayerInfo layer : layers) {
			names.add(layer.getLocalizedText());
		}
		ListView list = new ListView(this);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (int i = 0; i < layers.size(); i++) {
			list.setItemChecked(i, layers.get(i).isEnabled());
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				layers.get(position).setEnabled(((ListView) parent).isItemChecked(position));
			}
		});
		setContentView(list);
	}
}
