/*
 * Shows the camera preview with places drawn over it, turned by the accelerometer and
 * magnetometer. onCreate wires the views, points the Wikipedia source at the stored address and
 * keeps one DataManager in a static field that OverlayManager also reads. onResume and onPause
 * start and stop the sensor and location listeners. The first location fix starts a download whose
 * progress comes back through a handler to onProcess, while later fixes only move the markers.
 * Each sensor reading gives OverlayManager a new world-to-camera transform and bearing, and the
 * camera lives from surfaceCreated to surfaceDestroyed.
 */
package org.garsario.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.StorageOptions;
import com.sity.R;

import java.io.File;

import org.garsario.app.datasource.DataManager;
import org.garsario.app.datasource.DataSource;
import org.garsario.app.datasource.download.DownloadManager;
import org.garsario.app.filter.FilterListActivity;
import org.garsario.app.markers.MarkerListActivity;
import org.garsario.lib.OverlayManager;

/**
 * Augmented-reality view: the camera preview with the Wikipedia places around the first location
 * fix drawn over it, turned with the orientation sensors; buttons open the marker list and the
 * category filters. The GeoNames address comes from the "ar_wikipedia_url" preference, else from
 * the resource of that name.
 */
public class MIXARESampleActivity extends Activity implements LocationListener, SensorEventListener, SurfaceHolder.Callback {

	public static final String TAG = MIXARESampleActivity.class.getName();
	/** Search radius, in km */
	private static final float RANGE = 20f;
	/**
	 * Request code that tells onActivityResult the filter list has closed.
	 */
	private static final int REQUEST_FILTERS = 1;

	/**
	 * Replaced in every onCreate by the view of the current layout, and invalidated here after
	 * each download and each later fix.
	 */
	public static OverlayManager m_OverlayManager;
	/**
	 * Created once and kept across activity instances; only its handler is replaced on each
	 * onCreate, so messages reach the current activity.
	 */
	private static DataManager s_DataManager;
	private static Context s_Context;

	private LocationManager m_LocationManager;
	private SensorManager m_SensorManager;
	/**
	 * Null until the first fix; onLocationChanged uses that to start the single download, and
	 * onActivityResult uses it to skip recomputing before any fix.
	 */
	private Location m_Location;
	/**
	 * Last accelerometer and magnetometer readings; both must be present before a rotation matrix
	 * is computed.
	 */
	private float[] m_Gravity;
	private float[] m_Geomagnetic;
	private Camera m_Camera;
	private TextView m_Status;

	public static DataManager getDataManager() {
		return s_DataManager;
	}

