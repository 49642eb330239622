// Stand-in for Google Play services' DataApi: a data item put by one client reaches, on the main
// thread, the data listeners of every other connected client; assets are read from memory.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataApi {

	public interface DataListener {
		void onDataChanged(DataEventBuffer dataEvents);
	}

	public static class GetFdForAssetResult {
		private final Asset mAsset;

		GetFdForAssetResult(Asset asset) {
			mAsset = asset;
		}

		public InputStream getInputStream() {
			return new ByteArrayInputStream(mAsset.getData());
		}
	}

	private final Map<GoogleApiClient, List<DataListener>> mListeners = new ConcurrentHashMap<GoogleApiClient, List<DataListener>>();

	private List<DataListener> listeners(GoogleApiClient client) {
		mListeners.putIfAbsent(client, new CopyOnWriteArrayList<DataListener>());
		return mListeners.get(client);
	}

	public void addListener(GoogleApiClient client, DataListener listener) {
		((CopyOnWriteArrayList<DataListener>) listeners(client)).addIfAbsent(listener);
	}

	public void removeListener(GoogleApiClient client, DataListener listener) {
		listeners(client).remove(listener);
	}

	/**
	 * Google's putDataItem stores the item for later reads and returns a PendingResult; this one
	 * returns nothing and keeps no copy, so only clients connected at this moment receive the
	 * item.
	 */
	public void putDataItem(GoogleApiClient client, PutDataRequest request) {
		Uri uri = new Uri.Builder().scheme("wear").authority(client.getNodeId()).path(request.mPath).build();
		final DataItem item = new DataItem(uri, request.mDataMap);
		for (final GoogleApiClient other : GoogleApiClient.getConnectedClients()) {
			if (other != client) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						for (DataListener l : listeners(other)) {
							l.onDataChanged(new DataEventBuffer(new DataEvent(DataEvent.TYPE_CHANGED, item)));
						}
					}
				});
			}
		}
	}

	public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, Asset asset) {
		return new PendingResult<GetFdForAssetResult>(new GetFdForAssetResult(asset));
	}
}
