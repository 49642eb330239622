// Stand-in for Google Play services' GoogleApiClient (the service can't be had here): connecting
// joins an in-process wearable network where every connected client is one node.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		/** The in-process link never fails, so the listener is never called. */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		/**
		 * The API is ignored; every client joins the same in-process network.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mCallbacks);
		}
	}

	private static final List<GoogleApiClient> CONNECTED = new CopyOnWriteArrayList<GoogleApiClient>();
	private static int sNodes;

	private final List<ConnectionCallbacks> mCallbacks;
	private final String mNodeId;
	private volatile boolean mConnected;

	private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
		mCallbacks = callbacks;
		synchronized (CONNECTED) {
			mNodeId = "node-" + (++sNodes);
		}
	}

	/** Connects at once; the callbacks run on the main thread, as Play services does. */
	public void connect() {
		synchronized (this) {
			if (mConnected) {
				return;
			}
			mConnected = true;
			CONNECTED.add(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (ConnectionCallbacks c : mCallbacks) {
					c.onConnected(null);
				}
			}
		});
	}

	/**
	 * The timeout is ignored and success comes back at once, before the onConnected callbacks
	 * posted by connect have run; the real call waits up to the timeout and can fail.
	 */
	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		connect();
		return new ConnectionResult(ConnectionResult.SUCCESS);
	}

	public synchronized void disconnect() {
		mConnected = false;
		CONNECTED.remove(this);
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** Stand-in only: the id of the node this client is. */
	public String getNodeId() {
		return mNodeId;
	}

	/** Stand-in only: the clients now connected, one node each. */
	public static List<GoogleApiClient> getConnectedClients() {
		return CONNECTED;
	}
}