	public static Context getCurrentContext() {
		return s_Context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		s_Context = this;
		setContentView(R.layout.ar_view);
		m_OverlayManager = (OverlayManager) findViewById(R.id.ar_overlay);
		m_Status = (TextView) findViewById(R.id.ar_status);
		((SurfaceView) findViewById(R.id.ar_preview)).getHolder().addCallback(this);
		findViewById(R.id.ar_list).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MIXARESampleActivity.this, MarkerListActivity.class));
			}
		});
		findViewById(R.id.ar_filters).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MIXARESampleActivity.this, FilterListActivity.class), REQUEST_FILTERS);
			}
		});

		// Set before any download starts, so requests use the stored address; the resource string
		// is used when the preference is unset.
		DataSource.WIKIPEDIA_DATASOURCE.setUrl(getSharedPreferences(S.PREFS_NAME, MODE_PRIVATE)
				.getString("ar_wikipedia_url", getString(R.string.ar_wikipedia_url)));
		if (s_DataManager == null)
			s_DataManager = new DataManager(new DownloadManager());
		/* The data manager calls the handler from its download thread */
		s_DataManager.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Only the int is carried into the Runnable.
				final int what = msg.what;
				runOnUiThread(new Runnable() {
					public void run() {
						onProcess(what);
					}
				});
			}
		});
		m_LocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		m_SensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Runs on the UI thread; codes other than completed and error are ignored.
	 */
	private void onProcess(int what) {
		if (what == DataManager.PROCESS_COMPLETED) {
			m_Status.setText(s_DataManager.getMarkerCount() + " " + getString(R.string.ar_poifound));
			m_OverlayManager.invalidate();
		} else if (what == DataManager.PROCESS_ERROR) {
			Toast.makeText(this, R.string.alert_no_internet_connection, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Missing sensors are skipped; without both kinds onSensorChanged never builds a matrix,
		// and the overlay keeps its identity transform.
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
			Sensor sensor = m_SensorManager.getDefaultSensor(type);
			if (sensor != null)
				m_SensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			try {
				// Updates come at most every 2000 ms and after 3 m of movement. A missing provider
				// or permission throws a RuntimeException, which is logged so the other provider
				// is still tried.
				m_LocationManager.requestLocationUpdates(provider, 2000, 3, this);
				// A cached fix seeds the first download at once. GPS is tried first, so a network
				// fix is used only when GPS had none.
				Location last = m_LocationManager.getLastKnownLocation(provider);
				if (last != null && m_Location == null)
					onLocationChanged(last);
			} catch (RuntimeException e) {
				Log.w(TAG, "No location from " + provider, e);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Listeners are registered again in onResume; m_Location is kept, so resuming does not
		// download again.
		m_SensorManager.unregisterListener(this);
		m_LocationManager.removeUpdates(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* The filters are switched in memory: store them, as the markers are recomputed from the stored ones */
		if (requestCode == REQUEST_FILTERS && m_Location != null) {
			// Makes sure the storage directory exists before the filters are saved.
			new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName()).mkdirs();
			s_DataManager.saveFilters();
			s_DataManager.downloadAndComputeMarkers(m_Location, RANGE, false);
		}
	}

	/**
	 * The first fix downloads the places around it; later ones move the markers.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Decided before m_Location is overwritten.
		boolean first = m_Location == null;
		m_Location = location;
		if (first) {
			s_DataManager.downloadAndComputeMarkers(location, RANGE, true);
		} else {
			s_DataManager.onLocationChanged(location);
			m_OverlayManager.invalidate();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/**
	 * Turns the device rotation into the camera transform. The screen is portrait and the camera
	 * looks along the device's -z axis, which matches the camera space of CameraRender, so the
	 * transform is R^T times the change from (east, up, south) to the sensor world (east, north, up).
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Values are cloned because the framework may reuse the event object.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			m_Gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			m_Geomagnetic = event.values.clone();
		float[] r = new float[9];
		// getRotationMatrix returns false when it cannot build a matrix, as in free fall; the last
		// transform then stays.
		if (m_Gravity == null || m_Geomagnetic == null || !SensorManager.getRotationMatrix(r, null, m_Gravity, m_Geomagnetic))
			return;
		// Element (i,j) is row i of R^T applied to new axis j: camera x gets r0, r6 and -r3
		// because east stays east, up is the sensor's third axis and south is minus its second.
		float[] transform = {r[0], r[6], -r[3], r[1], r[7], -r[4], r[2], r[8], -r[5]};
		// The camera direction in the sensor world is R times (0,0,-1), that is (-r2, -r5, -r8),
		// and atan2 of east over north gives the compass bearing. Facing east, r2 is -1 and r5 is
		// 0, which gives 90.
		float bearing = (float) Math.toDegrees(Math.atan2(-r[2], -r[5]));
		// Negative bearings are moved into the 0 to 360 range.
		m_OverlayManager.setOrientation(transform, bearing < 0 ? bearing + 360 : bearing);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns null without a back-facing camera; the exception that follows
			// lands in the catch like any other failure.
			m_Camera = Camera.open();
			// Turns the preview a quarter turn for the portrait screen.
			m_Camera.setDisplayOrientation(90);
			m_Camera.setPreviewDisplay(holder);
			m_Camera.startPreview();
		} catch (Exception e) {
			Log.w(TAG, "No camera preview", e);
			// Releases a camera that opened but failed later, so it is not left held.
			surfaceDestroyed(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (m_Camera != null) {
			m_Camera.stopPreview();
			m_Camera.release();
			// Cleared so a second call, such as after a failed surfaceCreated, does nothing.
			m_Camera = null;
		}
	}
}
