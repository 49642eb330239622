/*
 * Sends a GPX track from the phone to a connected wearable through the Google Play services
 * Wearable Data Layer, and reports the result to the user as on-screen messages. One shared
 * instance owns one GoogleApiClient. Once that client connects, the instance registers itself as a
 * message listener so the watch's reply reaches onMessageReceived. A send call stores the activity
 * and message texts, shows a wait toast and arms a 2-second timeout timer. On a background thread
 * it then connects, checks for connected nodes and puts the serialized track as a data item asset.
 * Whichever of the timeout, the failure branches or the watch reply runs first on the UI thread
 * shows the single final message, guarded by messageAlreadyShowed.
 */
package com.fenvelin.tracktransfer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.serializer.ByteArraySerializer;
import com.fenvelin.parser.GPXObject;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.sity.R;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own connection, failure and message callback, so the client built in the constructor
 * reports straight back to this object.
 */
public class TrackTransferSenderManager implements MessageApi.MessageListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Constants
    private static final String TAG = "WEARSENDER";
	/**
	 * The data item is put at "/" plus this value, so the receiving side sees the path
	 * "/path_to_track".
	 */
	private static final String ASSET_PATH = "path_to_track";
	private static final String ASSET_NAME = "track";
	private static final String DATASIZE = "datasize";
    private static final String TIMESTAMP = "timestamp";
	/**
	 * Upper bound for blockingConnect in the send thread; it is longer than the 2000 ms timeout
	 * timer, so a slow connection can end with the timeout message shown first.
	 */
	private static final long CONNECTION_TIME_OUT_MS = 5000;
    /**
     * Reply path that means the watch accepted the track; onMessageReceived treats any other path
     * as an internal error.
     */
    private static final String SENDING_OK = "sending OK";
    /**
     * Created lazily by getInstance and then reused by every caller.
     */
    private static volatile TrackTransferSenderManager instance = null;

    // Variables
	private GoogleApiClient mGoogleApiClient;
    /**
     * Set by each send call; every outcome message, including later watch replies, is posted to
     * this activity's UI thread.
     */
    private Activity messagesManagerActivity;
    private String successMessage;
    private String errorMessageInternalError;
    /**
     * Reset to false at the start of every send; the first outcome to run sets it, so only one
     * final message is shown per send.
     */
    private Boolean messageAlreadyShowed = false;
    /**
     * Timeout timer for the current send; null once it has fired or been cancelled by another
     * outcome.
     */
    private Timer mTimeoutResponse = null;

    // Singleton BEGIN
    private TrackTransferSenderManager(Context context) {
        Log.i(TAG, "mGoogleApiClient before creation -- Sender");
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        Log.i(TAG, "mGoogleApiClient after creation -- Sender");
    }
	
	/**
	 * Builds the instance on the first call only; later calls ignore their context and return the
	 * same object, so the client stays built from the first context given.
	 */
	public static TrackTransferSenderManager getInstance(Context context) {
		if (TrackTransferSenderManager.instance == null) {
			TrackTransferSenderManager.instance = new TrackTransferSenderManager(context);
			return TrackTransferSenderManager.instance;
		} else {
			return TrackTransferSenderManager.instance;
		}
	}
    // Singleton END



    @Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected: " + connectionHint);
		// The listener is added only after connection and removed again on suspension, so replies
		// arrive only while the client is connected.
		Wearable.MessageApi.addListener(mGoogleApiClient, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended: " + cause);
		Wearable.MessageApi.removeListener(mGoogleApiClient, this);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "onConnectionFailed: " + result);
	}
	

	/**
	 * Calls connect only when not already connected; GoogleApiClient.connect is asynchronous, so
	 * onConnected fires later.
	 */
	public void connect() {
        Log.i(TAG, "mGoogleApiClient before connect -- Sender");
		if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
        Log.i(TAG, "mGoogleApiClient after connect -- Sender");
	}
	
	public void disconnect() {
        Log.i(TAG, "mGoogleApiClient before disconnect -- Sender");
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
        Log.i(TAG, "mGoogleApiClient after disconnect -- Sender");
	}

	/**
	 * Serializes the track and puts it into the Data Layer. Returns true only when the client was
	 * connected and no step threw. The PendingResult from putDataItem is not awaited, so true
	 * means the request was issued, not that the watch received it.
	 */
	private boolean sendTrackToWearable(GPXObject track) {
		boolean sending = false;
		try	{
			if (mGoogleApiClient.isConnected()) {
                Log.i(TAG, "mGoogleApiClient before serialize -- Sender");
				byte[] data = ByteArraySerializer.serialize(track);
                Log.i(TAG, "mGoogleApiClient after serialize -- Sender");
                Log.i(TAG, "Before send -- Sender");
				Asset asset = Asset.createFromBytes(data);
				// Under the path "/path_to_track", key "track" holds the serialized bytes and key
				// "datasize" holds their length.
				PutDataMapRequest dataMap = PutDataMapRequest.create("/" + ASSET_PATH);
				dataMap.getDataMap().putAsset(ASSET_NAME, asset);
		        dataMap.getDataMap().putInt(DATASIZE, data.length);
                // The current time makes each request differ from the last, even for the same
                // track, so the Data Layer registers a change on every send.
                dataMap.getDataMap().putLong(TIMESTAMP, System.currentTimeMillis());
		        PutDataRequest request = dataMap.asPutDataRequest();
		        Wearable.DataApi.putDataItem(mGoogleApiClient, request);
                Log.i(TAG, "After send -- Sender");
		        sending = true;
		    }
		} catch (Exception ex) {
            ex.printStackTrace();
            Log.i(TAG, "Exception -- Sender : " + ex.getStackTrace().toString());
		}
		return sending;
	}

    /**
     * Starts one send and reports its outcome through the stored activity and texts. The success
     * text is shown only when the watch replies on the SENDING_OK path, not when the data item is
     * put.
     */
    public void sendTrackToWearableIfWearableConnected(final GPXObject track, final String errorMessageDeviceNotFound, final String errorMessageInternalError, String successMessage, Activity activity) {
        this.messagesManagerActivity = activity;
        this.successMessage = successMessage;
        this.errorMessageInternalError = errorMessageInternalError;
        // Clears the one-message guard left set by the previous send.
        messageAlreadyShowed = false;
        MessagesManager.showToastMessage(activity, R.string.please_wait, false);

        // Shows the timeout message if nothing else has reported within 2000 ms. Example: if
        // blockingConnect takes 3000 ms, the timer fires first, and the later not-found or error
        // runnable only finds the timer already cleared and the flag already set.
        mTimeoutResponse = new Timer();
        mTimeoutResponse.schedule(new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so its UI work is posted to the
                // activity's UI thread, where every other outcome runnable also runs, keeping the
                // flag checks in sequence.
                messagesManagerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (messageAlreadyShowed) {
                            return;
                        }
                        MessagesManager.hideLastToastMessage();
                        MessagesManager.showSimpleMessage(messagesManagerActivity, R.string.error_sending_to_watch_timeout);
                        messageAlreadyShowed = true;
                        if (mTimeoutResponse != null) {
                            mTimeoutResponse.cancel();
                            mTimeoutResponse = null;
                        }
                    }
                });

            }
        }, 2000);

        // You need to do the API work in a background thread -- this is a simple way to do it.
        // The blockingConnect() call ensures that if there is a Wearable device connected, it will be there by the time you call getConnectedNodes().
        // If you have your own thread set up for doing work in the background,
        // you can use that thread instead to call blockingConnect() and getConnectedNodes() (but not on the main GUI thread).
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The connection result is not inspected here; the node query and
                // sendTrackToWearable decide which outcome follows.
                mGoogleApiClient.blockingConnect(CONNECTION_TIME_OUT_MS, TimeUnit.MILLISECONDS);
                NodeApi.GetConnectedNodesResult result = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
                List<Node> nodes = result.getNodes();
                // Any connected node is enough, because the data item is not addressed to a
                // particular node.
                if (nodes.size() > 0) {
                    // On success nothing is shown here; the wait toast stays until the watch
                    // replies or the timer fires.
                    if (!sendTrackToWearable(track)) {
                        messagesManagerActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Cancels the timeout first so it cannot show a second message
                                // after this one.
                                if (mTimeoutResponse != null) {
                                    mTimeoutResponse.cancel();
                                    mTimeoutResponse = null;
                                }
                                if (!messageAlreadyShowed) {
                                    MessagesManager.hideLastToastMessage();
                                    MessagesManager.showSimpleMessage(TrackTransferSenderManager.this.messagesManagerActivity, errorMessageInternalError);
                                    messageAlreadyShowed = true;
                                }
                            }
                        });
                    }
                } else {
                    // the phone is not connected to a Wearable device
                    messagesManagerActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (mTimeoutResponse != null) {
                                mTimeoutResponse.cancel();
                                mTimeoutResponse = null;
                            }
                            if (!messageAlreadyShowed) {
                                MessagesManager.hideLastToastMessage();
                                MessagesManager.showSimpleMessage(TrackTransferSenderManager.this.messagesManagerActivity, errorMessageDeviceNotFound);
                                messageAlreadyShowed = true;
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Handles the watch's reply using the activity and texts stored by the most recent send call.
     */
    @Override
    public synchronized void onMessageReceived(final MessageEvent messageEvent) {
        messagesManagerActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hides the wait toast even when a message was already shown for this send.
                MessagesManager.hideLastToastMessage();
                if (mTimeoutResponse != null)  {
                    mTimeoutResponse.cancel();
                    mTimeoutResponse = null;
                }
                if (!messageAlreadyShowed) {
                    // Compares the reply's path, not its payload, with SENDING_OK.
                    if (messageEvent.getPath().equals(SENDING_OK)) {
                        MessagesManager.showSimpleMessage(messagesManagerActivity, successMessage);
                    } else {
                        MessagesManager.showSimpleMessage(messagesManagerActivity, errorMessageInternalError);
                    }
                    messageAlreadyShowed = true;
                }
            }
        });
    }
}
