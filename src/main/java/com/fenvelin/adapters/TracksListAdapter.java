/*
 * Shows a list of trail tracks as rows, loaded from one of three serialized track files picked by
 * a screen id (800 web, 801 account, 802 local). Loading reads the stored Tracks object, keeps
 * only the requested type, drops tracks the optional filter rejects, registers each author's icon
 * and stores each track's distance from the reference location, then sorts by an order code and
 * starts the icon downloads. getView binds one track per row through a recycled holder and hooks
 * the row to its author's icon so the image appears once it is ready. The tracks field is the
 * shared state: every order method replaces it, and reorganizePriority hands it to a background
 * thread.
 */
package com.fenvelin.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.PriorityReorganizerThread;
import com.fenvelin.libs.ReferenceLocation;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.filters.TrackListFilter;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.AuthorIconManager;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.util.GeoUtils;
import com.fenvelin.main.TrackListScreen_left;
import com.fenvelin.main.TrackListScreen_mid;
import com.fenvelin.main.TrackListScreen_right;
import com.fenvelin.parser.Track;
import com.fenvelin.parser.Tracks;
import com.sity.R;
import com.quatador.libs.util.TrackUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A position in this adapter is always an index into the current tracks list, so every reorder
 * changes which track a position means.
 */
public class TracksListAdapter extends BaseAdapter {

	int length = 0;
	/**
	 * Null until a load succeeds; while null, getCount returns 0.
	 */
	private Tracks tracks = null;
	Tracks localTracks = null;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Track type handed to Tracks.getTracks to narrow the loaded list.
	 */
	int type = 0;
	int MapProvider = 0;
	/**
	 * Set to true by order code 11 and to false by code 12.
	 */
	boolean isGold = false;

	/**
	 * At most one priority thread is kept; reorganizePriority stops the previous one before it
	 * starts a new one.
	 */
	PriorityReorganizerThread mThread;

	private Hashtable<String, AuthorIcon> authorIcons = new Hashtable<String, AuthorIcon>();
	/**
	 * Chooses which file the full constructor loads, and whether getView shows the downloaded
	 * marker (only for 800 and 801).
	 */
	int ScreenId = 0;

