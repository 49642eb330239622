/*
 * Keeps the augmented-reality marker list. It queues one download request per enabled data source,
 * collects the results on a polling background thread, and turns them into distance-sorted,
 * range-trimmed, filtered and grouped markers. downloadAndComputeMarkers starts a round by setting
 * m_LastRequest and m_State. The thread started by the constructor merges the results and calls
 * onDownloadFinished or onDownloadError. Progress goes as PROCESS_* messages to the Handler from
 * setHandler, which must be set before a round starts. m_AllMarkers keeps the untrimmed result, so
 * mustDownload false can recompute without downloading, and filter states are read from and saved
 * to a properties file.
 */
package org.garsario.app.datasource;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.places.GeoMarker;
import com.fenvelin.libs.util.GeoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.garsario.app.MIXARESampleActivity;
import org.garsario.app.datasource.download.DownloadManager;
import org.garsario.app.datasource.download.DownloadRequest;
import org.garsario.app.datasource.download.DownloadResult;
import org.garsario.lib.MixState;
import org.garsario.lib.markers.FilterMarker;
import org.garsario.lib.markers.GroupMarker;
import org.garsario.lib.markers.Marker;
import org.garsario.lib.markers.MarkerDistanceComparator;
import org.garsario.lib.markers.MarkerPriorityComparator;
import org.garsario.lib.markers.NavigationMarker;
import org.garsario.lib.markers.POIMarker;
import org.garsario.lib.render.Vector3D;

/**
 * Manages downloading, storing and formating of Marker Objects
 */
public class DataManager {

	/**
	 * Values of Message.what sent to the handler; only PROCESS_COMPLETED carries a payload, the
	 * marker list in obj.
	 */
	public static final int PROCESS_STARTED = 0;
	public static final int PROCESS_COMPLETED = 1;
	public static final int PROCESS_ERROR = 2;
	public static final String TAG = DataManager.class.getName();
	/**
	 * The working list. Several methods replace it rather than clear it, so a reference taken
	 * earlier from getMarkerList keeps pointing at the old list.
	 */
	private List<Marker> m_Markers = new ArrayList<Marker>();
	/**
	 * A copy taken at the start of onDownloadFinished, before range trimming, filtering and
	 * grouping.
	 */
	private List<Marker> m_AllMarkers = new ArrayList<Marker>();
	private List<FilterMarker> m_Filters = new ArrayList<FilterMarker>();
	private Location m_LastLocation;
	private float m_LastRange;
	private List<DataSource> m_DataSources = new ArrayList<DataSource>();
	/**
	 * The constructor sets this and m_DownloadManager to the same instance; this one is used for
	 * the work and as the poller's lock.
	 */
	private DownloadManager m_Dl;
	private DownloadManager m_DownloadManager;
	private Thread m_Thread;
	/**
	 * Set to PROCESSING when a job is submitted. The poller finishes a round only in that state
	 * and then sets DONE, so each round completes once.
	 */
	private int m_State;
	/**
	 * One timestamp shared by every request of the latest round; results dated earlier are treated
	 * as stale.
	 */
	private Date m_LastRequest = null;
	private Handler m_Handler;

	/**
	 * Creates a new DataManager
	 */
	public DataManager() {

	}


	/**
	 * Creates a new Data-Manager and starts watching the download manager for results
	 * @param dl - Downloadmanager
	 */
	public DataManager(DownloadManager dl) {
		m_Dl = dl;		
		m_DataSources.add(DataSource.WIKIPEDIA_DATASOURCE);
		this.m_DownloadManager = dl;
		// The poller loop never exits, so every instance built through this constructor keeps its
		// own thread running.
		checkDownloader();
	}

	/**
	 * @return Currently used DownloadManager
	 */
	public DownloadManager getDownloadManager() {
		return m_DownloadManager;
	}

	/**
	 * @return the currently active Data Sources
	 */
	public List<DataSource> getDataSources() {
		return m_DataSources;
	}

	/**
	 * Given a Marker, if it is not already in list, add it.
	 * @param marker - POI (Marker) to add to m_Markers
	 * @see Marker
	 */
	@Deprecated
	public synchronized void addMarker(Marker marker) {
		Log.v(MIXARESampleActivity.TAG, "Marker before: " + m_Markers.size());
		// The duplicate check relies on Marker's equals.
		if (!m_Markers.contains(marker))
			m_Markers.add(marker);
	}

