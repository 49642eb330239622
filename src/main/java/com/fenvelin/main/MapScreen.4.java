package com.fenvelin.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.Toast;
import com.fenvelin.displayables.LocationLayer;
import com.fenvelin.globals.S;
import com.fenvelin.libs.Localizer;
import com.fenvelin.libs.Menu.MenuItemList;
import com.fenvelin.libs.Toponym;
import com.fenvelin.libs.TrailsManager;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.db.IVectorialMapListener;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinLocationManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.BBOX;
import com.fenvelin.libs.maps.GCameraPosition;
import com.fenvelin.libs.maps.GLatLng;
import com.fenvelin.libs.maps.GMap;
import com.fenvelin.libs.maps.GMapListener;
import com.fenvelin.libs.maps.compatibility.GeoPoint;
import com.fenvelin.libs.maps.compatibility.MaptilesProvider;
import com.fenvelin.libs.maps.compatibility.OnlineListener;
import com.fenvelin.libs.showcase.ShowCaser;
import com.fenvelin.parser.GPXObject;
import com.fenvelin.parser.GeoPointer;
import com.fenvelin.parser.PointOfInterest;
import com.fenvelin.service.ServiceEventListener;
import com.fenvelin.service.ServiceRunner;
import com.fenvelin.service.QuataDorService;
import com.sity.R;
import com.quatador.libs.util.AndroidUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MapScreen extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnLongClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener, ServiceEventListener, IVectorialMapListener, GMapListener, OnlineListener, MessagesActionListener
{
	LinearLayout llTopLeft2;

	private EditText searchBox;
	AlertDialog alertSearch;
	AlertDialog resultSearchVoice;
	ArrayList<String> matches;

	private ArrayList<Toponym> toponyms;

	ImageButton btnGPS;
	Button btncancelSearch;
	Button btnokSearch;
	ImageButton micro;

	ArrayList<MenuItemList> v;

	private boolean disablecompass;

	private MapScreen mContext;

	private GMap mMap;

	private LocationLayer mLocationLayer;

	GPXObject gpxObject;

	private Timer followgpstimer;

	private Handler handler;

	
	private void menuRecordPressed() {
		if (ApplicationSettingsManager.isSityTour()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.RecorderUnavailableSityTour);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AndroidUtils.InvokeMarket(
									mContext,
									"market://search?q=fenvelin");
						}
					});
			builder.setNegativeButton(R.string.no, null);
			builder.show();

		} else {
			Intent intent = new Intent(this, ChronoInfoScreen.class);
			startActivityForResult(intent, 129);
		}
	}

	private void menuMapPressed() {
		if (!S.getCurrentMenu().equals("Carte")) {
			loadMap();
		}
	}

	private void launchMapsDownload() {
		if (MaptilesProvider.checkServerReady()) {
			showBuyScreen();
		} else {
			MessagesManager.showSimpleMessage(this,
					R.string.alert_geoportail_server_not_ready);
		}
	}

	private void search() {
		// Guards against stacking a second search dialog. The dialog is only built while online.
		if (alertSearch == null || !alertSearch.isShowing()) {
			if (FenvelinConnectivityManager.getInstance()
					.isConnectionEnabled()) {
				// Orientation stays locked while the search box and its result list are open;
				// every exit path unlocks it.
				AndroidUtils.lockScreenOrientation(this);
				PackageManager pm = getPackageManager();
				List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.searchbox, null);
				micro = (ImageButton) layout.findViewById(R.id.btnVoice);

				searchBox = (EditText) layout.findViewById(R.id.textSearch);
				searchBox.setOnKeyListener(this);
				// The microphone button is hidden when no activity can handle speech recognition,
				// so startVoiceRecognitionActivity never fires without a handler.
				if (activities.size() != 0) {
					micro.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startVoiceRecognitionActivity();
						}
					});
				} else {
					micro.setVisibility(View.GONE);
				}

				btnokSearch = (Button) layout.findViewById(R.id.btnSearch);
				btnokSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						searchLocation();
					}
				});

				btncancelSearch = (Button) layout
						.findViewById(R.id.btnCancelSearch);
				btncancelSearch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						alertSearch.dismiss();
					}
				});

				builder.setView(layout);
				alertSearch = builder.create();
				alertSearch
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								AndroidUtils.unlockScreenOrientation(mContext);
							}
						});
				alertSearch.show();
			} else {
				// Pas de connexion
				Toast.makeText(this, R.string.alert_no_internet_connection,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private void startVoiceRecognitionActivity() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
				getString(R.string.VoiceDialogSentence));
		startActivityForResult(intent, 1234);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1234) {
			if (resultCode == RESULT_OK) {
				// return list of matching Strings.
				matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The recognizer returns its candidates best first. The user picks one, which then
				// goes through the same toponym lookup as typed text.
				String[] mArray = new String[matches.size()];
				for (int i = 0; i < matches.size(); i++) {
					mArray[i] = matches.get(i);
				}
				ListAdapter listAdapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1, mArray);
				builder.setTitle(R.string.title_search_place);
				builder.setCancelable(true);
				builder.setSingleChoiceItems(listAdapter, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									final int which) {
								searchLocation(matches.get(which));
								dialog.dismiss();
							}
						});
				resultSearchVoice = builder.create();
				resultSearchVoice.show();
			}

			else if (resultCode != RESULT_CANCELED) {
				Toast.makeText(this, R.string.VoiceBadResult, Toast.LENGTH_LONG)
						.show();
			}
		} else if (requestCode == 129
				&& resultCode == 141)
		{
			runCamScreen(true);
		}

		else if (requestCode == 129
				&& resultCode == 140)
		{
			runPOIScreen(true);
		} else if (requestCode == 2000) {
			checkMapStyle();
			mMap.refresh();
		}

		// This check runs even after the branches above, so a cancelled request 5679 always exits
		// the app.
		if (requestCode == 5679 && resultCode == RESULT_CANCELED) {
			appExit();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void runPOIScreen(boolean fromCounter) {
		PointOfInterest p = new PointOfInterest();
		double x = FenvelinLocationManager.getInstance().getLongitude();
		double y = FenvelinLocationManager.getInstance().getLatitude();
		int id = TrackRecorder.getInstance().getLastIdPOI();
		// Coordinates are stored as degrees times 1e6, so latitude 50.5 becomes 50500000.0.
		p.setLat(y * 1e6);
		p.setLongitude(x * 1e6);
		// The POI number follows the last recorder POI id, so after id 4 the new point is named
		// "Point 5" with idRecorder 5.
		p.addName("all", "Point " + (id + 1));
		p.addDesc("all", "");
		p.setType("recorder");
		p.idRecorder = id + 1;
		TrackRecorder.getInstance().addPOI(p);
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Saves the index of the POI just added, the last entry, so the caller's POI screen opens
		// on it. ScreenOnlyPOI is false here and true for the camera variant.
		editor.putInt("indexPOI", TrackRecorder.getInstance().POIS.size() - 1);
		editor.putInt("newPOI", 1);
		editor.putBoolean("ScreenOnlyPOI", false);
		editor.commit();

		// When the call does not come from the counter, the caller gets an extra "from" = 1. Both
		// paths return result code 140.
		if (!fromCounter) {
			Intent data = new Intent();
			data.putExtra("from", 1);
			setResult(140, data);
		} else {
			setResult(140);
		}
		// Set before each finish() that hands control to the caller, so teardown code can tell
		// that the compass should not keep running.
		disablecompass = true;
		finish();
	}

	private void runCamScreen(boolean fromCounter) {
		PointOfInterest p = new PointOfInterest();
		double x = FenvelinLocationManager.getInstance().getLongitude();
		double y = FenvelinLocationManager.getInstance().getLatitude();
		int id = TrackRecorder.getInstance().getLastIdPOI();
		p.setLat(y * 1e6);
		p.setLongitude(x * 1e6);
		p.addName("all", "Point " + (id + 1));
		p.addDesc("all", "");
		p.setType("recorder");
		p.idRecorder = id + 1;
		TrackRecorder.getInstance().addPOI(p);
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("indexPOI", TrackRecorder.getInstance().POIS.size() - 1);
		editor.putInt("newPOI", 1);
		editor.putBoolean("ScreenOnlyPOI", true);
		editor.commit();
		MessagesManager.showToastMessage(this, R.string.please_wait);

		if (!fromCounter) {
			Intent data = new Intent();
			data.putExtra("from", 1);
			setResult(140, data);
		} else {
			setResult(140);
		}
		disablecompass = true;
		finish();
	}

	public void showTrackScreen() {
		SharedPreferences settings = getSharedPreferences("PrefFile", 0);
		int track = settings.getInt("selectedTrack", 0);
		if (track != 0) {
			// The chosen track id is encoded in the result code as 100000 + id, so track 42
			// returns 100042. A stored 0 means no track is selected.
			setResult(100000 + track);
			disablecompass = true;
			finish();
		} else {
			MessagesManager.showSimpleMessage(this, R.string.MenuNoTrail);
		}
	}

	public void searchLocation() {
		String location = searchBox.getText().toString();
		// Clears the dismiss listener first so this dismiss does not unlock orientation; the
		// orientation stays locked until the results dialog (or the no-result path) unlocks it.
		alertSearch.setOnDismissListener(null);
		alertSearch.dismiss();
		searchLocation(location);
	}

	public void searchLocation(String location) {
		toponyms = Localizer.findLocation(location);
		// A null list means no toponym was found. The orientation lock taken in search() is
		// released here because no further dialog will release it.
		if (toponyms == null) {
			Toast.makeText(this, R.string.alert_no_toponym_found,
					Toast.LENGTH_LONG).show();
			AndroidUtils.unlockScreenOrientation(mContext);
		} else {
			String[] mArray = new String[toponyms.size()];
			for (int i = 0; i < toponyms.size(); i++) {
				mArray[i] = toponyms.get(i).getName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ListAdapter listAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, mArray) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Get the current item from ListView
					View v = super.getView(position, convertView, parent);

					int color1 = Color.rgb(255, 255, 255);
					int color2 = Color.rgb(220, 255, 220);

					if (position % 2 == 0) {
						v.setBackgroundColor(color1);
					} else {
						v.setBackgroundColor(color2);
					}
					return v;
				}
			};
			builder.setTitle(R.string.title_search_place)
					.setCancelable(false)
					.setSingleChoiceItems(listAdapter, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									Toponym toponym = toponyms.get(item);
									BBOX bbox = toponym.getBbox();
									// The box is stored globally, null included, so the map can
									// draw the last search area later.
									S.lastsearchbbox = bbox;
									S.displaylastsearchbbox = true;
									// Toponyms without a bounding box are framed at a fixed zoom
									// of 15 on their point; boxed ones are fitted and the view is
									// forced flat so the box covers the screen.
									if (bbox == null) {
										disableFollowGPS();
										goToLocation(toponym.getLatitude(),
												toponym.getLongitude(), 15);

									} else {
										disableFollowGPS();
										mMap.goTo(bbox);
										
										set3D(false);
									}
									dialog.dismiss();
									// Closes the search box too, since choosing a voice result
									// opens this list while the search box may still be showing.
									alertSearch.dismiss();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			AlertDialog alert = builder.create();
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AndroidUtils.unlockScreenOrientation(mContext);
				}
			});
			alert.show();
		}
	}

	protected void goToBBOX(BBOX bbox, boolean smooth) {
		mMap.goTo(bbox);
		
		set3D(false);
	}

	protected void goToLocation(double latitude, double longitude, int zoomLevel) {
		mMap.goTo(new GLatLng(latitude, longitude), zoomLevel);
	}

	protected void goToLocation(double latitude, double longitude) {
		// Mode 1000 is used by disableFollowGPS as the non-following orientation. In that mode the
		// map jumps; otherwise it animates continuously to the new target.
		if (PreferencesManager.getInstance().getIntForPreference(
				"compassMode") != 1000)
		{
			GCameraPosition pos = new GCameraPosition();
			pos.target = new GLatLng(latitude, longitude);
			mMap.animateContinuous(pos);
		} else {
			mMap.goTo(new GLatLng(latitude, longitude));
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-up of Enter triggers the search, so one press cannot search twice.
		// Returning false lets the EditText still handle the key.
		if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_ENTER) {
			if (alertSearch != null) {
				searchLocation();
			}
		}
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back first skips an open showcase, then asks to quit on the map screen, and
			// otherwise returns to the previous menu, falling back to the welcome screen or the
			// map.
			if (ShowCaser.getInstance().isShowcaseShown()) {
				ShowCaser.getInstance().skipShowcase();
			} else {
				if (S.getCurrentMenu().equals("Carte")) {

					// The quit dialog offers a rating button only for a loaded trail with a
					// positive id that has not been reviewed, and only when the "rating_allowed"
					// setting is true (the default).
					if (gpxObject != null && gpxObject.getTrailID() > 0
							&& !UserReviews.hasActiveTrailAlreadyBeenReviewed()
							&& ApplicationSettingsManager.getBooleanForSetting(
									"rating_allowed", true)) {
						new AlertDialog.Builder(this)
								.setTitle(R.string.quit_title)
								.setMessage(R.string.quit_message_with_comment)
								.setPositiveButton(R.string.quit_title,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												appExit();
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.setNeutralButton(
										getString(R.string.word_note),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												showUserReviewDialog();
											}
										}).show();
					} else {
						new AlertDialog.Builder(this)
								.setTitle(R.string.quit_title)
								.setMessage(R.string.quit_message)
								.setPositiveButton(R.string.quit_title,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												appExit();
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.show();
					}
				} else {
					String lastmenu = S.popLastMenu();
					if (lastmenu == null) {
						if (S.lastscreenismenu) {
							showWelcomeScreen();
						} else {
							loadMap();
						}
					} else {
						loadMenu(lastmenu, false);
					}
				}
			}
			break;
		case KeyEvent.KEYCODE_SEARCH:
			// Switches to the map before opening the search box, because search results move the
			// map.
			if (!S.getCurrentMenu().equals("Carte")) {
				loadMap();
			}
			search();
			break;
		case KeyEvent.KEYCODE_PLUS:
			mMap.zoomIn();
			break;
		case KeyEvent.KEYCODE_MINUS:
			mMap.zoomOut();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	private void appExit() {
		saveMapBounds();
		setResult(RESULT_OK);
		disablecompass = true;
		finish();
	}

	private void showBuyScreen() {

		// Free space below 10 is refused up front. The unit is whatever StorageManager returns.
		if (StorageManager.getFreeStorageSpace() < 10) {
			WarnNoFreeSpace();
		} else {
			MessagesManager.showToastMessage(this, R.string.please_wait);
			setResult(115);
			disablecompass = true;
			finish();
		}
	}

	private void showTrackListScreen(final int source) {
		if (StorageManager.getFreeStorageSpace() < 10) {
			WarnNoFreeSpace();
		} else {
			if (source == 0 || source == 2) {
				MessagesManager.showToastMessage(this, R.string.please_wait, false);
			}
			// Runs off the UI thread because the trail list download blocks; failures are reported
			// through handler messages, and setResult/finish are then called from this worker
			// thread.
			new Thread(new Runnable() {
				public void run() {
					TrailsManager.cleanLists();
					int downloadresult = 0;
					
					if (source == 0 || source == 2) {
						downloadresult = TrailsManager.downloadLists();
						MessagesManager.hideLastToastMessage();
					}
					// downloadresult stays 0 for source 1, which skips the download and goes
					// straight to the result code; -3 maps to handler message 19 and every other
					// nonzero value maps to 18.
					if (downloadresult != 0) {
						try {
							if (downloadresult == -3) {
								MapScreen.this.handler.sendEmptyMessage(19);
							} else {
								MapScreen.this.handler.sendEmptyMessage(18);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
							// The result code tells the caller which list screen to open.
							// "grsentiers" uses 500 for source 0 and 300 otherwise; other apps use
							// 400, 600 or 200 for sources 0, 2 and anything else.
							if (ApplicationSettingsManager
									.getStringForSetting("app_identifier")
									.equals("grsentiers")) {
								if (source == 0) {
									setResult(500);
								} else {
									setResult(300);
								}
								
							} else {
								if (source == 0) {
									setResult(400);
								} else if (source == 2) {
									setResult(600);
								} else {
									setResult(200);
								}
							}
						
						disablecompass = true;
						finish();
					}
				}
			}).start();
		}

	}

	private void showSatInfo() {
		if (FenvelinLocationManager.getInstance().isStarted()) {
			showGpsInfoScreen();
		} else {
			MessagesManager.showSimpleMessage(this,
					R.string.warning_gps_disabled);
		}
	}

	private void showGpsInfoScreen() {
		MessagesManager.showToastMessage(this, R.string.please_wait);
		setResult(124);
		disablecompass = true;
		finish();
	}

	public void goTo(GeoPointer geoPointer) {
		goToLocation(geoPointer.getLatitude(), geoPointer.getLongitude());
	}

	public void goTo(Location location) {
		if (location != null) {
			goToLocation(location.getLatitude(), location.getLongitude());
		}
	}

	public void goTo(GeoPoint location) {
		if (location != null) {
			goToLocation(location.getLatitude(), location.getLongitude());
		}
	}

	public void enableFollowGPS() {
		enableFollowGPS(false);
	}

	public void enableFollowGPS(boolean force) {
		if (!PreferencesManager.getInstance().getBooleanForPreference(
				"gpsFollowingEnabled")
				|| force) {
			QuataDorService se = (QuataDorService) ServiceRunner
					.getInstance().getService();
			if (se != null) {
				se.getAlarmInterface().enableMapGPS();
			}
			mMap.refresh();
			refreshGPSIcon();

			llTopLeft2.setVisibility(View.VISIBLE);
		}

		refreshGPSIcon();

		if (followgpstimer == null) {
			launchFollowGPSTimer();
			launchRefreshMapTimer();
		}
	}

	public void disableFollowGPS() {
		// Stops the timers and the service alarm only if following was on, then resets the
		// orientation to mode 1000. The GPS icon is refreshed in every case.
		if (PreferencesManager.getInstance().getBooleanForPreference(
				"gpsFollowingEnabled") == true) {

			stopSuspendFollowGPSTimer();
			stopFollowGPSTimer();
			stopRefreshMapTimer();
			stopTimerRotation();

			QuataDorService se = (QuataDorService) ServiceRunner
					.getInstance().getService();
			if (se != null) {
				se.getAlarmInterface().disableMapGPS();
			}

			if (mLocationLayer != null) {
				mLocationLayer.forceRefresh();
			}
			mMap.refresh();

			btnGPS.setImageResource(R.drawable.ic_gps_off);
			onOrientationTypeChanged(1000, false);
		}
		refreshGPSIcon();
	}

	public void cadrageRando(GPXObject gpxo, boolean smooth) {
		// A null track is ignored. Otherwise following stops first so the GPS timer does not pull
		// the view away from the track's box.
		if (gpxo != null) {
			disableFollowGPS();

			BBOX bbox = gpxo.getBBox();
			mMap.goTo(bbox);
			
			set3D(false);
		}
	}

	public void cadrageRecord() {
		// Stops following before framing the recorded track's box, flattening the view so the
		// whole box is visible.
		disableFollowGPS();

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		BBOX bbox = TrackRecorder.getInstance().getBBox();
		mMap.goTo(bbox);
		
		set3D(false);
	}
}
