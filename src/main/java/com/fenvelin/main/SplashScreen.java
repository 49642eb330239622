/*
 * Runs the startup sequence behind a configurable splash image and ends by finishing with a result
 * code for the activity that launched it. Control passes from onCreate through permission
 * requests, an optional device tip and a RedirectTimeBomb check. Only timeBombBypassed starts the
 * background chain initialisationStep1, initialisationStep2 and start, which checks the login,
 * repairs or migrates the files cache and validates the licence. Background steps never touch
 * views directly: they set the shared message or migrationprogress field and post a code to
 * handler, which runs on the UI thread. The final handler cases choose the result: 105 for the
 * login screen, or 100, 147 or 100000 plus a trail id.
 */
package com.fenvelin.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.globals.S;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.DownloadItem;
import com.fenvelin.libs.PrivacyPolicyUtils;
import com.fenvelin.libs.SubscriptionInfo;
import com.fenvelin.libs.UserIncidents;
import com.fenvelin.libs.UserReviews;
import com.fenvelin.libs.app.App;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.libs.devicescompatibility.HuaweiProtectedApps;
import com.fenvelin.libs.managers.AccountManager;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.FilesDBManager;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.FenvelinNotificationManager;
import com.fenvelin.libs.managers.MapsSubscriptionsManager;
import com.fenvelin.libs.managers.MessagesActionListener;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.libs.managers.ProgressListener;
import com.fenvelin.libs.managers.StorageManager;
import com.fenvelin.libs.maps.compatibility.MaptilesProvider;
import com.fenvelin.libs.permissions.GLVPermissionsManager;
import com.fenvelin.libs.timebomb.RedirectTimeBomb;
import com.fenvelin.libs.timebomb.RedirectTimeBombListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.PowerUtils;
import com.fenvelin.service.ServiceRunner;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.quatador.libs.util.ApplicationStorageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.acra.ACRA;

public class SplashScreen extends Activity implements ProgressListener, RedirectTimeBombListener, MessagesActionListener {
	public static final int DIALOG_PERMISSIONS_EXPLAINATION_BEFORE_REQUEST = 1001;
	public static final int DIALOG_PERMISSIONS_EXPLAINATION_AFTER_REQUEST = 1002;
	
	/********************************** TIME_OUT : Thread + Handler ***************************/
	protected static final int SPLASHTIME = 50;
	/**
	 * Set to this activity in onCreate and used by the handler and worker threads to build dialogs
	 * and toasts, so nothing may post to handler before onCreate assigns it.
	 */
	private Context mContext;
	private RedirectTimeBomb mTimeBomb;

	/**
	 * Codes posted to handler from worker threads. The literal codes 100, 105 and 122 are handled
	 * in the same switch but have no named constant.
	 */
	private final int MSG = 1;
	private final int ERROR_NO_CONNECTION = 3;
	private final int START_MSG = 4;
	private final int STOP_MSG = 5;
	private final int REBUILD_CACHE = 9;
	private final int FINISHED_REBUILDING_CACHE = 10;
	private final int ASK_DOWNLOAD_UPDATE = 11;
	private final int ERROR_UPDATE_SERVER_UNAVAILABLE = 12;
	private final int ERROR_UPDATE_NO_CONNECTION = 13;
	private final int ERROR_UPDATE_DOWNLOAD_FAILED = 14;
	private final int SHOW_UPDATE_DOWNLOAD_PROGRESS = 15;
	private final int REFRESH_UPDATE_DOWNLOAD_PROGRESS = 16;
	private final int HIDE_UPDATE_DOWNLOAD_PROGRESS = 17;
	private final int UPDATE_DOWNLOAD_SUCCEEDED = 18;
	private final int MIGRATE_CACHE = 19;
	private final int FINISHED_MIGRATING_CACHE = 20;
	private final int UPDATE_MIGRATE_CACHE_PROGRESS = 21;
	/**
	 * Shared between worker threads and the handler. Assign it before posting MSG or START_MSG,
	 * because the handler reads the field only when the message runs, not when it is sent.
	 */
	private String message = "";
	private Button btnStart;
	private SharedPreferences settings;
	private ProgressDialog progressdialog = null;
	ProgressDialog pd;
	private Object sync;
	private boolean needdownloaddb = false;
	private boolean needdownloadcontent = false;
	private Timer timer = null;
	private ArrayList<DownloadItem> filestodownload = null;
	private int nfilestodownload = 0;
	private int ndownloadedfiles = 0;
	/**
	 * Read by the hideSplashScreen thread. It stops the wait loop early once it becomes false.
	 */
	boolean _active = true;
	/**
	 * Set only by showStartButton and cleared on the first click, so repeated taps on the start
	 * button act once.
	 */
	private boolean can_click_on_start = false;
	/**
	 * Starts true and is set false in initialisationStep1 when a login is required or rejected.
	 * The start button then leads to the login screen instead of the map or menu.
	 */
	private boolean loginok = true;
	/**
	 * Written by onProgressChanged on the migration thread and read as a fraction by the handler:
	 * 0.37 is shown as 37 %.
	 */
	private double migrationprogress = 0;