	/**
	 * Sets only the inflater and context; tracks stays null, so getCount reports 0.
	 */
	public TracksListAdapter(Context context) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		mContext = context;

	}

	/**
	 * Optional; when null every track of the type is kept, and in the web loader it also decides
	 * whether the empty-list dialog reopens the type chooser.
	 */
	TrackListFilter mTrackListFilter;

	/**
	 * Adapter, filters optionnal
	 * 
	 * @param context
	 * @param type
	 * @param screenId
	 * @param order
	 * @param trackListfilter
	 */
	public TracksListAdapter(Context context, int type, int screenId, int order, TrackListFilter trackListfilter) {

		ScreenId = screenId;
		// Mode 0 is the private preferences mode; the map provider falls back to 0 when it was
		// never saved.
		SharedPreferences settings1 = context.getSharedPreferences("PrefFile", 0);
		MapProvider = settings1.getInt("mapProvider", 0);
		mTrackListFilter = trackListfilter;

		// Any screen id other than 800, 801 or 802 loads nothing and leaves tracks null.
		if (screenId == 800) {
			TracksListAdapterWeb(context, type, order);
		} else if (screenId == 802) {
			TracksListAdapterLocal(context, type, order);
		} else if (screenId == 801) {
			TracksListAdapterAccount(context, type, order);
		}

	}

	/**
	 * Adapter for local tracks
	 *
	 * @param context
	 * @param type
	 * @param order
	 */
	private void TracksListAdapterLocal(Context context, int type, int order) {
		// Each loader sets the inflater and context itself, because the full constructor does not.
		mInflater = LayoutInflater.from(context);
		mContext = context;

		this.type = type;
		// load local tracks
		File file = new File(StorageOptions.getCurrentStoragePath() + File.separator
				+ S.getStorageDirName()
				+ File.separator + "locallist.o");
		// Any failure here, such as a missing file or a stored object of another class, lands in
		// the catch, which only prints the trace; if reading fails, tracks stays null and the list
		// is empty.
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					file));
			tracks = (Tracks) ois.readObject();
			ois.close();

			// From here on every step works on the subset of the chosen type only.
			tracks = getTracks().getTracks(type);

			// is there a filter?
			if (mTrackListFilter != null) {
				// The size is read again on each pass because removals shrink the list; with three
				// tracks and index 0 rejected, i goes to -1 and then back to 0, which now holds
				// the former second track.
				for (int i = 0; i < getTracks().getSize(); i++) {
					Track tr = getTracks().getTrack(i);
					if (!mTrackListFilter.check(tr)) {

						getTracks().removeTrack(tr.getTrailID());
						i--; // pour repasser au même indice (avec l'élément
								// suivant) après l'effacement
					}
				}
			}

			int i = 0;
			while (i < getTracks().getSize()) {

				System.out.println("coord track: " + getTracks().getTrack(i)
						.getLat() + " " + getTracks().getTrack(i).getLon());
				String username = getTracks().getTrack(i).getUsername();

				// The flag is false only for a rating of 3 or less by an author other than
				// "tracegps"; a rating of 4, or any track by "tracegps", gets true.
				if ((getTracks().getTrack(i)
						.getRating() <= 3) && !(getTracks().getTrack(i)
						.getUsername().equals("tracegps"))) {

					// getView later looks this icon up by the same username.
					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, false));
				} else {

					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, true));
				}

				GeoPoint loc = ReferenceLocation.getReferenceLocation();
				
				// Track coordinates are integer millionths of a degree, so 45500000 becomes 45.5
				// before the distance call.
				float distance = GeoUtils.distanceBetween((double) getTracks().getTrack(i)
						.getLat() / 1E6, (double) getTracks().getTrack(i)
						.getLon() / 1E6, (double) loc.getLatitudeE6()
						/ 1E6, (double) loc.getLongitudeE6() / 1E6);
				// getView divides getLength by 1000 and labels the result in Km when it shows
				// proximity.
				getTracks().getTrack(i).setLenght(distance);

				i++;

			}

			// Each criterion takes an odd/even pair of codes for its two directions; any code
			// outside 1 to 12 keeps the file order.
			switch (order) {

			case 1:
			case 2: {
				orderOnDifficulty(order);
				break;
			}

			// distance
			case 3:
			case 4: {
				orderOnDistance(order);
				break;
			}

			// lenght
			case 5:
			case 6: {
				orderOnLenght(order);

				break;
			}
			// time
			case 7:
			case 8: {

				orderOnTime(order);
				break;
			}
			// stars
			case 9:
			case 10: {
				orderOnStar(order);

				break;
			}
			// medals
			case 11:
			case 12: {
				orderOnGold(order);

				break;
			}

			}

			// Started after every author in the list has been registered.
			runImageDownloadAsyncTask();

			if (getTracks().getSize() == 0) {

				// On OK in SityTour mode the context is cast to TrackListScreen_left, so the local
				// list must be built from that screen or the cast throws.
				new AlertDialog.Builder(context).setMessage(
						R.string.no_trail_local)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										if (ApplicationSettingsManager
												.isSityTour()) {
											TrackListScreen_left screen = (TrackListScreen_left) context;
											screen.showTrackListType();
										}
									}
								}).show();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Adapter for web tracks
	 * 
	 * @param context
	 * @param type
	 * @param order
	 */
	private void TracksListAdapterWeb(Context context, int type, int order) {
		mInflater = LayoutInflater.from(context);
		mContext = context;

		this.type = type;
		// Same steps as the local loader, but reads tracklist.o, picks its empty message by mode
		// and expects a TrackListScreen_right context.
		File file = new File(StorageOptions.getCurrentStoragePath() + File.separator
				+ S.getStorageDirName()
				+ File.separator + "tracklist.o");
		try {

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					file));
			tracks = (Tracks) ois.readObject();
			ois.close();

			tracks = getTracks().getTracks(type);

			// is there a filter?
			if (mTrackListFilter != null) {
				for (int i = 0; i < getTracks().getSize(); i++) {
					Track tr = getTracks().getTrack(i);
					if (!mTrackListFilter.check(tr)) {

						getTracks().removeTrack(tr.getTrailID());
						i--; // pour repasser au même indice (avec l'élément
								// suivant) après l'effacement
					}
				}
			}

			int i = 0;
			while (i < getTracks().getSize()) {

				System.out.println("coord track: " + getTracks().getTrack(i)
						.getLat() + " " + getTracks().getTrack(i).getLon());
				String username = getTracks().getTrack(i).getUsername();

				if ((getTracks().getTrack(i)
						.getRating() <= 3) && !(getTracks().getTrack(i)
						.getUsername().equals("tracegps"))) {

					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, false));
				} else {

					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, true));
				}

				GeoPoint loc = ReferenceLocation.getReferenceLocation();
				
				float distance = GeoUtils.distanceBetween((double) getTracks().getTrack(i)
						.getLat() / 1E6, (double) getTracks().getTrack(i)
						.getLon() / 1E6, (double) loc.getLatitudeE6()
						/ 1E6, (double) loc.getLongitudeE6() / 1E6);
				getTracks().getTrack(i).setLenght(distance);

				i++;

			}

			switch (order) {

			case 1:
			case 2: {
				orderOnDifficulty(order);
				break;
			}

			// distance
			case 3:
			case 4: {
				orderOnDistance(order);
				break;
			}

			// lenght
			case 5:
			case 6: {
				orderOnLenght(order);

				break;
			}
			// time
			case 7:
			case 8: {

				orderOnTime(order);
				break;
			}
			// stars
			case 9:
			case 10: {
				orderOnStar(order);

				break;
			}
			// medals
			case 11:
			case 12: {
				orderOnGold(order);

				break;
			}

			}

			runImageDownloadAsyncTask();

			if (getTracks().getSize() == 0) {

				// SityTour-specific mode uses the message without a radius.
				int id_message = R.string.no_trail_web;
				if (ApplicationSettingsManager.isSityTourSpecific()) {
					// no radius
					id_message = R.string.no_trail_web_noradius;
				}

				new AlertDialog.Builder(context).setMessage(id_message)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										if (ApplicationSettingsManager
												.isSityTour()) {

											// With a filter in place, OK only closes the dialog
											// and the type chooser is not reopened.
											if (mTrackListFilter == null) {

												TrackListScreen_right screen = (TrackListScreen_right) context;
												screen.showTrackListType();
											}
										}

									}
								}).show();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Adapter for account tracks
	 * 
	 * @param context
	 * @param type
	 * @param order
	 */
	private void TracksListAdapterAccount(Context context, int type, int order) {
		mInflater = LayoutInflater.from(context);
		mContext = context;

		this.type = type;
		// Same steps as the local loader, but reads accountlist.o and expects a
		// TrackListScreen_mid context.
		File file = new File(StorageOptions.getCurrentStoragePath() + File.separator
				+ S.getStorageDirName()
				+ File.separator + "accountlist.o");
		try {

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
					file));
			tracks = (Tracks) ois.readObject();
			ois.close();

			tracks = getTracks().getTracks(type);
			
			// is there a filter?
			if (mTrackListFilter != null) {
				for (int i = 0; i < getTracks().getSize(); i++) {
					Track tr = getTracks().getTrack(i);
					if (!mTrackListFilter.check(tr)) {

						getTracks().removeTrack(tr.getTrailID());
						i--; // pour repasser au même indice (avec l'élément
								// suivant) après l'effacement
					}
				}
			}

			int i = 0;
			while (i < getTracks().getSize()) {

				System.out.println("coord track: " + getTracks().getTrack(i)
						.getLat() + " " + getTracks().getTrack(i).getLon());
				String username = getTracks().getTrack(i).getUsername();

				if ((getTracks().getTrack(i)
						.getRating() <= 3) && !(getTracks().getTrack(i)
						.getUsername().equals("tracegps"))) {

					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, false));
				} else {
					AuthorIconManager.getInstance().addIfNeeded(username,
							AuthorIcon.iconFromUsername(username, true));
				}

				GeoPoint loc = ReferenceLocation.getReferenceLocation();
				
				float distance = GeoUtils.distanceBetween((double) getTracks().getTrack(i)
						.getLat() / 1E6, (double) getTracks().getTrack(i)
						.getLon() / 1E6, (double) loc.getLatitudeE6()
						/ 1E6, (double) loc.getLongitudeE6() / 1E6);
				getTracks().getTrack(i).setLenght(distance);

				i++;

			}

			switch (order) {

			case 1:
			case 2: {
				orderOnDifficulty(order);
				break;
			}

			// distance
			case 3:
			case 4: {
				orderOnDistance(order);
				break;
			}

			// lenght
			case 5:
			case 6: {
				orderOnLenght(order);

				break;
			}
			// time
			case 7:
			case 8: {

				orderOnTime(order);
				break;
			}
			// stars
			case 9:
			case 10: {
				orderOnStar(order);

				break;
			}
			// medals
			case 11:
			case 12: {
				orderOnGold(order);

				break;
			}

			}

			runImageDownloadAsyncTask();

			if (getTracks().getSize() == 0) {

				new AlertDialog.Builder(context).setMessage(
						R.string.no_trail_account)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										if (ApplicationSettingsManager
												.isSityTour()) {
											TrackListScreen_mid screen = (TrackListScreen_mid) context;
											screen.showTrackListType();
										}

									}
								}).show();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void runImageDownloadAsyncTask() {
		

		AuthorIconManager.getInstance().runImageDownloadAsyncTask();

	}
	
	
	/**
	 * The two bounds go to the new thread unchanged, together with the tracks list as it is at
	 * this moment.
	 */
	public void reorganizePriority(int firstBaseRemote,int lastBaseRemote){
		
		///stop old thread quickly:
		
		if (mThread != null){
			
			// The reference is dropped right after, so a stopped thread can never be stopped or
			// reused again from here.
			mThread.stopProcess();
			mThread = null;
		}
		
		
		mThread= new PriorityReorganizerThread(firstBaseRemote,lastBaseRemote,getTracks());
		
		mThread.start();
		
	}

	/**
	 *  ORDER BY DIFFICULT SCALE
	 *  
	 * @param order
	 *            (difficulty filter value)
	 */
	public void orderOnDifficulty(int order) {
		if (getTracks() != null) {

			if (order == 1) {

				tracks = getTracks().orderOnDifficultyDown();

			} else {

				tracks = getTracks().orderOnDifficultyUp();
			}

		}
	}
	/**
	 *  ORDER BY DISTANCE
	 * @param order
	 * 			(distance filter value)
	 */
	public void orderOnDistance(int order) {
		if (getTracks() != null) {

			// Code 3 selects down; any other code selects up.
			if (order == 3) {

				tracks = getTracks().orderOnDistanceDown();

			} else {

				tracks = getTracks().orderOnDistanceUp();
			}

		}
	}
	/**
	 * ORDER BY LENGTH
	 * @param order
	 * 			(length filter value)
	 */
	public void orderOnLenght(int order) {
		if (getTracks() != null) {

			// Code 5 selects down; any other code selects up.
			if (order == 5) {

				tracks = getTracks().orderOnLenghtDown();

			} else {

				tracks = getTracks().orderOnLenghtUp();
			}

		}

	}
	/**
	 * ORDER BY TIME
	 * @param order
	 * 			(time filter value)
	 */
	public void orderOnTime(int order) {
		if (getTracks() != null) {

			// Code 7 selects down; any other code selects up.
			if (order == 7) {

				tracks = getTracks().orderOnTimeDown();

			} else {

				tracks = getTracks().orderOnTimeUp();
			}

		}
	}
	/**
	 * ORDER BY STARS (PEOPLE RATES)
	 * @param order
	 * 			(stars filter value)
	 */
	public void orderOnStar(int order) {
		if (getTracks() != null) {

			// Here the mapping is inverted: code 9 selects orderOnStarUp and any other code
			// selects orderOnStarDown.
			if (order == 9) {

				tracks = getTracks().orderOnStarUp();

			} else {

				tracks = getTracks().orderOnStarDown();

			}

		}
	}
	/**
	 * ORDER BY MEDAL
	 * @param order
	 * 			(medal filter value)
	 */
	public void orderOnGold(int order) {
		if (getTracks() != null) {

			// Code 11 selects the up order and sets isGold; any other code selects down and clears
			// it.
			if (order == 11) {

				isGold = true;
				tracks = getTracks().orderOnGoldUp();

			} else {

				isGold = false;
				tracks = getTracks().orderOnGoldDown();

			}

		}

	}
	
	/**
	 *  Returns number of items
	 *  
	 *  @return int number  
	 */
	public int getCount() {
		if (getTracks() != null) {
			return getTracks().getSize();
		}
		return 0;
	}

	/**
	 *  Returns Item by position
	 *  
	 *  @param int position
	 */
	public Object getItem(int position) {
		// Returns the boxed position, not the Track; callers use getTrack for the track itself.
		return position;
	}

	/**
	 *  Returns Item Id
	 *  
	 *  @param int position
	 *  @return int id
	 */
	public long getItemId(int position) {
		// The id is the position, so it changes whenever the list is reordered or filtered.
		return position;
	}

	/**
	 * Returns Track Object by position
	 * 
	 * @param int position
	 * @return Track track
	 */
	public Track getTrack(int position) {
		// No bounds check here; an out-of-range position is handled, or not, by Tracks.getTrack.
		return getTracks().getTrack(position);
	}

	
	/**
	 * Get ArrayList of track IDs
	 * 
	 * @return ArrayList<Integer> track_ids.
	 */
	public ArrayList<Integer> getTrackIDs() {
		// IDs come out in the current display order; the result is an empty list when tracks, or
		// its inner list, is null.
		ArrayList<Integer> track_ids = new ArrayList<Integer>();
		if ((tracks != null) && (tracks.getTracks() != null)) {
			for (Track track : tracks.getTracks()) {
				track_ids.add(track.getTrailID());
			}
		}
		return track_ids;
	}

	/**
	 * Builds or recycles the row view for a track.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row gets a holder and an icon listener; a recycled row first drops the listener of
		// its previous author; both paths then share the binding below.
		Track track = getTracks().getTrack(position);
		S.ElementsList sl;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.item_trail, null);
			// Creates a holder and stores references to the child views.

			sl = new S.ElementsList();
			convertView.setBackgroundColor(Color.WHITE);
			// Records which author this holder's listener is registered with, so that when the row
			// is recycled the right icon can drop it.
			sl.usernameID = track.getUsername();

			sl.type = (ImageView) convertView
					.findViewById(R.id.track_typeimage);
			sl.star1 = (ImageView) convertView.findViewById(R.id.track_star1);
			sl.star2 = (ImageView) convertView.findViewById(R.id.track_star2);
			sl.star3 = (ImageView) convertView.findViewById(R.id.track_star3);
			sl.star4 = (ImageView) convertView.findViewById(R.id.track_star4);
			sl.star5 = (ImageView) convertView.findViewById(R.id.track_star5);
			

			sl.trackname = (TextView) convertView
					.findViewById(R.id.track_name);

			sl.time = (TextView) convertView
					.findViewById(R.id.track_timetext);
			// Runs once per inflated row; the time binding below overwrites it whenever the hour
			// is not negative.
			sl.time.setText(sl.time.getText() + " min");

			sl.distance = (TextView) convertView
					.findViewById(R.id.track_distancetext);

			sl.length = (TextView) convertView
					.findViewById(R.id.track_lenghttext);

			sl.bar1 = (ImageView) convertView.findViewById(R.id.track_bar1);
			sl.bar2 = (ImageView) convertView.findViewById(R.id.track_bar2);
			sl.bar3 = (ImageView) convertView.findViewById(R.id.track_bar3);
			sl.bar4 = (ImageView) convertView.findViewById(R.id.track_bar4);
			sl.bar5 = (ImageView) convertView.findViewById(R.id.track_bar5);

			sl.NoDifficultyText = (TextView) convertView
					.findViewById(R.id.NoDifficultyText);

			sl.downloadedFrame = (LinearLayout) convertView
					.findViewById(R.id.downloadedFrameText);

			sl.typeProgress = (ProgressBar) convertView
					.findViewById(R.id.track_imageprogress);

			sl.imgMedal = (ImageView) convertView.findViewById(R.id.imgMedal);

			// A null or empty username gets the default icon and no spinner.
			if (track.getUsername() == null
					|| track.getUsername().equals("")) {

				sl.type.setImageResource(R.drawable.fenvelin40);
				sl.typeProgress.setVisibility(View.GONE);
			} else {

				AuthorIcon ai = AuthorIconManager.getInstance()
						.getForUsername(track.getUsername());
				if (ai != null) {

					// The listener is keyed by the holder; once the image arrives it sets the
					// drawable and hides the spinner.
					ai.addListener(sl, new AuthorIconListener() {

						@Override
						public void onImageAvailable(S.ElementsList slTemp,
								Drawable d) {
							slTemp.type.setImageDrawable(d);
							slTemp.typeProgress.setVisibility(View.GONE);

						}
					});
				}

			}

			sl.authorTxt = (TextView) convertView
					.findViewById(R.id.track_author);

			// Set only when the row is first inflated, so a recycled row keeps the id from its
			// first position.
			convertView.setId(position + 10000);

			convertView.setTag(sl);
		} else {
			// Without this removal, a late icon from the row's previous author could overwrite the
			// image of the track now shown.
			sl = (S.ElementsList) convertView.getTag();
			// Removing listeners for previous view if exist
			AuthorIcon ai = AuthorIconManager.getInstance().getForUsername(
					sl.usernameID);
			if (ai != null) {
				ai.removeListenerBindedTo(sl);
			}
					
			
			sl.usernameID = track.getUsername();

			// lecture de l'icône
			if (track.getUsername() == null
					|| track.getUsername().equals("")) {

				sl.type.setImageResource(R.drawable.fenvelin40);
				sl.typeProgress.setVisibility(View.GONE);
			} else {

				ai = AuthorIconManager.getInstance().getForUsername(
						track.getUsername());
				if (ai != null) {

					ai.addListener(sl, new AuthorIconListener() {

						@Override
						public void onImageAvailable(S.ElementsList slTemp,
								Drawable d) {
							slTemp.type.setImageDrawable(d);
							slTemp.typeProgress.setVisibility(View.GONE);

						}
					});
				}
			}

		}

		// medal
		if (track.getRating() < 3) {

			sl.imgMedal.setVisibility(View.GONE);
		} else if (track.getRating() == 3) {

			sl.imgMedal.setVisibility(View.VISIBLE);
			sl.imgMedal.setImageResource(R.drawable.quality_vip);

		} else if (track.getRating() > 3) {

			sl.imgMedal.setVisibility(View.VISIBLE);
			sl.imgMedal.setImageResource(R.drawable.quality_gold);

		}

		// difficulté
		if (track.getDifficulty() < 0) {
			sl.NoDifficultyText.setVisibility(View.VISIBLE);
			sl.NoDifficultyText.setText(" N/A");
			sl.bar1.setVisibility(View.GONE);
			sl.bar2.setVisibility(View.GONE);
			sl.bar3.setVisibility(View.GONE);
			sl.bar4.setVisibility(View.GONE);
			sl.bar5.setVisibility(View.GONE);
		} else {
			sl.NoDifficultyText.setVisibility(View.GONE);
			
			if (track.getDifficulty() >= 0)
				sl.bar1.setImageResource(R.drawable.img_progressbar_on);
			else
				sl.bar1.setImageResource(R.drawable.img_progressbar_off);

			if (track.getDifficulty() >= 1)
				sl.bar2.setImageResource(R.drawable.img_progressbar_on);
			else
				sl.bar2.setImageResource(R.drawable.img_progressbar_off);

			if (track.getDifficulty() >= 2)
				sl.bar3.setImageResource(R.drawable.img_progressbar_on);
			else
				sl.bar3.setImageResource(R.drawable.img_progressbar_off);

			if (track.getDifficulty() >= 3)
				sl.bar4.setImageResource(R.drawable.img_progressbar_on);
			else
				sl.bar4.setImageResource(R.drawable.img_progressbar_off);

			if (track.getDifficulty() >= 4)
				sl.bar5.setImageResource(R.drawable.img_progressbar_on);
			else
				sl.bar5.setImageResource(R.drawable.img_progressbar_off);

			sl.bar1.setVisibility(View.VISIBLE);
			sl.bar2.setVisibility(View.VISIBLE);
			sl.bar3.setVisibility(View.VISIBLE);
			sl.bar4.setVisibility(View.VISIBLE);
			sl.bar5.setVisibility(View.VISIBLE);
		}

		sl.trackname.setText(track.getName());

		// calcul du temps de parcours
		int hour = (int) (track.getTime() / 60);
		int min = (int) (track.getTime() % 60);
		NumberFormat format = DecimalFormat.getIntegerInstance();
		format.setMaximumIntegerDigits(2);
		format.setMinimumIntegerDigits(2);
		if (hour >= 0) {
			if (min > 0) {

				sl.time.setText(format.format(hour) + ":"
						+ format.format(min));
			} else if (min == 0 && hour > 0) {

				sl.time.setText(format.format(hour) + ":"
						+ format.format(min));
			} else {

				sl.time.setText("N/A");
			}
		}

		sl.distance.setSingleLine(true);
		SharedPreferences settings = FenvelinApplication.getPreferences();
		settings.getString("language", FenvelinApplication.getGlobalResources()
				.getString(R.string.current_language));
		// distance
		if (track.getLength() > 0) {
			String distancestring = "";

			float distancekm = (float) (track.getLength() / 1000.0);
			if (distancekm < 10) {
				NumberFormat distanceformat = DecimalFormat.getInstance();
				distanceformat.setMaximumFractionDigits(1);
				distancestring = distanceformat.format(distancekm) + " Km";
			} else {
				int distanceround = Math.round(distancekm);
				distancestring = distanceround + " Km";
			}

			String strdistance = mContext
					.getString(R.string.proximity_a)
					+ " " + distancestring;
			// Strips that marker wherever it appears in the proximity text.
			strdistance = strdistance.replace("NOT_TRANSLATED ", "");
			sl.distance.setText(strdistance);
		} else {
			sl.distance.setText("N/A");

		}

		// longueur
		double trackdistance = track.getDistance();
		if (trackdistance > 0) {
			double trackdistancekm = trackdistance / 1000.0;
			if (trackdistancekm < 10) {
				NumberFormat trackdistanceformat = DecimalFormat
						.getInstance();
				trackdistanceformat.setMaximumFractionDigits(1);
				sl.length.setText(trackdistanceformat
						.format(trackdistancekm) + " Km");
			} else {

				long trackdistanceround = Math.round(trackdistancekm);
				sl.length.setText(trackdistanceround + " Km");
			}

		} else {

			sl.length.setText("N/A");
		}

		// étoiles

		if (track.getRating() >= 1)
			sl.star1.setImageResource(R.drawable.ic_starfull);
		else
			sl.star1.setImageResource(R.drawable.ic_staroff);

		if (track.getRating() >= 2)
			sl.star2.setImageResource(R.drawable.ic_starfull);
		else
			sl.star2.setImageResource(R.drawable.ic_staroff);

		if (track.getRating() >= 3)
			sl.star3.setImageResource(R.drawable.ic_starfull);
		else
			sl.star3.setImageResource(R.drawable.ic_staroff);

		if (track.getRating() >= 4)
			sl.star4.setImageResource(R.drawable.ic_starfull);
		else
			sl.star4.setImageResource(R.drawable.ic_staroff);

		if (track.getRating() >= 5)
			sl.star5.setImageResource(R.drawable.ic_starfull);
		else
			sl.star5.setImageResource(R.drawable.ic_staroff);

		
		// The local screen never touches this frame, so there it keeps whatever visibility the
		// layout or a recycled row left.
		if (ScreenId == 800 || ScreenId == 801) {

			if (TrackUtils.isTrackLocal(track.getTrailID())) {

				sl.downloadedFrame.setVisibility(View.VISIBLE);
			} else {
				sl.downloadedFrame.setVisibility(View.GONE);
			}
		}

		// This sets the image again after the listener step: a cached author image is shown at
		// once, a missing one shows the spinner until the listener fills it in, and tracks with a
		// null username or no registered icon get the default drawable.
		Drawable im;
		if (track.getUsername() != null
				&& AuthorIconManager.getInstance().getForUsername(
						track.getUsername()) != null) {

			im = AuthorIconManager.getInstance()
					.getForUsername(track.getUsername()).image;
		} else {

			im = FenvelinApplication.getGlobalResources().getDrawable(
					R.drawable.fenvelin40);
		}

		if (im == null) {
			sl.typeProgress.setVisibility(View.VISIBLE);
		} else {
			sl.typeProgress.setVisibility(View.GONE);
		}

		sl.type.setImageDrawable(im);
		
		convertView.setBackgroundColor(Color.WHITE);

		// Owner wins unless it is "" or " "; then the username is used unless it is blank too;
		// otherwise the author is N/A.
		if (track.getOwner().equals("") || track.getOwner().equals(" ")) {

			if (track.getUsername().equals("")
					|| track.getUsername().equals(" ")) {

				sl.authorTxt.setText(FenvelinApplication.getApplication()
						.getString(R.string.TrackscreenAuteur)
						+ " " + "N/A");
			} else {

				sl.authorTxt
						.setText(FenvelinApplication.getApplication()
								.getString(R.string.TrackscreenAuteur)
								+ " "
								+ track.getUsername());
			}
		} else {

			sl.authorTxt
					.setText(FenvelinApplication.getApplication()
							.getString(R.string.TrackscreenAuteur)
							+ " " + track.getOwner());
		}

		return convertView;
	}

	/**
	 * Linear scan that returns the index of the first track with this trail ID, or -1; on a match
	 * i is pushed past the end to leave the loop.
	 */
	public int getPosition(int trailID) {
		int pos = -1;
		for (int i = 0; i < getTracks().getSize(); i++) {

			if (getTracks().getTrack(i).getTrailID() == trailID) {

				pos = i; // trouvé
				i = getTracks().getSize() + 1;
			}
		}
		return pos;
	}

	/**
	 * All the adapter's own code reads the list through this accessor.
	 */
	public Tracks getTracks() {
		return tracks;
	}
}
