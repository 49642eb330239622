/*
 * Lists the layers from LayersManager as a multiple-choice list, and each tick writes straight to
 * that layer's enabled state. When layers exist, the screen registers for RemoteDataManager events
 * and asks whether the layer content is ready. An available download starts under a progress
 * dialog if a connection exists. Its end closes the dialog and reports a failure. The listener and
 * the dialog are released in onDestroy.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.db.LayerInfo;
import com.fenvelin.libs.db.LayersManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.RemoteDataManager;
import com.fenvelin.libs.managers.RemoteDataManagerListener;
import com.sity.R;

import java.util.ArrayList;

/**
 * Lets the user choose which networks of trails (vector layers) the map shows. Their database, the
 * "NetworkLayer" content of RemoteDataManager, is downloaded when it is not on the phone yet.
 */
public class MapNetworkScreen extends Activity implements RemoteDataManagerListener {

	private ProgressDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The names are built in the same order as layers, so a list position indexes both.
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
				// No save step: the state changes on every tap.
				layers.get(position).setEnabled(((ListView) parent).isItemChecked(position));
			}
		});
		setContentView(list);
		// The listener is added before asking, so an answer given during the call is not missed.
		if (!layers.isEmpty()) {
			RemoteDataManager.getInstance().addListener(this);
			RemoteDataManager.getInstance().askRemoteContentReadyToUse(this, "NetworkLayer");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops events reaching a destroyed screen; dismissing avoids
		// leaving the dialog's window behind.
		RemoteDataManager.getInstance().removeListener(this);
		if (mProgress != null)
			mProgress.dismiss();
	}

	@Override
	public void onRemoteDataManagerEvent(String identifier, int status, Object o) {
		// Events for other content, or arriving while the screen finishes, are ignored.
		if (!identifier.equals("NetworkLayer") || isFinishing())
			return;
		if (status == STATUS_DOWNLOAD_AVAILABLE) {
			if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
				// The dialog cannot be cancelled by the user; only a success or failure event
				// closes it.
				mProgress = ProgressDialog.show(this, null, getString(R.string.download_in_progress), true, false);
				RemoteDataManager.getInstance().askRemoteContentDownload("NetworkLayer");
			} else {
				MessagesManager.showSimpleMessage(this, R.string.alert_no_internet_connection);
			}
		} else if (status == SUCCESS_DOWNLOAD_OR_UPDATE || status == ERROR_UNABLE_TO_DOWNLOAD_OR_UPDATE) {
			if (mProgress != null)
				mProgress.dismiss();
			if (status == ERROR_UNABLE_TO_DOWNLOAD_OR_UPDATE)
				MessagesManager.showSimpleMessage(this, R.string.title_sitytour_download_failed);
		}
	}
}
