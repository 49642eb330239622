/*
 * Singleton recorder that, once started, posts a tick on the main looper every second. Each tick
 * reads the location manager and appends a new fix to the raw list and, when accurate enough, to
 * the trail. Both lists are mirrored to SQLite so init can rebuild them after a restart. Status
 * changes go through setStatus, which stores them in preferences and notifies listeners, and data
 * changes call notifyRecordChanged. Saving writes a GPX file plus an entry in the phone's
 * serialized trail list, and SendTrail uploads that file. Most public methods call init first, so
 * the stored recording is loaded before any change.
 */
package com.fenvelin.libs.chrono;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.TrailPoint;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.SentTrailsManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.HttpUtils;
import com.fenvelin.parser.MediaPoint;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.fenvelin.service.FenvelinService;
import com.fenvelin.service.QuataDorService;
import com.fenvelin.service.ServiceRunner;
import com.sity.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Phone recorder: while recording, reads the location manager every second, keeps each new fix
 * (GPSTrace) and the ones accurate enough for the trail (Points) in its database, so a recording
 * survives the end of the process, and drives the Chrono. Status: 0 recording, 1 paused, 2 not
 * recording.
 */
public class TrackRecorder extends AbstractTrackRecorder {

	/** fixes less accurate than this (metres) are kept out of the trail, as Chrono does */
	private static final double MAX_TRAIL_ACCURACY = 70.0;

	private static TrackRecorder instance = null;

	/**
	 * Synchronized so the first calls from two threads can't build two recorders.
	 */
	public static synchronized TrackRecorder getInstance() {
		if (instance == null) {
			instance = new TrackRecorder();
		}
		return instance;
	}

	/** points of interest of the recording */
	public ArrayList<PointOfInterest> POIS = new ArrayList<PointOfInterest>();

	/** every fix received while recording, accurate or not */
	public ArrayList<TrailPoint> unfilteredPoints = new ArrayList<TrailPoint>();

	/**
	 * Holds only fixes under MAX_TRAIL_ACCURACY. getTrailpoints returns this same list, so callers
	 * see later appends.
	 */
	private final ArrayList<TrailPoint> trailpoints = new ArrayList<TrailPoint>();

	/**
	 * Guarded by its own lock rather than the recorder's, so listeners can be added while a
	 * recording method holds the recorder.
	 */
	private final ArrayList<TrackRecorderListener> mListeners = new ArrayList<TrackRecorderListener>();

	/**
	 * init replaces this from the stored status.
	 */
	private int mStatus = STATE_NOT_RECORDING;
	private boolean mInitialized = false;
	/**
	 * True while this recorder holds a start of the location manager, so startifneeded and
	 * stopifneeded are each called once per hold.
	 */
	private boolean mGPSHeld = false;
	/**
	 * True while a tick is posted, so repeated startRecording calls don't start a second tick
	 * chain.
	 */
	private boolean mTicking = false;
	private TrackRecorderDBHelper mDBHelper;
	private SQLiteDatabase mDB;
	/**
	 * Position of the last kept fix. NaN compares unequal to every value, so the next fix always
	 * counts as new.
	 */
	private double mLastLatitude = Double.NaN, mLastLongitude = Double.NaN;
	/**
	 * Id of the last saved trail; SendTrail uploads it as TrailID and marks it as sent.
	 */
	private int mLocalTrailID = 0;

