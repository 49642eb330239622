/*
 * Moves WearableObjects between paired Wear devices over the Google Play services Wearable API and
 * tracks whether each one was acknowledged. Commands travel as text messages of the form
 * tag;command;timestamp, while any other object is serialized into an asset of a data item. The
 * receiving side hands each object to the registered listeners and replies with an OK message that
 * echoes the timestamp, or with a bare KO. Each send is recorded in a map keyed by its send time.
 * An OK removes the entry and reports success, while a fixed-rate timer reports and removes
 * entries that were left unanswered.
 */
package com.fenvelin.communication;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.libs.util.GLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WearableObjectCommunicationManager implements
		DataApi.DataListener, MessageApi.MessageListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private static volatile WearableObjectCommunicationManager instance = null;
	private final GoogleApiClient mGoogleApiClient;
	/**
	 * Records that connect was requested, not that the client has finished connecting; connect and
	 * removeListenerAndDisconnect use it to avoid repeating their calls.
	 */
	private boolean isConnected;

	private static final String TAG_ASSET_NAME = "object";
	private static final String TAG_ASSET_PATH = "path_to_object";
	private static final String TAG_DATASIZE = "datasize";
	private static final String TAG_TIMESTAMP = "timestamp";
	private static final String SENDING_OK = "sending OK";
	private static final String SENDING_KO = "sending KO";

	private static final long CONNECTION_TIME_OUT_MS = 1000;

	private static final long SENDING_TIME_OUT_MS = 5000;

	/**
	 * Objects sent but not yet acknowledged, keyed by their send time in milliseconds, so a second
	 * send in the same millisecond replaces the first entry. Where both locks are held at once,
	 * this map's monitor is taken before the listeners' lock.
	 */
	private final HashMap<Long, WearableObject> mACKTimestamps;
	private Timer mTimeoutTimer;

	/**
	 * Registered listeners, without duplicates. Every notification loop iterates while holding
	 * this list's lock, so adding or removing a listener waits until that loop ends.
	 */
	private final ArrayList<WearableObjectReceiverListener> trackReceiverListeners;

	/**
	 * Hands the asset stream from the worker thread in loadByteArrayFromAsset back to the caller
	 * that is waiting for it.
	 */
	private InputStream assetInputStreamFromThread;

	/**
	 * Id of the first connected node found by retrieveDeviceNode. Every outgoing message and ACK
	 * is addressed to it, and it stays null until that lookup finds a node.
	 */
	private String nodeId;

	/**
	 * Builds the client with the Wearable API and this object as its connection callbacks. It
	 * starts the timeout timer at once, so expiry checks run even before connect is called.
	 */
	private WearableObjectCommunicationManager(Context context) {
		mACKTimestamps = new HashMap<Long, WearableObject>();
		Log.i("ANDY", "mGoogleApiClient before creation -- Receiver");
		mGoogleApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Wearable.API)
				.build();
		Log.i("ANDY", "mGoogleApiClient after creation -- Receiver");
		isConnected = false;
		trackReceiverListeners = new ArrayList<WearableObjectReceiverListener>();

		createTimeoutTimer();
	}

	/**
	 * Creates the instance on first use; contexts passed on later calls are ignored.
	 */
	public static WearableObjectCommunicationManager getInstance(Context context) {
		if (instance == null) {
			instance = new WearableObjectCommunicationManager(context);
		}
		return instance;
	}

	/**
	 * Runs checkTimeouts every SENDING_TIME_OUT_MS on the timer's own thread, starting one period
	 * after construction, so an unanswered send is reported between 5 and 10 seconds after it was
	 * recorded.
	 */
	private void createTimeoutTimer() {
		mTimeoutTimer = new Timer();
		mTimeoutTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				checkTimeouts();
			}
		}, SENDING_TIME_OUT_MS, SENDING_TIME_OUT_MS);
	}

	private void checkTimeouts() {
		synchronized (mACKTimestamps) {
			// An entry expires once it is at least 5 s old. For example, an entry sent at 1000 and
			// checked at 6000 gives currentShifted 1000, so 1000 <= 1000 fires onACKFailed and
			// removes it.
			long currentShifted = System.currentTimeMillis() - SENDING_TIME_OUT_MS;
			Iterator<Map.Entry<Long, WearableObject>> it = mACKTimestamps
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, WearableObject> entry = it.next();
				long timestamp = entry.getKey();
				if (timestamp <= currentShifted) {
					// timeout
					WearableObject wo = entry.getValue();
					synchronized (trackReceiverListeners) {
						for (WearableObjectReceiverListener listener : trackReceiverListeners) {
							listener.onACKFailed(wo);
						}
					}
					// Removing through the iterator lets entries be dropped while the map is being
					// walked, without a ConcurrentModificationException.
					it.remove();
				}
			}
		}
	}

	public void addWearableObjectReceiverListener(
			WearableObjectReceiverListener listener) {
		synchronized (trackReceiverListeners) {
			// Adding the same listener twice has no effect, so it is called only once per event.
			if (!trackReceiverListeners.contains(listener)) {
				trackReceiverListeners.add(listener);
			}
		}
	}

	public void removeWearableObjectReceiverListener(
			WearableObjectReceiverListener listener) {
		synchronized (trackReceiverListeners) {
			trackReceiverListeners.remove(listener);
		}
	}

	public void connect() {
		Log.i("ANDY", "mGoogleApiClient before connect -- Receiver");
		if (!isConnected) {
			mGoogleApiClient.connect();
			// The flag is set as soon as the connection is requested; onConnected arrives later
			// and registers the listeners.
			isConnected = true;
		}
		Log.i("ANDY", "mGoogleApiClient after connect -- Receiver");
	}

	public void removeListenerAndDisconnect() {
		Log.i("ANDY",
				"mGoogleApiClient before removeListener & removeListenerAndDisconnect -- Receiver");
		if (isConnected) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
			isConnected = false;
		}
		Log.i("ANDY",
				"mGoogleApiClient after removeListener & removeListenerAndDisconnect -- Receiver");
	}

	public void sendWearableObject(final WearableObject object)
			throws Exception {

		// if string command
		if (object.getClass() == Command.class) {
			// Only objects whose class is exactly Command take the message path; any subclass is
			// serialized like other objects.
			Command c = (Command) object;
			String value = c.toString();

			// check if it's not an ack
			if (value.startsWith(SENDING_OK)) {
				throw new IllegalArgumentException(
						"This String is used to detect ACKs. Please use another.");
			}
			if (value.startsWith(SENDING_KO)) {
				throw new IllegalArgumentException(
						"This String is used to detect ACKs. Please use another.");
			}
			// A ';' inside the command would shift the fields the receiver splits on and move the
			// timestamp out of the third slot.
			if (c.getCommand().contains(";")) {
				throw new IllegalArgumentException(
						"The ';' char is used for parsing commands.");
			}

			// The send time goes last. Tag 3 and command play sent at 1700 travel as
			// "3;play;1700", and the receiver's ACK "sending OK;1700" finds the entry stored below
			// under 1700.
			long timestamp = System.currentTimeMillis();
			value += ";" + timestamp;

			// The message text travels as the message path with no payload. The returned pending
			// result is not awaited, so the entry is recorded whether or not delivery succeeds.
			Wearable.MessageApi
					.sendMessage(mGoogleApiClient, nodeId, value, null);
			synchronized (mACKTimestamps) {
				mACKTimestamps.put(timestamp, object);
			}
		} else {
			// serialisable
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The send time is taken before connecting, so the wait for the client and the
					// node list counts toward the 5 s timeout.
					long timestamp = System.currentTimeMillis();
					try {
						// These blocking calls are why this path runs on its own new thread rather
						// than on the caller's.
						mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS,
								TimeUnit.MILLISECONDS);
						NodeApi.GetConnectedNodesResult result2 = Wearable.NodeApi
								.getConnectedNodes(mGoogleApiClient).await();
						List<Node> nodes = result2.getNodes();

						if (nodes.size() <= 0) {
							// no devices paired
							CommunicationErrorException e = new CommunicationErrorException(
									"No devices paired");
							synchronized (trackReceiverListeners) {
								for (WearableObjectReceiverListener listener : trackReceiverListeners) {
									listener.onError(object, e);
								}
							}
						}
						Log.i("ANDY",
								"mGoogleApiClient before serialize -- Sender");
						// Object Wearable
						final byte[] data = ByteArraySerializer
								.serialize(object);
						Log.i("ANDY",
								"mGoogleApiClient after serialize -- Sender");
						Log.i("ANDY", "Before send -- Sender");

						// The serialized bytes go into an asset, with their length and the send
						// time stored beside it under fixed keys that onDataChanged reads back.
						// Every send reuses the same path, so each one replaces the previous data
						// item.
						Asset asset = Asset.createFromBytes(data);
						PutDataMapRequest putDataMapRequest = PutDataMapRequest
								.create("/" + TAG_ASSET_PATH);
						putDataMapRequest.getDataMap().putAsset(TAG_ASSET_NAME,
								asset);
						putDataMapRequest.getDataMap().putInt(TAG_DATASIZE,
								data.length);
						putDataMapRequest.getDataMap().putLong(TAG_TIMESTAMP,
								timestamp);
						PutDataRequest putDataRequest = putDataMapRequest
								.asPutDataRequest();

						Wearable.DataApi.putDataItem(mGoogleApiClient,
								putDataRequest);

						Log.i("ANDY", "After send -- Sender");
						// The entry is recorded only after the put is issued, so an exception in
						// any earlier step leaves nothing waiting for an ACK.
						synchronized (mACKTimestamps) {
							mACKTimestamps.put(timestamp, object);
						}
					} catch (Exception e) {
						// Any failure drops the pending entry and reports the exception to every
						// listener through onError.
						synchronized (mACKTimestamps) {
							mACKTimestamps.remove(timestamp);
						}
						synchronized (trackReceiverListeners) {
							for (WearableObjectReceiverListener listener : trackReceiverListeners) {
								listener.onError(object, e);
							}
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Fetches the asset's stream on a worker thread, waits for it with join and then reads it
	 * fully. The caller blocks for a connect of up to 5 s plus the fetch.
	 */
	private byte[] loadByteArrayFromAsset(final Asset asset, final int size) {
		if (asset == null) {
			throw new IllegalArgumentException("Asset must be non-null");
		}

		// the asset stream is fetched on a worker thread and awaited here
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				ConnectionResult result = mGoogleApiClient.blockingConnect(5,
						TimeUnit.SECONDS);
				if (result.isSuccess()) {
					DataApi.GetFdForAssetResult assetInputStream = Wearable.DataApi
							.getFdForAsset(mGoogleApiClient, asset).await();
					InputStream assetInputStreamFromthread = assetInputStream
							.getInputStream();
					// The stream is passed back through a field because a local variable cannot be
					// assigned from inside the Runnable.
					assetInputStreamFromThread = assetInputStreamFromthread;

				}
			}
		});
		t.start();
		GLog.i("WearableObjectCommunicationManager", "waiting for thread");
		try {
			// join makes the worker's write to the field visible here once that thread has
			// finished.
			t.join();
		} catch (InterruptedException e) {
			GLog.i("WearableObjectCommunicationManager",
					"interrupted");
			e.printStackTrace();
		}
		GLog.i("WearableObjectCommunicationManager", "thread finished");

		InputStream assetInputStream = assetInputStreamFromThread;
		if (assetInputStream == null) {
			Log.w("tag", "Requested an unknown Asset.");
			return null;
		} else {

			try {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				int nRead;
				// size only sets the chunk length of each read, and the loop reads until end of
				// stream. With size 1000 and a 2500-byte stream, the reads return 1000, 1000, 500
				// and then -1.
				byte[] data = new byte[size];

				while ((nRead = assetInputStream.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}

				buffer.flush();

				byte[] byteArray = buffer.toByteArray();

				return byteArray;

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					// Once a stream has been obtained, it is closed on every path, including after
					// a read error that returns null.
					assetInputStream.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the connected nodes on a new thread and keeps the first one's id; when there are no
	 * nodes, nodeId keeps its previous value.
	 */
	private void retrieveDeviceNode() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS,
						TimeUnit.MILLISECONDS);
				NodeApi.GetConnectedNodesResult result = Wearable.NodeApi
						.getConnectedNodes(mGoogleApiClient).await();
				List<Node> nodes = result.getNodes();
				if (nodes.size() > 0) {
					nodeId = nodes.get(0).getId();
				}
			}
		}).start();
	}

	/**
	 * Both listeners are registered before the node lookup starts, so incoming items and messages
	 * can arrive while nodeId is still unset.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("ANDY", "mGoogleApiClient before addListener -- Receiver");
		Wearable.DataApi.addListener(mGoogleApiClient, this);
		Wearable.MessageApi.addListener(mGoogleApiClient, this);
		retrieveDeviceNode();
		Log.i("ANDY", "mGoogleApiClient after addListener -- Receiver");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("ANDY", "onConnectionSuspended -- Receiver: " + cause);
		Wearable.DataApi.removeListener(mGoogleApiClient, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("ANDY", "onConnectionFailed -- Receiver: " + result);
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		Log.i("ANDY", "onDataChanged before boucle event -- Wearable");
		for (DataEvent event : dataEvents) {
			// Deleted items are ignored; only changed items on the fixed object path are decoded.
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				final DataItem item = event.getDataItem();
				if (item.getUri().getPath().compareTo("/" + TAG_ASSET_PATH) == 0) {
					// get the received data
					Log.i("ANDY",
							"onDataChanged before get Asset -- Wearable");
					final DataMapItem dataMapItem = DataMapItem
							.fromDataItem(event.getDataItem());
					final Asset asset = dataMapItem.getDataMap().getAsset(
							TAG_ASSET_NAME);
					final long timestamp = dataMapItem.getDataMap().getLong(
							TAG_TIMESTAMP);
					final int size = dataMapItem.getDataMap().getInt(
							TAG_DATASIZE);
					Log.d("toto", size + "");

					// transform to object
					byte[] array = loadByteArrayFromAsset(asset, size);

					try {
						Log.d("ANDY", "avant de deserialiser");

						// A failure to load or deserialize lands in the catch below, which sends
						// no ACK at all. The sender's entry then expires, and its listeners get
						// onACKFailed.
						WearableObject o = (WearableObject) ByteArraySerializer
								.deserialize(array);

						Log.d("ANDY", "apres avoir deserialiser");
						Log.i("ANDY",
								"onDataChanged after get Asset -- Wearable");

						// Listeners are asked in registration order, and the loop stops at the
						// first one that returns false. The sender then gets "sending OK" with the
						// echoed timestamp, or a bare "sending KO" with no timestamp, which it
						// cannot match and which surfaces only through the timeout.
						boolean ackOk = true;
						synchronized (trackReceiverListeners) {
							for (WearableObjectReceiverListener listener : trackReceiverListeners) {
								if (!listener.onWearableObjectReceived(o)) {
									// not OK
									ackOk = false;
									break;
								}
							}
						}

						// SEND ACK
						if (ackOk) {
							// OK
							Wearable.MessageApi.sendMessage(mGoogleApiClient,
									nodeId,
									SENDING_OK + ";" + timestamp, null);
						} else {
							// Not OK
							Wearable.MessageApi.sendMessage(mGoogleApiClient,
									nodeId, SENDING_KO, null);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (event.getType() == DataEvent.TYPE_DELETED) {

			}
		}
	}

	// msg delivery assertion

	@Override
	public synchronized void onMessageReceived(MessageEvent messageEvent) {
		// RECEIVE CALLBACK
		String message = messageEvent.getPath();

		// Runs under this object's monitor, so messages are handled one at a time. The message
		// text is in the path and is either an ACK or a command in tag;command;timestamp form.
		if (message.startsWith(SENDING_OK)) {
			// OK
			// purge from mACKTimestamps
			String timestampString = message.split(";")[1];
			// The second field is the echoed send time; for example, "sending OK;1700" yields
			// 1700, the key under which the object was stored.
			long timestamp = Long.parseLong(timestampString);

			WearableObject wo;
			synchronized (mACKTimestamps) {
				wo = mACKTimestamps.get(timestamp);
				mACKTimestamps.remove(timestamp);
			}

			// A late ACK whose entry the timer already removed finds nothing, so no listener hears
			// about it.
			if (wo != null) {
				synchronized (trackReceiverListeners) {
					for (WearableObjectReceiverListener listener : trackReceiverListeners) {
						listener.onACKReceived(wo);
					}
				}
			}
		} else if (message.startsWith(SENDING_KO)) {
			// KO
		} else {
			// For example, "3;play;1700" gives tag 3, command play and timestamp 1700. A message
			// with fewer than three fields, or with a non-numeric tag or timestamp, throws out of
			// this callback.
			String[] info = message.split(";");
			long timestamp = Long.parseLong(info[2]);
			int tag = Integer.parseInt(info[0]);
			String m = info[1];

			Command c = new Command(m);
			c.setTag(tag);
			boolean ackOk = true;
			synchronized (trackReceiverListeners) {
				for (WearableObjectReceiverListener listener : trackReceiverListeners) {
					if (!listener.onWearableObjectReceived(c)) {
						ackOk = false;
						break;
					}
				}
			}

			// The OK echoes the sender's timestamp so that the sender can find its pending entry;
			// the KO again carries none.
			if (ackOk) {
				Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId,
						SENDING_OK + ";" + timestamp, null);
			} else {

				// Not OK
				Wearable.MessageApi.sendMessage(mGoogleApiClient, nodeId,
						SENDING_KO, null);
			}
		}
	}

	/**
	 * Reported through onError when no connected node is found while sending a serialized object.
	 */
	public static class CommunicationErrorException extends Exception {

		public CommunicationErrorException(String message) {
			super(message);
		}
	}

}