	/*
	 * Handler progress do fecho
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Created while the activity is being built on the main thread, so every case below runs
		// on the UI thread, even when a background thread posted the code.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ERROR_NO_CONNECTION:
				warnNoConnectionForLicenceActivation();
				break;
			case MSG:
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case START_MSG:
				MessagesManager.showToastMessage(mContext, message);
				break;
			case STOP_MSG:
				MessagesManager.hideLastToastMessage();
				break;
			// The rebuild runs on its own thread while a non-cancelable dialog blocks the UI.
			// FINISHED_REBUILDING_CACHE later dismisses that same progressdialog.
			case REBUILD_CACHE:
				progressdialog = new ProgressDialog(mContext);
				progressdialog.setCancelable(false);
				progressdialog.setMessage(getString(R.string.rebuilding_cache));
				progressdialog.show();
				GLog.i("filesdbmanager", "starting rebuilding cache");
				Thread threadrebuildcache = new Thread() {
					public void run() {
						FilesDBManager.rebuildCache();
						handler.sendEmptyMessage(FINISHED_REBUILDING_CACHE);
					};
				};
				threadrebuildcache.setName("rebuildcache");
				threadrebuildcache.start();
				break;
			case FINISHED_REBUILDING_CACHE:
				progressdialog.dismiss();
				GLog.i("filesdbmanager", "cache rebuilt");
				// initialisationStep2bis leads into start(), which waits on network licence
				// checks, so it is moved off the UI thread here.
				Thread thfinishedrebuilding = new Thread(new Runnable() {
					public void run() {
						initialisationStep2bis();
					}
				});
				thfinishedrebuilding.start();
				break;
			// The activity is passed to migrateCache as its progress listener, so
			// onProgressChanged posts UPDATE_MIGRATE_CACHE_PROGRESS while this dialog is showing.
			// The progress starts at zero for each migration.
			case MIGRATE_CACHE:
				migrationprogress = 0;
				progressdialog = new ProgressDialog(mContext);
				progressdialog.setCancelable(false);
				progressdialog.setMessage(getString(R.string.migrating_cache).replace("DYNAMIC_PROGRESS", "..."));
				progressdialog.show();
				GLog.i("filesdbmanager", "starting cache migration");
				Thread threadmigratecache = new Thread() {
					public void run() {
						FilesDBManager.migrateCache((SplashScreen)SplashScreen.this.mContext);
						handler.sendEmptyMessage(FINISHED_MIGRATING_CACHE);
					};
				};
				threadmigratecache.setName("migratecache");
				threadmigratecache.start();
				break;
			case FINISHED_MIGRATING_CACHE:
				progressdialog.dismiss();
				GLog.i("filesdbmanager", "cache migration finished");
				Thread thfinishedmigrating = new Thread(new Runnable() {
					public void run() {
						initialisationStep2bis();
					}
				});
				thfinishedmigrating.start();
				break;
			case UPDATE_MIGRATE_CACHE_PROGRESS:
				// Example: migrationprogress 0.456 gives (int)45.6 = 45, and the placeholder
				// becomes "- 45 %". Failures while updating the dialog text are ignored.
				int progresspercent = (int)(migrationprogress*100);
				try {
					progressdialog.setMessage(getString(R.string.
							migrating_cache).
							replace("DYNAMIC_PROGRESS", "- " + progresspercent + " %"));
				} catch (Exception e) {
				}
				break;
			// Licence and cache checks are done. This marks the app ready, then either waits for
			// the start button (warning enabled) or goes straight on.
			case 100:
				PreferencesManager.getInstance().putBooleanForPreference("ready_to_start", true);
				GLog.i("ready_to_start", "true");
				boolean showwarning = PreferencesManager.getInstance().getBooleanForPreference("showWarningAtStart");
				if (showwarning)
					showStartButton();
				else
					showMapOrMenu();				
				break;
			// Posted when login is missing or refused. If the warning is shown first, the start
			// button later calls loadLogScreen, because loginok is false.
			case 105:// login required
				boolean showwarning2 = PreferencesManager.getInstance().getBooleanForPreference("showWarningAtStart");
				if (showwarning2)
					showStartButton();
				else
					loadLogScreen();
				break;
			// Posted for licence status 1. Confirming removes the installed licence, opens the
			// shop page in a browser and finishes with RESULT_OK.
			case 122:// redirect to shop
				AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
				builder2.setMessage(R.string.message_redirecting_to_store).
				setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// clear the installed licence so that it gets installed again
						MapsSubscriptionsManager.removeInstalledLicense();
						String username = PreferencesManager.getInstance().getStringForPreference("username", "");
						String password = PreferencesManager.getInstance().getStringForPreference("password", "");
						String language = Locale.getDefault().getLanguage();
						// Any language other than fr or nl is sent as en.
						if (!(language.equals("fr") || language.equals("nl"))) {
							language = "en"; // arbitrary default language
						}
						String shopurl = "https://store.example/DefaultMobile.aspx?" +
								"category=" + ApplicationSettingsManager.getStringForSetting("shop_category") +
								"&Language=" + language +
								"&Username=" + username +
								"&Password=" + password;
						Intent myIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(shopurl));
						startActivity(myIntent);
						setResult(RESULT_OK);
						finish();
					}
				});
				builder2.show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//report ACRA
		ACRAUtils.reportOnCreate(this);
		FenvelinApplication application = (FenvelinApplication)FenvelinApplication.getApplication();
		application.getAnalyticsTracker();
		
		// Cleared here and set true only in handler case 100, so the flag shows whether this
		// startup reached the ready state.
		PreferencesManager.getInstance().putBooleanForPreference("ready_to_start", false);
		GLog.i("ready_to_start", "false");
		setTheme(android.R.style.Theme_Light_NoTitleBar); // remove splash screen
															// title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		mContext = this;

		RelativeLayout layoutSplash = (RelativeLayout) findViewById(R.id.splashLayout);
		String splashfilename = ApplicationSettingsManager.getStringForSetting("splash_image");
		// getIdentifier returns 0 when no drawable has the configured name.
		int resid = getResources().getIdentifier(splashfilename, "drawable",
				getPackageName());
		layoutSplash.setBackgroundResource(resid);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Shown after initialisation in both the ready path and the login-required path.
				// loginok decides which screen follows.
				if (can_click_on_start) {
					can_click_on_start = false;
					if (loginok)
						showMapOrMenu();
					else
						loadLogScreen();
				}
			}
		});
		btnStart.setVisibility(View.GONE);
		TextView tvMessage = (TextView) findViewById(R.id.txtTitle);
		// The privacy URL replaces the to_replace placeholder inside HTML text. LinkMovementMethod
		// makes the resulting links tappable.
		tvMessage.setText(Html.fromHtml(ApplicationSettingsManager.getStringForSetting("warning_company_name") +
				" " +		
				getString(R.string.fenvelin_warning).replace("to_replace", PrivacyPolicyUtils.getPrivacyPolicyUrl()))
				);
		tvMessage.setMovementMethod(new LinkMovementMethod());
		tvMessage.setLinkTextColor(Color.GREEN);

		ImageView ivLogo = (ImageView) findViewById(R.id.ivLogo);
		String logofilename = ApplicationSettingsManager.getStringForSetting("splash_logo");
		// An empty splash_logo setting hides the logo instead of looking up a resource.
		if (!logofilename.equals("")) {
			resid = getResources().getIdentifier(logofilename, "drawable",
					getPackageName());
			ivLogo.setImageResource(resid);
		} else {
			ivLogo.setVisibility(View.GONE);
		}

		ArrayList<String> permissionsToExplain = GLVPermissionsManager.getPermissionsNeedingExplaination(this);
		// Each of the three branches either continues to
		// checkHuaweiProtectedAppsOrRunPreninitialisation or stops. Stopped paths resume from a
		// dialog button or from onRequestPermissionsResult.
		if (permissionsToExplain.size() > 0) {
			//explain that permissions will be asked and prevent proceeding until permissions request is done
			explainPermissions(permissionsToExplain, true);
		} else {
			boolean permissionsAsked = GLVPermissionsManager.askForPermissionsIfNeeded(this);
			if (permissionsAsked) {
				//needed permissions have been explained before and are being asked, prevent proceeding until request is done
			} else {
				//all permissions are already granted, we don't need to explain, go head!
				checkHuaweiProtectedAppsOrRunPreninitialisation();
			}
		}
	}

	/**
	 * The tip is shown only when HuaweiProtectedApps.isHuaweiDevice() is true and the API level is
	 * below 24. Its dismissal reaches onTipDismissed, which then runs runPreInitialisation, so
	 * pre-initialisation runs on both paths.
	 */
	public void checkHuaweiProtectedAppsOrRunPreninitialisation() {
		if (HuaweiProtectedApps.isHuaweiDevice() && Build.VERSION.SDK_INT < 24) {
			GLog.i("huaweiprotectedapps", "Huawei device detected");
			MessagesManager.showTipIfNeeded(this, "huawei_protected_apps", this, null, getString(R.string.yes), getString(R.string.no));
		} else {
			runPreInitialisation();
		}
	}
	
