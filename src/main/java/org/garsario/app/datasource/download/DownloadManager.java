/*
 * Downloads markers on one background thread. submitJob records a request as pending and queues
 * it, the worker builds a DownloadResult and files it, and callers poll getNextResult, isDone and
 * hasOtherResults. Both lists are guarded by this object's monitor, while the download itself runs
 * without holding it. Memory sources are turned into markers directly; other sources fetch their
 * URL plus the request parameters and parse the GeoNames JSON.
 */
package org.garsario.app.datasource.download;

import android.util.Log;

import com.fenvelin.libs.places.GeoMarker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.garsario.app.datasource.DataMemorySource;
import org.garsario.app.datasource.DataSource;
import org.garsario.lib.markers.Marker;
import org.garsario.lib.markers.POIMarker;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the download requests one after the other on a background thread and keeps their results
 * until they are fetched. A request is pending from its submission until its result is kept.
 */
public class DownloadManager {

	public static final String TAG = DownloadManager.class.getName();
	private static final int TIMEOUT_MS = 20000;

	private final List<DownloadRequest> m_Pending = new ArrayList<DownloadRequest>();
	private final List<DownloadResult> m_Results = new ArrayList<DownloadResult>();
	/**
	 * One thread, so requests run in submission order and their results arrive in that order.
	 */
	private final ExecutorService m_Executor = Executors.newSingleThreadExecutor();

	public synchronized void submitJob(final DownloadRequest request) {
		m_Pending.add(request);
		m_Executor.execute(new Runnable() {
			public void run() {
				// Runs outside the lock, so polling is not blocked by the network.
				DownloadResult result = download(request);
				synchronized (DownloadManager.this) {
					/* A request purged meanwhile keeps no result */
					if (m_Pending.remove(request))
						m_Results.add(result);
				}
			}
		});
	}

	public synchronized DownloadResult getNextResult() {
		// Results come out oldest first; null when none is waiting.
		return m_Results.isEmpty() ? null : m_Results.remove(0);
	}

	public synchronized boolean isDone() {
		// True even while results still wait to be fetched; hasOtherResults tells those apart.
		return m_Pending.isEmpty();
	}

	public synchronized boolean hasOtherResults() {
		return !m_Results.isEmpty();
	}

	public synchronized void purgeLists() {
		// A job already running keeps going, but its result is dropped when it ends.
		m_Pending.clear();
		m_Results.clear();
	}

	private DownloadResult download(DownloadRequest request) {
		DownloadResult result = new DownloadResult();
		result.date = request.date;
		try {
			if (request.source instanceof DataMemorySource) {
				for (GeoMarker geo : ((DataMemorySource) request.source).getGeomarkers())
					result.getMarkers().add(Marker.importGeoMarker(geo));
			} else {
				// Markers parsed before a failure stay in the result alongside the error flag.
				parseWikipedia(fetch(request.source.getUrl() + request.params), result.getMarkers());
			}
		} catch (Exception e) {
			Log.w(TAG, "Download failed for " + request.source.getName(), e);
			result.error = true;
			result.errorMsg = e.toString();
		}
		return result;
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Twenty seconds for the connection and again for each read.
		con.setConnectTimeout(TIMEOUT_MS);
		con.setReadTimeout(TIMEOUT_MS);
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new Exception("HTTP " + con.getResponseCode());
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			// The body is decoded as UTF-8.
			return out.toString("UTF-8");
		} finally {
			con.disconnect();
		}
	}

	/**
	 * Reads a GeoNames answer: geonames[] with title, lat, lng, elevation, feature (the marker type)
	 * and wikipediaUrl (without its scheme); a status object means the service refused the request.
	 */
	private static void parseWikipedia(String json, List<Marker> markers) throws Exception {
		JSONObject root = new JSONObject(json);
		if (root.has("status"))
			throw new Exception(root.getJSONObject("status").optString("message"));
		JSONArray places = root.getJSONArray("geonames");
		for (int i = 0; i < places.length(); i++) {
			JSONObject o = places.getJSONObject(i);
			String url = o.optString("wikipediaUrl", "");
			// title, lat and lng are required, so a missing one throws and fails the whole
			// request. A missing elevation becomes -9999.
			POIMarker m = new POIMarker(o.getString("title"), o.getDouble("lat"), o.getDouble("lng"),
					o.optDouble("elevation", -9999), url.length() > 0 ? "https://" + url : "");
			m.setType(o.optString("feature", ""));
			markers.add(m);
		}
	}
}