	/**
	 * Adds ALL markers of given list to the list of all markers (if they are not already there)
	 * @param markers - List of Objects to be added to the internal list
	 */
	@Deprecated
	public synchronized void addMarkers(List<Marker> markers) {
		Log.v(MIXARESampleActivity.TAG, "Marker before: " + m_AllMarkers.size());
		for (Marker ma : markers) {
			if (!m_AllMarkers.contains(ma))
				m_AllMarkers.add(ma);
		}
	}

	/**
	 * Sorts internal m_Markers list by its natural order
	 */
	public synchronized void sortMarkerList() {
		// Natural order is whatever Marker's compareTo defines.
		Collections.sort(m_Markers);
	}

	/**
	 * @param handler - Handler which gets called with processloading / completet messages and POI-Lists
	 */
	public void setHandler(Handler handler) {
		m_Handler = handler;

	}

	/**
	 * @return Range of last search request
	 */
	public float getLastRange(){
		return m_LastRange;
	}

	/**
	 * Calulates distance between location and all m_Markers entries and updates m_Markers
	 * @param location
	 */
	public synchronized void updateDistances(Location location) {
		Log.v("DataManager", "Location Lat:" + location.getLatitude() + "/ Lon:" + location.getLongitude());
		for (Marker ma : m_Markers) {
			Log.v("DataManager", "Marker Lat:" + ma.getLatitude() + "/ Lon:" + ma.getLongitude());
			// onDownloadFinished divides this value by 1000 before comparing it with the search
			// radius.
			float distance = GeoUtils.distanceBetween(ma.getLatitude(), ma.getLongitude(), location.getLatitude(), location.getLongitude());
			ma.setDistance(distance);
		}

	}

	/**
	 * Sets the first 100 non-group entries in m_Markers to be active
	 */
	public synchronized void updateActivationStatus() {
		new Hashtable<String, Boolean>();

		// counter includes the current marker, so the 100th non-group marker is still active and
		// the 101st is not. A group marker takes the state of the count at its position, e.g. one
		// following 100 plain markers stays active and one following 101 does not.
		int counter = 0;
		for (Marker ma : m_Markers) {
			counter += (ma.getClass() == GroupMarker.class) ? 0 : 1;

			ma.setActive(counter <= 100 ? true : false);
		}
	}

	/**
	 * Updates m_Markers with new location
	 * @param location
	 * @see Marker.update();
	 */
	public void onLocationChanged(Location location) {
		// Distances are set first so the sort and each marker's update see the new values.
		updateDistances(location);
		sortMarkerList();
		for (Marker ma : m_Markers) {
			ma.update(location);
		}
	}

	/**
	 * @return List of all loaded Objects
	 */
	public synchronized List getMarkerList() {
		return m_Markers;
	}

	/**
	 * @return Array of loaded Objects
	 */
	public synchronized Marker[] getMarkers() {
		// Snapshot array; later changes to the list are not reflected in it.
		return m_Markers.toArray(new Marker[m_Markers.size()]);
	}


	/**
	 * Replaces internal Datalist with given list
	 * @param markerList
	 */
	public synchronized void setMarkerList(List markerList) {
		this.m_Markers = markerList;
	}

	/**
	 * @return Number of loaded Objects
	 */
	public int getMarkerCount() {
		// Counts only markers whose exact class is POIMarker, so navigation markers, group markers
		// and subclasses are left out and the result can be smaller than the list size.
		int size = 0;

		for (Marker m : this.m_Markers) {
			if (m.getClass() == POIMarker.class)
				size++;
		}

		return size;
	}

	/**
	 * @param index 
	 * @return Marker on index m in loaded markers
	 */
	public Marker getMarker(int index) {
		return m_Markers.get(index);
	}


	public static Marker importMarker(GeoMarker geo) {
		Marker m;
		// Type "Navigation" yields a NavigationMarker and any other type a POIMarker; both get
		// altitude 0 and an empty string, and keep the source type.
		if (geo.getType().equals("Navigation")) {
			m = new NavigationMarker(geo.getName(), geo.getLatitude(),
					geo.getLongitude(), 0D, "");
			m.setType(geo.getType());
		} else {
			m = new POIMarker(geo.getName(), geo.getLatitude(),
					geo.getLongitude(), 0D, "");
			m.setType(geo.getType());
		}
		return m;
	}