	/**
	 * On the main looper, so tick always runs on the main thread whichever thread started the
	 * recording.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTick = new Runnable() {
		public void run() {
			tick();
		}
	};

	private TrackRecorder() {
	}

	/**
	 * Opens the database and reloads the recording it holds (points, raw fixes, POIs); a recording
	 * that was running when the process ended comes back paused. Only the first call works.
	 */
	public synchronized void init() {
		if (mInitialized)
			return;
		// Set before loading, so a load that throws is not retried by later calls.
		mInitialized = true;
		Chrono.getInstance().init();
		trailpoints.clear();
		unfilteredPoints.clear();
		POIS.clear();
		SQLiteDatabase db = getDB();
		// rowid order gives the rows back in insertion order.
		Cursor c = db.rawQuery("SELECT x, y, z, accuracy, time FROM Points ORDER BY rowid", null);
		while (c.moveToNext())
			trailpoints.add(new TrailPoint(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getString(4)));
		c.close();
		c = db.rawQuery("SELECT x, y, z, accuracy, time FROM GPSTrace ORDER BY rowid", null);
		while (c.moveToNext())
			unfilteredPoints.add(new TrailPoint(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3), c.getString(4)));
		c.close();
		c = db.rawQuery("SELECT id, x, y, name, \"desc\", type, photo FROM Poi ORDER BY rowid", null);
		while (c.moveToNext()) {
			PointOfInterest p = new PointOfInterest();
			p.idRecorder = c.getInt(0);
			// The Poi table holds plain degrees, while PointOfInterest keeps them multiplied by
			// 1e6: 45.5 becomes 45500000.
			p.setLongitude(c.getDouble(1) * 1e6);
			p.setLat(c.getDouble(2) * 1e6);
			// Name and description are kept under the single language key "all", which nameOf and
			// descOf read back.
			p.addName("all", c.getString(3));
			p.addDesc("all", c.getString(4));
			p.setType(c.getString(5));
			// A non-empty photo column becomes one image media entry, which photoOf returns when
			// the POI is stored or written to GPX.
			if (!TextUtils.isEmpty(c.getString(6))) {
				MediaPoint mp = new MediaPoint();
				mp.setType("Image");
				mp.setUrl(c.getString(6));
				mp.setLang("all");
				p.addMedia(mp);
			}
			POIS.add(p);
		}
		c.close();
		int saved = FenvelinApplication.getPreferences().getInt("recorder_status", STATE_NOT_RECORDING);
		// Recording and paused both come back as paused, because no tick is running in the new
		// process until startRecording is called.
		mStatus = (saved == STATE_NOT_RECORDING) ? STATE_NOT_RECORDING : STATE_PAUSED;
		GLog.i("trackrecorder", "restored " + trailpoints.size() + " points, status " + mStatus);
	}

	private synchronized SQLiteDatabase getDB() {
		// Reopens after closeDB, or after the database was closed by other means.
		if (mDB == null || !mDB.isOpen()) {
			mDBHelper = new TrackRecorderDBHelper();
			mDB = mDBHelper.getWritableDatabase();
		}
		return mDB;
	}

	public synchronized void closeDB() {
		if (mDBHelper != null) {
			// The next getDB call opens a fresh helper.
			mDBHelper.close();
			mDBHelper = null;
			mDB = null;
		}
	}

	// ------------------------------------------------------------------
	// Status
	// ------------------------------------------------------------------

	@Override
	public void startRecording() {
		// Holds the location manager by default.
		startRecording(true);
	}

	/**
	 * Starts or resumes; the points already recorded are kept (only stopAndClearRecording drops
	 * them). With startGPS the recorder holds one use of the location manager until it stops.
	 */
	@Override
	public synchronized void startRecording(boolean startGPS) {
		init();
		// mGPSHeld keeps repeated calls from starting the location manager more than once.
		if (startGPS && !mGPSHeld) {
			FenvelinLocationManager.getInstance().startifneeded();
			mGPSHeld = true;
		}
		if (mStatus != STATE_RECORDING) {
			// the way covered while not recording is not counted
			Chrono.getInstance().markFirstPoint(true);
			// Resetting to NaN makes the first tick after a start or resume take the current fix,
			// even when it equals the last fix before the pause.
			mLastLatitude = Double.NaN;
			mLastLongitude = Double.NaN;
		}
		setStatus(STATE_RECORDING);
		if (!mTicking) {
			mTicking = true;
			// The first tick runs one second after starting, and each tick posts the next one.
			mHandler.postDelayed(mTick, 1000);
		}
	}

	@Override
	public synchronized void pauseRecording() {
		init();
		// halt runs before setStatus, so listeners told of the pause find the clock already
		// stopped and its values saved.
		halt();
		setStatus(STATE_PAUSED);
	}

	@Override
	public synchronized void stopRecording() {
		init();
		halt();
		setStatus(STATE_NOT_RECORDING);
	}

	@Override
	public synchronized void stopAndClearRecording() {
		// Also stops the tick and releases the location manager before the data is dropped.
		stopRecording();
		SQLiteDatabase db = getDB();
		// The tables are emptied along with the lists, so a later init reloads nothing.
		db.delete("Points", null, null);
		db.delete("GPSTrace", null, null);
		db.delete("Poi", null, null);
		trailpoints.clear();
		unfilteredPoints.clear();
		POIS.clear();
		Chrono.getInstance().reset();
		notifyRecordChanged();
	}

	/** stops the clock and gives the location manager back */
	private void halt() {
		// Removes the pending tick and clears mTicking, so the next startRecording posts a new
		// chain.
		mHandler.removeCallbacks(mTick);
		mTicking = false;
		Chrono.getInstance().saveValues();
		if (mGPSHeld) {
			FenvelinLocationManager.getInstance().stopifneeded();
			mGPSHeld = false;
		}
	}

	private void setStatus(int status) {
		mStatus = status;
		// Written with commit so init finds the status after a process restart; a boolean
		// "recording" flag is written alongside it.
		SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
		ed.putBoolean("recording", status == STATE_RECORDING);
		ed.putInt("recorder_status", status);
		ed.commit();
		ArrayList<TrackRecorderListener> ls;
		synchronized (mListeners) {
			// Listeners are called on a copy outside the list's lock, so one may add or remove
			// listeners while being notified.
			ls = new ArrayList<TrackRecorderListener>(mListeners);
		}
		for (TrackRecorderListener l : ls)
			l.onRecordStatusChanged();
	}

	@Override
	public int getCurrentStatus() {
		return mStatus;
	}

	// ------------------------------------------------------------------
	// Recording
	// ------------------------------------------------------------------

	/** once a second while recording: takes a new fix if there is one and counts the second */
	private void tick() {
		// Locked on the recorder so a tick can't interleave with start, pause, stop or a POI
		// change made on another thread.
		synchronized (this) {
			if (mStatus != STATE_RECORDING) {
				// A tick that was already queued when recording stopped ends the chain here.
				mTicking = false;
				return;
			}
			FenvelinLocationManager lm = FenvelinLocationManager.getInstance();
			// An unchanged position is not stored again each second; a change in altitude or
			// accuracy alone doesn't count as a new fix.
			if (lm.isLocationValid() && (lm.getLatitude() != mLastLatitude || lm.getLongitude() != mLastLongitude)) {
				addFix(lm.getLatitude(), lm.getLongitude(), lm.getAltitude(), lm.getAccuracy());
			}
			// The second is counted even when no new fix arrived.
			Chrono.getInstance().updateValues();
			mHandler.postDelayed(mTick, 1000);
		}
		// The service is told after the lock is released.
		QuataDorService s = getQuataDorService();
		if (s != null)
			s.getRecorderInterface().onChronoUpdated();
	}

	private void addFix(double latitude, double longitude, double altitude, double accuracy) {
		mLastLatitude = latitude;
		mLastLongitude = longitude;
		// The time of receipt on the phone, not the time of the fix.
		String time = formatTime(new Date());
		// TrailPoint takes longitude first, as x.
		TrailPoint tp = new TrailPoint(longitude, latitude, altitude, accuracy, time);
		// One array serves both inserts, in the order of their column lists: x, y, z, accuracy,
		// time.
		Object[] values = new Object[] { longitude, latitude, altitude, accuracy, time };
		// Every new fix goes to the raw list and GPSTrace, whatever its accuracy.
		unfilteredPoints.add(tp);
		getDB().execSQL("INSERT INTO GPSTrace (x, y, z, accuracy, time) VALUES (?, ?, ?, ?, ?)", values);
		// Chrono is handed every new fix, before the accuracy check below.
		Chrono.getInstance().updateValues(true, latitude, longitude, altitude);
		// Example: a fix of 50 m accuracy goes into both tables and notifies listeners, while one
		// of 80 m goes only into GPSTrace.
		if (accuracy < MAX_TRAIL_ACCURACY) {
			trailpoints.add(tp);
			getDB().execSQL("INSERT INTO Points (x, y, z, accuracy, time) VALUES (?, ?, ?, ?, ?)", values);
			notifyRecordChanged();
			QuataDorService s = getQuataDorService();
			if (s != null)
				s.getRecorderInterface().onTrackUpdated();
		}
	}

	/** the app's service when it is bound, to forward the recorder's events to its listeners */
	private static QuataDorService getQuataDorService() {
		// null when no service is running or it is of another kind.
		FenvelinService s = ServiceRunner.getInstance().getService();
		return (s instanceof QuataDorService) ? (QuataDorService) s : null;
	}

	private static String formatTime(Date d) {
		// A new formatter on each call, since one SimpleDateFormat can't be shared between
		// threads; Locale.US keeps the digits ASCII.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	@Override
	public ArrayList<TrailPoint> getTrailpoints() {
		// The live list, not a copy.
		return trailpoints;
	}

	/** a copy of the trail points, safe to walk while recording goes on */
	public synchronized ArrayList<TrailPoint> prepareTrailPoints() {
		return new ArrayList<TrailPoint>(trailpoints);
	}

	/** distance recorded, in metres */
	@Override
	public double getTrailLength() {
		return Chrono.getInstance().getTotaldistance();
	}

	/** box of the recorded points (x = longitude, y = latitude), null without points */
	public synchronized BBOX getBBox() {
		if (trailpoints.isEmpty())
			return null;
		// -Double.MAX_VALUE rather than Double.MIN_VALUE, which is the smallest positive double
		// and would be wrong for negative coordinates.
		double xmin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymin = Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		for (TrailPoint tp : trailpoints) {
			xmin = Math.min(xmin, tp.getX());
			xmax = Math.max(xmax, tp.getX());
			ymin = Math.min(ymin, tp.getY());
			ymax = Math.max(ymax, tp.getY());
		}
		// BBOX takes xmin, xmax, ymin, ymax in that order.
		return new BBOX(xmin, xmax, ymin, ymax);
	}

	public void addListener(TrackRecorderListener l) {
		synchronized (mListeners) {
			// Duplicates are ignored, so each listener is told once per change.
			if (!mListeners.contains(l))
				mListeners.add(l);
		}
	}

	public void removeListener(TrackRecorderListener l) {
		synchronized (mListeners) {
			mListeners.remove(l);
		}
	}

	private void notifyRecordChanged() {
		ArrayList<TrackRecorderListener> ls;
		synchronized (mListeners) {
			ls = new ArrayList<TrackRecorderListener>(mListeners);
		}
		for (TrackRecorderListener l : ls)
			l.onRecordChanged();
	}

	// ------------------------------------------------------------------
	// Points of interest
	// ------------------------------------------------------------------

	/** highest recorder id of the POIs, 0 without any */
	public synchronized int getLastIdPOI() {
		int id = 0;
		// Only the current list is scanned, so an id freed by deleting the highest POI can be
		// given out again.
		for (PointOfInterest p : POIS)
			id = Math.max(id, p.idRecorder);
		return id;
	}

	/**
	 * Adds a POI to the recording; one without an id gets the next one, one without a position
	 * gets the last fix.
	 */
	public synchronized void addPOI(PointOfInterest p) {
		init();
		// Example: with POIs of ids 2 and 5, a new POI gets id 6.
		if (p.idRecorder == 0)
			p.idRecorder = getLastIdPOI() + 1;
		// A position of exactly 0,0 counts as unset and is replaced by the location manager's
		// current position.
		if (p.getLat() == 0 && p.getLon() == 0) {
			FenvelinLocationManager lm = FenvelinLocationManager.getInstance();
			p.setLat(lm.getLatitude() * 1e6);
			p.setLongitude(lm.getLongitude() * 1e6);
		}
		if (TextUtils.isEmpty(p.getType()))
			p.setType("recorder");
		POIS.add(p);
		// Stored in plain degrees by dividing out the 1e6 factor.
		getDB().execSQL("INSERT INTO Poi (id, x, y, name, \"desc\", photo, type) VALUES (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { p.idRecorder, p.getLon() / 1e6, p.getLat() / 1e6, nameOf(p), descOf(p), photoOf(p), p.getType() });
		notifyRecordChanged();
	}

	/** stores the POI's name, description, position and photo again after an edit */
	public synchronized void updatePOI(PointOfInterest p) {
		// Rows are matched on idRecorder. The type column and the POIS list are left as they are.
		getDB().execSQL("UPDATE Poi SET name = ?, \"desc\" = ?, x = ?, y = ?, photo = ? WHERE id = ?",
				new Object[] { nameOf(p), descOf(p), p.getLon() / 1e6, p.getLat() / 1e6, photoOf(p), p.idRecorder });
		notifyRecordChanged();
	}

	public synchronized void deletePOI(int idRecorder) {
		// Walks backwards so a removal doesn't skip the next entry; every POI with that id is
		// removed.
		for (int i = POIS.size() - 1; i >= 0; i--) {
			if (POIS.get(i).idRecorder == idRecorder)
				POIS.remove(i);
		}
		getDB().execSQL("DELETE FROM Poi WHERE id = ?", new Object[] { idRecorder });
		notifyRecordChanged();
	}

	private static String nameOf(PointOfInterest p) {
		// Only the "all" language is read, matching how init loads names.
		Object s = p.getName().get("all");
		return s == null ? "" : s.toString();
	}

	/** url of the POI's first image, "" without one */
	private static String photoOf(PointOfInterest p) {
		// Returns the first media with a URL, whatever its type.
		for (MediaPoint mp : p.getMedias()) {
			if (mp.getUrl() != null)
				return mp.getUrl();
		}
		return "";
	}

	private static String descOf(PointOfInterest p) {
		Object s = p.getDesc().get("all");
		return s == null ? "" : s.toString();
	}

	// ------------------------------------------------------------------
	// Save and send
	// ------------------------------------------------------------------

	public void setLocalTrailID(int id) {
		mLocalTrailID = id;
	}

	/**
	 * Writes the recording as a GPX file <id>.xml in the data folder and adds it to the phone's
	 * trail list (locallist.o). Returns RESULT_OK or RESULT_SAVE_ERROR.
	 */
	public int WriteTrailToFile(String name, String description, int activity, int difficulty, String lang) {
		// saveTrail returns null for every failure, including a recording with no trail points.
		return saveTrail(name, description, activity, difficulty, lang) == null ? RESULT_SAVE_ERROR : RESULT_OK;
	}

	/**
	 * As WriteTrailToFile, then sends the file; RESULT_SEND_ERROR when only the sending failed.
	 */
	public int WriteTrailToFileAndSend(String name, String description, int activity, int difficulty, int status, String lang) {
		File gpx = saveTrail(name, description, activity, difficulty, lang);
		if (gpx == null)
			return RESULT_SAVE_ERROR;
		// A failed send keeps the saved file and its list entry.
		return SendTrail(gpx, activity, difficulty, status, name) ? RESULT_OK : RESULT_SEND_ERROR;
	}

	private synchronized File saveTrail(String name, String description, int activity, int difficulty, String lang) {
		try {
			// Without accurate points, no file or list entry is written.
			if (trailpoints.isEmpty())
				return null;
			File dir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName());
			dir.mkdirs();
			File listfile = new File(dir, "locallist.o");
			Tracks tracks;
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(listfile));
				tracks = (Tracks) ois.readObject();
				ois.close();
			} catch (Exception e) {
				// An existing list that can't be read aborts the save instead of being replaced by
				// an empty one, which would drop the phone's other trails; only a missing file
				// starts a new list.
				if (listfile.exists())
					throw e;
				tracks = new Tracks();
			}
			int trailid = tracks.getNextLocalTrailId();
			File gpx = new File(dir, trailid + ".xml");
			// The list file is rewritten only after the GPX is written, so a failed GPX write
			// leaves the list as it was.
			writeGPX(gpx, name, description, activity, lang);

			TrailPoint first = trailpoints.get(0);
			Track t = new Track();
			t.setTrailID(trailid);
			t.setName(name);
			t.setTitle(description);
			// The start point is stored as integer degrees times 1e6, truncated toward zero.
			t.setLat((int) (first.getY() * 1e6));
			t.setLon((int) (first.getX() * 1e6));
			// Distance comes from the Chrono, cut to whole metres.
			t.setDistance((int) getTrailLength());
			t.setActivity(activity);
			t.setDifficulty(difficulty);
			tracks.addTrack(t);
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(listfile));
			oos.writeObject(tracks);
			oos.close();
			// Remembered so that a following SendTrail uploads this trail's id.
			mLocalTrailID = trailid;
			GLog.i("trackrecorder", "recording saved as trail " + trailid);
			return gpx;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void writeGPX(File f, String name, String description, int activity, String lang) throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// Text from the user or from resources goes through esc, so markup characters can't break
		// the XML.
		w.write("<gpx version=\"1.1\" creator=\"" + esc(FenvelinApplication.getApplication().getString(R.string.app_name)) + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
		w.write("<metadata><name>" + esc(name) + "</name><desc>" + esc(description) + "</desc></metadata>\n");
		for (PointOfInterest p : POIS) {
			// Waypoints are written before the track.
			w.write("<wpt lat=\"" + p.getLat() / 1e6 + "\" lon=\"" + p.getLon() / 1e6 + "\"><name>" + esc(nameOf(p))
					+ "</name><desc>" + esc(descOf(p)) + "</desc>"
					+ (photoOf(p).equals("") ? "" : "<link href=\"" + esc(photoOf(p)) + "\"/>")
					+ "<type>" + esc(p.getType()) + "</type></wpt>\n");
		}
		w.write("<trk><name>" + esc(name) + "</name><desc>" + esc(description) + "</desc><type>" + activity + "</type><trkseg>\n");
		for (TrailPoint tp : trailpoints) {
			// Coordinates use Java's default double-to-text form, which always has a dot as the
			// decimal separator whatever the locale.
			w.write("<trkpt lat=\"" + tp.getY() + "\" lon=\"" + tp.getX() + "\"><ele>" + tp.getZ() + "</ele><time>" + esc(tp.getTime()) + "</time></trkpt>\n");
		}
		w.write("</trkseg></trk>\n</gpx>\n");
		w.close();
	}

	private static String esc(String s) {
		// null becomes empty text.
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/**
	 * Uploads a trail file to the trail service of the user's account (prefs username/password);
	 * true when the service answers OK, the trail is then marked as sent.
	 */
	public boolean SendTrail(File gpxfile, int activity, int difficulty, int status, String name) {
		try {
			// The whole file is read into memory; the loop is needed because one read may return
			// fewer bytes than asked for.
			byte[] data = new byte[(int) gpxfile.length()];
			FileInputStream in = new FileInputStream(gpxfile);
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				// Stops early if the file ended sooner than its length said; the unread tail stays
				// zero.
				if (n < 0)
					break;
				read += n;
			}
			in.close();
			SharedPreferences settings = FenvelinApplication.getPreferences();
			// Each query value is URL-encoded as UTF-8, and a null name is sent as empty.
			String url = "https://" + FenvelinApplication.getApplication().getString(R.string.services_url) + "/FenvelinWS/UploadTrail.ashx"
					+ "?Username=" + URLEncoder.encode(settings.getString("username", ""), "UTF-8")
					+ "&Password=" + URLEncoder.encode(settings.getString("password", ""), "UTF-8")
					+ "&TrailID=" + mLocalTrailID + "&Activity=" + activity + "&Difficulty=" + difficulty
					+ "&Status=" + status + "&Name=" + URLEncoder.encode(name == null ? "" : name, "UTF-8");
			String answer = HttpUtils.uploadContent(data, url, gpxfile.getAbsolutePath());
			// Only an answer of exactly OK, ignoring surrounding whitespace, counts as success;
			// null or any other text is a failure.
			boolean ok = answer != null && answer.trim().equals("OK");
			if (ok)
				SentTrailsManager.setTrailSent(mLocalTrailID, true);
			return ok;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
