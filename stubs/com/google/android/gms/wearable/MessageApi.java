// Stand-in for Google Play services' MessageApi: a message goes to the listeners of the connected
// client whose node id it names, on the main thread.
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageApi {

	public interface MessageListener {
		void onMessageReceived(MessageEvent messageEvent);
	}

	private final Map<GoogleApiClient, List<MessageListener>> mListeners = new ConcurrentHashMap<GoogleApiClient, List<MessageListener>>();

	private List<MessageListener> listeners(GoogleApiClient client) {
		mListeners.putIfAbsent(client, new CopyOnWriteArrayList<MessageListener>());
		return mListeners.get(client);
	}

	public void addListener(GoogleApiClient client, MessageListener listener) {
		((CopyOnWriteArrayList<MessageListener>) listeners(client)).addIfAbsent(listener);
	}

	public void removeListener(GoogleApiClient client, MessageListener listener) {
		listeners(client).remove(listener);
	}

	/** A message to no connected node (or to a null id) is lost, as with a gone device. */
	public void sendMessage(GoogleApiClient client, String nodeId, final String path, byte[] data) {
		for (final GoogleApiClient other : GoogleApiClient.getConnectedClients()) {
			if (other != client && other.getNodeId().equals(nodeId)) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						for (MessageListener l : listeners(other)) {
							// The data bytes are ignored: the event carries only the path, unlike
							// Play services, whose MessageEvent also hands over the data.
							l.onMessageReceived(new MessageEvent(path));
						}
					}
				});
			}
		}
	}
}