	/**
	 * Starts a download-request for given location and time if active data-sources are available, or recomputes the already loaded markers
	 * @param gps - current location
	 * @param radius - searchradius for this request
	 * @param mustDownload - whether new data must be downloaded or all loaded markers reused
	 * @throws IllegalArgumentException
	 */
	public void downloadAndComputeMarkers(Location gps, float radius, boolean mustDownload) throws IllegalArgumentException {
		Log.w(TAG,"Calling new Download for GPS:"+gps.getLatitude()+";"+gps.getLongitude()+"...");
		
		if(gps!=null){
			m_Dl.purgeLists();
	
			m_LastLocation = gps;
			// Sent before either branch, so the handler sees STARTED before COMPLETED or ERROR,
			// including on the synchronous reuse path.
			fireOnProcessStarted();  
			m_LastRange = radius;
			if (mustDownload == false) {
				// m_Markers becomes the very list object held in m_AllMarkers. onDownloadFinished
				// then gives m_AllMarkers a fresh copy before trimming that object, so the next
				// reuse again starts from the untrimmed set.
				m_Markers = m_AllMarkers;
				onDownloadFinished();
			}
			else {
				// A single Date for all requests of this round lets the poller tell current
				// results from ones left over from an earlier round.
				m_LastRequest = new Date();
				List<DataSource> allDataSources = m_DataSources;
		
				for (DataSource ds : allDataSources) {
					/*Skip inactive Datasources*/
					if (ds.getEnabled() == false)
						continue;
					/*Add new download-request to queue*/
					DownloadRequest request = new DownloadRequest();
					request.params = ds.createRequestParams(gps.getLatitude(), gps.getLongitude(), gps.getAltitude(), radius, Locale.getDefault().getLanguage(), "fenvelin");
					request.source = ds;
					request.date = m_LastRequest;
					m_Dl.submitJob(request);
					// PROCESSING is set only when at least one enabled source was submitted; with
					// none enabled, no round finishes and no COMPLETED message follows.
					m_State = MixState.PROCESSING;
				}
		
			}
		}
		else{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Starts a thread that polls the download manager for results and adds the loaded data to m_Markers.
	 * @see org.garsario.app.datasource.download.DownloadJob
	 */
	public void checkDownloader() {
		Runnable ru = new Runnable() {
			Date curTime = null;
			// Runs one drain-and-check pass roughly every 200 ms.
			public void run() {
				DownloadResult dRes;
				Exception error = null;
				// Results from several passes accumulate here until the round is finished.
				List<Marker> tempMarkers = new ArrayList<Marker>();
				while (true) {

					synchronized (m_Dl) {
						while ((dRes = m_Dl.getNextResult()) != null) {
							// Failed results are recorded and skipped, and draining continues with
							// the next result.
							if (dRes.error == true) {
								Log.w("Download", "Unable to download.");
								Log.w("Download", "Error: " + dRes.errorMsg);
								error = new Exception(dRes.errorMsg);
								continue;
							}
							// A result stamped before the latest request belongs to an earlier
							// round. Everything gathered so far is dropped and draining stops for
							// this pass, e.g. a reply to a request from t1 arriving after a new
							// request at t2.
							if (dRes.date.before(m_LastRequest)) {
								tempMarkers.clear();
								break;
							}
							tempMarkers.addAll(dRes.getMarkers());
						}

						// Finishes only when the manager is done, holds no other results and a
						// round is PROCESSING; switching to DONE makes later passes skip this
						// block until the next submit.
						if (m_Dl.isDone() == true && !m_Dl.hasOtherResults() && m_State == MixState.PROCESSING) {
							// Holding the DataManager lock keeps its synchronized methods from
							// seeing the list while it is being replaced and post-processed.
							synchronized (DataManager.this) {
							m_Dl.purgeLists();
							m_State = MixState.DONE;
							// A new list object, so a list handed out earlier is not altered.
							m_Markers = new ArrayList<Marker>();
							m_Markers.addAll(tempMarkers);
							if (error != null) {
								onDownloadError();
							} else {
								onDownloadFinished();
							}
							tempMarkers.clear();
							}
						}
						// error is cleared after every pass, so onDownloadError is called only
						// when a failure was drained in the same pass that finishes the round.
						error = null;
						
					}
					try {
						// Nothing notifies this Runnable's monitor, so the wait works as a 200 ms
						// sleep.
						synchronized (this) {
							this.wait(200);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		m_Thread = new Thread(ru);
		m_Thread.start();
	}

	/**
	 * calls onProcessError
	 */
	protected void onDownloadError() {
		Log.w("Download", "Error while downloading!");
		fireOnProcessError();
	}


	/**
	 * Calculates distance relative to current location. removes marker that are too far away. recompute group markers 
	 */
	protected void onDownloadFinished() {
		m_AllMarkers = new ArrayList<Marker>();
		for (Marker m : m_Markers) {
			m_AllMarkers.add(m);
		}
		// Distances must be current before sorting by distance and trimming by range.
		updateDistances(m_LastLocation);
		

		Collections.sort(m_Markers, new MarkerDistanceComparator());
		for (int i = 0; i < m_Markers.size(); i++) {
			/*Remove markers which are too far away*/
			if ((m_Markers.get(i).getDistance() / 1000)  > m_LastRange) {
				Log.i("DataManager", "Removing marker because of " + (m_Markers.get(i).getDistance() / 1000)  + " - " + m_LastRange);
				m_Markers.remove(i);
				i--;
			}
		}

		// Order matters: activation is set before filtering, and group markers are appended after
		// the re-sort in onLocationChanged. The final updateDistances also gives the new group
		// markers distances before the live list goes to the handler.
		updateActivationStatus();

		refreshFilters();
		applyFilters();
		onLocationChanged(m_LastLocation);
		buildGroupMarkers(new Vector3D(0f,0f,0f), m_LastLocation);
		updateDistances(m_LastLocation);
		fireOnProcessCompleted(m_Markers);
	}

	/**
	 * Calls handlers to process a new list of parsed POI-Markers
	 * @param markers - recently parsed POI-Markers
	 */
	private void fireOnProcessCompleted(List<Marker> markers) {
		// obj is the live m_Markers list itself, not a copy.
		Message msg = new Message();
		msg.what = PROCESS_COMPLETED;
		msg.obj = markers;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Calls processStart-handler
	 */
	private void fireOnProcessStarted() {
		Message msg = new Message();
		msg.what = PROCESS_STARTED;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Calls processError-handler
	 */
	private void fireOnProcessError() {
		Message msg = new Message();
		msg.what = PROCESS_ERROR;
		m_Handler.sendMessage(msg);
	}

	/**
	 * Groups markers that lie within 10° of each other as seen from the given origin vector
	 * and adds the resulting group markers to the marker list
	 * @param origin reference for location
	 * @param curGPSFix - current location if phone
	 */
	public synchronized void buildGroupMarkers(Vector3D origin, Location curGPSFix) {
		// For each m1, the first ungrouped m2 within 10° of it starts a group positioned at m1.
		// Any further ungrouped m2 within 10° of the group's own vector joins it, so each m1
		// yields at most one group. Groups are collected in gms and appended only after both
		// loops, so the list being iterated never changes. Angles are recomputed for every pair,
		// making the cost quadratic in the marker count.
		List<GroupMarker> gms = new ArrayList<GroupMarker>();
		try
		{
			GroupMarker gm = null;
			int count = 0;

			for (Marker m : m_Markers) {
				m.setGrouped(false);
			}

			for (Marker m1 : m_Markers) {
				for (Marker m2 : m_Markers) {

					m1.setAngle((float)m1.getLocationVector().getHorizontalAngle(origin));
					m2.setAngle((float)m2.getLocationVector().getHorizontalAngle(origin));
					if (gm == null) {
						/*We got no group-marker yet, lets check if two marker are nearby to start grouping*/
						if (m1.isGrouped() || m2.isGrouped() ||  m1 == m2)
							continue;
						/*If distance between two markers is smaller than 10° group them*/
						if (m1.getLocationVector().isNearAngle(origin, m2.getLocationVector(), 10f)) {
							gm = new GroupMarker(m1.getLatitude(), m1.getLongitude(), m1.getAltitude());
							count++;
							gm.addMarkerToGroup(m1);
							gm.addMarkerToGroup(m2);
							gm.update(curGPSFix);

						}
					} else {
						/*We have a group-marker, check if we need to add markers to it*/

						if ((m1.isGrouped() && gm.getGroupedMarkers().contains(m1) == false) || m2.isGrouped() == true)
							continue;
						// Later members are measured against the group's location vector, not
						// against m1's.
						if ( m1 != m2 && gm.getLocationVector().isNearAngle(origin, m2.getLocationVector(), 10f)) {
							gm.addMarkerToGroup(m2);
						}
					}
				}
				if (gm != null) {
					/*If we've build a group-marker, add it to our marker-list for output*/
					gm.setAngle((float)gm.getLocationVector().getHorizontalAngle(origin));
					gms.add(gm);
					gm.update(curGPSFix);
				}
				// Reset so each m1 starts with no open group.
				gm = null;
			}


			for (GroupMarker m : gms) {
				for (Marker marker : m.getGroupedMarkers()) {
				}
			}
			m_Markers.addAll(gms);
			System.gc();
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * Removes all Group-Markers from Markers
	 */
	public synchronized void cleanGroupMarkers() {
		// Removes appended group markers and clears grouped flags, leaving plain markers ready for
		// another buildGroupMarkers pass; i-- keeps shifted elements from being skipped.
		for (int i = 0; i < m_Markers.size(); i++) {
			if (m_Markers.get(i).getClass() == GroupMarker.class) {
				m_Markers.remove(i);
				i--;
			} else {
				/*Reset normal markers to non-grouped markers*/
				m_Markers.get(i).setGrouped(false);
			}
		}
	}

	public FilterMarker[] getFilters(){

		// Sorting a copy leaves m_Filters in its stored order.
		List<FilterMarker> sorted = new ArrayList<FilterMarker>(m_Filters);
		Collections.sort(sorted, new MarkerPriorityComparator());

		FilterMarker[] arrayFilters = new FilterMarker[sorted.size()];
		sorted.toArray(arrayFilters);
		return arrayFilters;
	}

	/**
	 * loadFilters either replaces m_Filters or sets it to null on an I/O failure. Loaded filters
	 * are combined with the current markers; otherwise the list is derived from the markers alone.
	 */
	public void refreshFilters(){
		MIXARESampleActivity.getCurrentContext();
		loadFilters();
		if(m_Filters!=null){
			m_Filters = org.garsario.lib.markers.FilterMarker.combineFilters(m_Markers, m_Filters);
		}else{
			m_Filters = org.garsario.lib.markers.FilterMarker.obtainDynamicListOfFilters(m_Markers);
		}
	}

	/**
	 * The file on storage wins; the bundled asset is read only when that file does not exist. Each
	 * key becomes a filter titled by the key, enabled only when its value parses as "true"
	 * ignoring case. Properties keys have no defined order, which getFilters makes up for by
	 * sorting.
	 */
	public void loadFilters(){
		InputStream is;
		Properties prop;
		Context context = MIXARESampleActivity.getCurrentContext();
		try {	
			try{
				is = new FileInputStream(new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"AR-Filters"));
			}
			catch(FileNotFoundException ex){
				Log.w("Filters","The Documents file doesn't exists! Using the MPK version!");
				is = context.getAssets().open("filters.properties");
			}

			prop = new Properties();

			prop.load(is);
			Enumeration<Object> keys = prop.keys();
			m_Filters = new ArrayList<FilterMarker>();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();

				String value = prop.getProperty(key);
				FilterMarker fm = new FilterMarker();
				fm.setEnabled(Boolean.parseBoolean(value));
				fm.setTitle(key);			
				m_Filters.add(fm);
			}

		} catch (IOException e) {
			m_Filters=null;
			Log.w("Filters","Error while loading filters !",e);

		}
	}

	/**
	 * Writes to the same path loadFilters reads first, so saved states override the bundled asset
	 * on the next load.
	 */
	public void saveFilters(){
		MIXARESampleActivity.getCurrentContext();
		FileOutputStream fos;

		try {
			fos = new FileOutputStream (new File(StorageOptions.getCurrentStoragePath()+File.separator+S.getStorageDirName()+File.separator+"AR-Filters"));

			Properties prop = new Properties();

			for(FilterMarker fm : m_Filters){
				// Stored as "true"/"false" text, matching the parseBoolean in loadFilters.
				prop.put(fm.getTitle(), ""+fm.isEnabled());
			}

			prop.save(fos, "Augmented Reality Filters");

		} catch (FileNotFoundException e) {
		}		
	}

	public void applyFilters(){
		for(int i=0;i<m_Markers.size();i++){
			Marker poi = m_Markers.get(i);
			for(FilterMarker fm : m_Filters){
				// A marker is removed when its type equals the title of a disabled filter; markers
				// whose type matches no filter stay. The i-- plus break re-checks the shifted
				// index. m_Filters must be non-null here.
				if(!fm.isEnabled() && poi.getType().equals(fm.getTitle())){
					m_Markers.remove(i);
					i--;
					break;
				}
			}
		}
	}
}