	private static boolean isCallable(Intent intent) {
		List<ResolveInfo> list = App.getApplication().
				getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 101 is handled. Other codes fall through and leave startup stopped.
		switch (requestCode) {
		case 101:
			int npermissionsdenied = 0;
			// Counts denials. For example, results {GRANTED, DENIED, DENIED} give 2, which leads
			// to the after-request explanation.
			for (int returnvalue : grantResults) {
				if (returnvalue == PackageManager.PERMISSION_DENIED)
					npermissionsdenied++;
			}
			if (npermissionsdenied == 0) {
				GLog.i("permissions", "all permissions have been granted by user");
				//path 1
				ServiceRunner.startService();
				//path 2
				checkHuaweiProtectedAppsOrRunPreninitialisation();
			} else {
				GLog.i("permissions", npermissionsdenied + " permissions have been denied by user :");
				// The list to explain is taken from GLVPermissionsManager again, not from the
				// permissions array passed to this callback.
				ArrayList<String> permissionsToAsk = GLVPermissionsManager.getPermissionsToAsk();
				for (String permission : permissionsToAsk) {
					GLog.i("permissions", permission);
				}
				//we explain and ask how to proceed: exit or edit preferences
				explainPermissions(permissionsToAsk, false);
			}
			break;
		}
	}
	
	/**
	 * Builds one message from a header, one line per permission group found, and, after a refused
	 * request, a closing question. The before-request dialog only offers OK. The after-request
	 * dialog offers Edit, which asks again, and Exit, which finishes with RESULT_OK.
	 */
	private void explainPermissions(ArrayList<String> permissions, final boolean beforeRequest) {
		GLog.i("permissions", "explaining permissions :");
		for (String permission : permissions) {
			GLog.i("permissions", permission);
		}
		String explaination = "";
		if (beforeRequest) {
			explaination += getString(R.string.permission_explaination_header_before_request) + "\n\n";
		} else {
			explaination += getString(R.string.permission_explaination_header_after_request) + "\n\n";
		}
		// Fine and coarse location share one explanation line, as do read and write storage, so
		// each group appears at most once.
		boolean androidpermissiongroup_location = (permissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION)
				|| permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION));
		boolean androidpermissiongroup_storage = (permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
				|| permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		boolean androidpermissiongroup_phone = (permissions.contains(Manifest.permission.READ_PHONE_STATE));
		boolean androidpermissiongroup_camera = (permissions.contains(Manifest.permission.CAMERA));
		if (androidpermissiongroup_location) {
			explaination += "- " + getString(R.string.permission_explaination_location) + "\n\n";
		}
		if (androidpermissiongroup_storage) {
			explaination += "- " + getString(R.string.permission_explaination_storage) + "\n\n";
		}
		if (androidpermissiongroup_phone) {
			explaination += "- " + getString(R.string.permission_explaination_phone_state) + "\n\n";
		}
		if (androidpermissiongroup_camera) {
			explaination += "- " + getString(R.string.permission_explaination_camera);
		}
		//add the small sentence ending the middle part if we are after a permission request
		if (!beforeRequest) {
			explaination += getString(R.string.permission_explaination_question_after_request);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_permissions_explaination);
		builder.setMessage(explaination);
		// The dialog cannot be cancelled, so startup only continues through one of its buttons.
		builder.setCancelable(false);
		int positiveButtonTitle = android.R.string.ok;
		if (!beforeRequest) {
			positiveButtonTitle = R.string.word_edit;
		}
		builder.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//ask for the missing permissions
				GLVPermissionsManager.askForPermissionsIfNeeded(SplashScreen.this);
			}
		});
		if (!beforeRequest) {
			builder.setNegativeButton(R.string.word_exit, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SplashScreen.this.setResult(RESULT_OK);
					SplashScreen.this.finish();
				}
			});
		}
		builder.show();
	}

	private void runPreInitialisation() {
		// getInstance() is called again when no binder is held. Its return value is discarded, so
		// any effect comes from the call itself.
		if (ServiceRunner.getInstance().getBinder() == null) {
			ServiceRunner.getInstance();
		}
		
		// Directories are created before TrackRecorder is initialised. The time bomb check comes
		// last, and initialisation continues only through timeBombBypassed.
		ApplicationStorageUtils.createDirectoriesIfNeeded();
		TrackRecorder.getInstance().init();
		mTimeBomb = new RedirectTimeBomb(this, this);
		mTimeBomb.checkAndDisplay();
	}
	
	private void runInitialisation() {
		// The whole initialisation chain runs on this thread, because it makes login, server and
		// licence calls that can block.
		Thread t = new Thread(new Runnable() {
			public void run() {
				initialisationStep1();
			}
		});
		t.start();
	}
	
	private void showStartButton() {
		can_click_on_start = true;
		btnStart.setVisibility(View.VISIBLE);
		// Swaps the please-wait panel for the warning panel, and enables the start button.
		LinearLayout llWarning = (LinearLayout) findViewById(R.id.llWarning);
		LinearLayout llPleaseWait = (LinearLayout) findViewById(R.id.llPleaseWait);
		llWarning.setVisibility(View.VISIBLE);
		llPleaseWait.setVisibility(View.GONE);
	}

	private void initialisationStep1() {
		settings = getSharedPreferences("PrefFile", 0);

		// Runs on the initialisation thread, so the toast is shown by posting MSG to the handler.
		if (ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed")) {
				message = getString(R.string.please_wait);
				handler.sendEmptyMessage(MSG);
		}
		setUnlock();
		setLanguage();

		boolean is_sitytour = (ApplicationSettingsManager.isSityTour() && !ApplicationSettingsManager.isSityTourSpecific());
		// A login is required when a purchase is needed or when isSityTour() is true and
		// isSityTourSpecific() is false. Otherwise loginok stays true.
		if (!ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed") && !is_sitytour) {
			loginok = true;
		} else {
			if (settings.getBoolean("registered", false)) {
				// We have to check the login with the server. If it's still valid
				// then display the map.
				// else redirect to login.
				if (FenvelinConnectivityManager.getInstance().isWifiEnabled()) {

					String mDeviceId = AndroidUtils.getDeviceID();

					AccountManager accountManager = new AccountManager(
							settings.getString("username", ""),
							settings.getString("password", ""), mDeviceId);
					int ret;

					try {
						ret = accountManager.tryLogin();

						// A non-zero login result clears "registered". It blocks startup (loginok
						// false) only when is_sitytour is false.
						if (ret != 0) {
							if(!is_sitytour)
								loginok = false;
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("registered", false);
							editor.commit();
						}
					} catch (Exception e) { }
				}
			} else if (!is_sitytour) { // not registered and not SityTour
				loginok = false;
			}
		}

		// Either continue on this same thread, or post 105 so the UI thread shows the warning or
		// the login screen.
		if (loginok) {
			initialisationStep2();
		} else {
			handler.sendEmptyMessage(105);
		}
	}

	private void initialisationStep2() {
		// CPU sleep stays disabled during the cache checks and is enabled again in start(). On the
		// migrate and rebuild paths this happens only after the work finishes.
		PowerUtils.setCPUSleepEnabled(false);
		//database file and directory setup
		GLog.i("filesdbmanager", "initializing");
		// An old database is migrated, and nothing else is checked. A cache directory with an
		// invalid database is rebuilt. Both run asynchronously through the handler, which resumes
		// at initialisationStep2bis.
		if(FilesDBManager.isExistingOldDatabase()) {
			GLog.i("filesdbmanager", "existing valid old database");
			handler.sendEmptyMessage(MIGRATE_CACHE);
		} else {
			if (FilesDBManager.isExistingCacheDir() && !FilesDBManager.isDatabaseValid()) {
				GLog.i("filesdbmanager", "rebuild needed");
				handler.sendEmptyMessage(REBUILD_CACHE);
			} else {
				// A valid database with no cache directory is first marked invalid, then
				// recreated. An invalid database with no directory is only recreated. In both
				// cases the flow continues synchronously below.
				if (!FilesDBManager.isExistingCacheDir() && FilesDBManager.isDatabaseValid()) {
					GLog.i("filesdbmanager", "database valid but no cache directory - invalidating and recreating database");
					FilesDBManager.setDatabaseValid(false);
					FilesDBManager.recreateDatabase(true);
				} else if (!FilesDBManager.isDatabaseValid()) {
					GLog.i("filesdbmanager", "database invalid - recreating it");
					FilesDBManager.recreateDatabase(true);
				}
				initialisationStep2bis();
			}
		}
	}

	private void initialisationStep2bis() {
		start();
	}
	
	private void start() {
		GLog.i("filesdbmanager", "starting");
		// storeCategories runs on the UI thread. The thread below waits 60 seconds, sends reviews
		// off the UI thread, then posts sendIncidents back to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UserIncidents.storeCategories();
			}
		});
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {Thread.sleep(1000*60);} catch (InterruptedException e) {}
				UserReviews.sendReviews();
				SplashScreen.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserIncidents.sendIncidents();
					}
				});
			}
		}, "thread_send_reviews");
		t.start();
		PowerUtils.setCPUSleepEnabled(true);

		if (ApplicationSettingsManager.getBooleanForSetting("is_purchase_needed")) {
			// The timeout is 5 when a licence is installed and -1 otherwise. The same value is
			// passed to both the server-ready check and the subscription check.
			int timeout = 5;
			boolean islicenseinstalled = MapsSubscriptionsManager.isLicenseInstalled();
			if (!islicenseinstalled)
				timeout = -1;
			boolean isserverready = MapsSubscriptionsManager.isServerReady(timeout);
			if (isserverready) {
				message = getString(R.string.splash_checking_licence);
				handler.sendEmptyMessage(START_MSG);
				SubscriptionInfo info = MapsSubscriptionsManager.checkSubscriptionValidity(timeout);
				handler.sendEmptyMessage(STOP_MSG);
				// Status 0 is a valid subscription: the remaining days are shown, the online mode
				// is re-evaluated and 100 is posted. Status 1 shows the expired message and posts
				// 122 for the shop. Any other status is reported silently when connected, then
				// treated like the timeout case below.
				if(info.status == 0) {
					message = getString(R.string.alert_days_left).replace("DYNAMIC_DAYS_LEFT", "" + info.remainingdays);
					handler.sendEmptyMessage(MSG);
					UpdateOnlineOffline();
					handler.sendEmptyMessage(100);
				}
				else {
					if(info.status == 1) {
						message = getString(R.string.alert_geoportail_licence_expired);
						handler.sendEmptyMessage(MSG);
					} 
					if(info.status == 1) { // redirect to shop
						handler.sendEmptyMessage(122);
					}
					else {
						// unexpected licence status from the server
						Exception e = new Exception("Unhandled licence status from server");
						if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
							ACRA.getErrorReporter().handleSilentException(e);
						}
						if(MapsSubscriptionsManager.isLicenseInstalled()) {
							UpdateOnlineOffline();
							handler.sendEmptyMessage(100);
						} else {
							handler.sendEmptyMessage(ERROR_NO_CONNECTION);
						}
					}
				}
			} else {
				// server not ready within the timeout
				Exception e = new Exception("Timeout checking server ready");
				if(FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
					ACRA.getErrorReporter().handleSilentException(e);
				}
				// With no server answer, startup continues only if a licence is already installed.
				// Otherwise the no-connection dialog is shown and the activity finishes.
				if(MapsSubscriptionsManager.isLicenseInstalled()) {
					UpdateOnlineOffline();
					handler.sendEmptyMessage(100);
				}
				else {
					handler.sendEmptyMessage(ERROR_NO_CONNECTION);
				}
			}
		}
		else {
			// No purchase is needed, so no licence check is done and startup goes straight to the
			// ready state.
			handler.sendEmptyMessage(100);
		}
	}

	private void UpdateOnlineOffline() {
		boolean online = settings.getBoolean("online", true);
		FenvelinConnectivityManager conn = FenvelinConnectivityManager.getInstance();
		// The mode is re-evaluated only when the stored preference is online, or when no map tiles
		// are stored. A user who chose offline and has tiles keeps offline mode. Online mode needs
		// a connection, a ready tile server and free storage of at least 10.
		if (online || (FilesDBManager.getAllMaptilesCount() == 0)) {
			if (!(conn.isConnectionEnabled()) || !(MaptilesProvider.checkServerReady())
					|| !(StorageManager.getFreeStorageSpace() >= 10))
				online = false; // no connection, server or storage => must be working in offline
								// mode
			else
				// connection, server and storage available => online mode
				online = true;
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("online", online);
			editor.commit();
		}
	}
	
	private void warnNoConnectionForLicenceActivation() {
		// Shown when no licence is installed and the server could not be reached. OK finishes the
		// activity with RESULT_OK.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(R.string.no_connection_for_licence_activation)
		.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
				finish();
			}
		}).show();
	}

	/**
	 * Does nothing if settings has not been loaded. It is called only after initialisationStep1
	 * has assigned it.
	 */
	private void setUnlock() {
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("mapLocked", false);
			editor.commit();
		}
	}

	/**
	 * A stored language replaces the default locale and the base context configuration. Strings
	 * loaded after this call use that language. Without a stored language the device locale stays.
	 */
	private void setLanguage() {
		if (settings != null) {
			String lang = settings.getString("language", null);
			if (lang != null) {
				Locale locale = new Locale(lang);
				Locale.setDefault(locale);
				Configuration config = new Configuration();
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
			}
		}
	}

	private void confirmOnline() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.confirm_switch_online_title)
				.setMessage(R.string.confirm_switch_online)
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked Yes */
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean("online", true);
								editor.commit();
								synchronized (sync) {
									notify();
								}
							}
						})
				.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								/* User clicked No */
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putBoolean("online", false);
								editor.commit();
								synchronized (sync) {
									notify();
								}
							}
						}).show();
	}

	/**
	 * Result 105 tells the launching activity to open the login screen.
	 */
	private void loadLogScreen() {
		setResult(105);
		finish();
	}

	private void showMapOrMenu() {
		// The notification action and trail id are read and cleared before use, so they take
		// effect on a single start only.
		int randoid = FenvelinApplication.getPreferences().getInt("rando-id", -1);
		String action = FenvelinApplication.getPreferences().getString("notif-action", "");
		SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
		ed.putInt("rando-id", -1);
		ed.remove("notif-action");
		ed.commit();
		// All three notification actions select the "Carte" menu and finish with result 100. Any
		// other action goes through hideSplashScreen with the stored id.
		if(action.equals("showMap")) {
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();
		} else if(action.equals("showPOI")) {
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();				
		} else if(action.equals("showRecord")) {
			S.setCurrentMenu("Carte", false);
			setResult(100);
			finish();						
		} else {
			hideSplashScreen(randoid);
		}
	}

	private void hideSplashScreen(final int trailid) {
		// thread for displaying the SplashScreen
		Thread splashTread = new Thread() {
			@Override
			public void run() {
				int waited = 0;
				try {
					// SPLASHTIME is 50 and each pass sleeps 100, so a single pass raises waited to
					// 100 and ends the loop. The splash therefore stays about 100 ms longer.
					while (_active && (waited < SPLASHTIME)) {
						sleep(100);
						if (_active) {
							waited += 100;
						}
					}
				} catch (InterruptedException e) {
					// do nothing
				} finally {
					// With no trail id, result 147 is used when showMenuAtStart (default true) is
					// set and no file_to_open is pending; otherwise 100. With an id, for example
					// 42, the result is 100042.
					if (trailid == -1) {
						boolean showMenu = FenvelinApplication.getPreferences().getBoolean("showMenuAtStart", true);
						if (showMenu && PreferencesManager.getInstance().getStringForPreference("file_to_open", "").equals("")) {
							setResult(147);
						} else {
							setResult(100);
						}
					} else {
						int id = trailid + 100000;
						setResult(id);
					}
					finish();
				}
			}
		};
		splashTread.start();
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses the last toast dialog that MessagesManager is holding, so it does not outlive
		// this activity's window.
		if (MessagesManager.lasttoastalertdialog != null) {
			MessagesManager.lasttoastalertdialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The notification is shown only when the app has actually gone to the background and
		// isSityTour() or isSityTourSpecific() is true.
		if(AndroidUtils.isApplicationSentToBackground(this) &&
		   (ApplicationSettingsManager.isSityTour() || ApplicationSettingsManager.isSityTourSpecific())) {
			FenvelinNotificationManager.firstNotifyGPSInactive();
		}
	}

	/**
	 * Processes the back key.
	 * 
	 * @param keyCode
	 *            The key code.
	 * @param event
	 *            The event.
	 * @return True if backkey.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// check if the back key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back at any step abandons startup and finishes with RESULT_OK, the same code used by
			// the exit buttons.
			setResult(Activity.RESULT_OK);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgressChanged(double progress) {
		// Called from the migration thread. The value is stored and the dialog update is posted,
		// because only the UI thread may change the dialog.
		migrationprogress = progress;
		handler.sendEmptyMessage(UPDATE_MIGRATE_CACHE_PROGRESS);
	}

	@Override
	public void timeBombResponse(int response) {
		// Only logged; startup does not continue from this callback.
		GLog.v("SplashScreen", "RedirectTimeBomb Response " + response);
	}

	@Override
	public void timeBombBypassed() {
		// The only place the initialisation chain is started, after the time bomb check lets
		// startup through.
		runInitialisation();
		
		GLog.v("SplashScreen", "RedirectTimeBomb ByPassed!");
	}

	@Override
	public void onTipDismissed(String tip_identifier,
			Object data_for_callback, boolean positive) {
		// The positive answer runs the protected-apps action first. Both answers then go on to
		// pre-initialisation.
		if (positive) {
			HuaweiProtectedApps.huaweiProtectedApps();
		}
		runPreInitialisation();
	}
}
