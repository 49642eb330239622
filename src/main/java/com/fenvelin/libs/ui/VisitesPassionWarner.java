/*
 * Runs a check-and-download sequence for the remote content identified as "VisitesPassion",
 * "VisitesPassion_DB" and "VisitesPassion_Photos" through the RemoteDataManager singleton, with
 * this object registered as the event listener. The factory locks screen orientation and keeps the
 * CPU awake, and finalizeWarner reverses both and unregisters. run either ends at once, when a
 * static flag says the catalog already answered, or asks whether the catalog is ready. Replies
 * arrive in onRemoteDataManagerEvent, which shows progress, asks questions, starts downloads or
 * sets ignore flags and asks again, until status 102 on the catalog notifies the WarnerListener
 * activity.
 */
package com.fenvelin.libs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.fragments.dialog.AlertDialogFragment;
import com.fenvelin.fragments.dialog.ProgressDialogFragment;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.MessagesManager;
import com.fenvelin.libs.managers.RemoteDataManager;
import com.fenvelin.libs.managers.RemoteDataManagerListener;
import com.fenvelin.libs.util.GLog;
import com.fenvelin.libs.util.PowerUtils;
import com.fenvelin.moredata.RemoteContentDescriptor;
import com.sity.R;
import com.fenvelin.libs.util.AndroidUtils;
import com.fenvelin.libs.util.ArrayUtils;

/**
 * Also serves as the AlertDialogFragment callback, so fragment-based questions are routed to
 * onDialogClicked by tag.
 */
public class VisitesPassionWarner implements RemoteDataManagerListener, AlertDialogFragment.Callbacks {
	
	private Activity mActivity;
	private boolean mHasBeenAccepted;
	/**
	 * The plain progress dialog now on screen, or null; it is used only when mIsFragment is false.
	 */
	private ProgressDialog mCurrentProgressDialog;
	/**
	 * Chooses between a ProgressDialogFragment tagged "DownloadOrUpdate" and a plain
	 * ProgressDialog; the factory sets it to false.
	 */
	private boolean mIsFragment = false;
	/**
	 * Set only when the activity implements WarnerListener; otherwise warnListener does nothing.
	 */
	private WarnerListener mListener;
	
	/**
	 * Static, so it is shared by every warner in the process: once the catalog reports 102, later
	 * calls to run skip the remote check entirely.
	 */
	private static boolean __alreadyAnsweredVisitesPassionQuestions = false;
		
	/**
	 * Private so that instances come only from the factory, which performs the listener
	 * registration and the locks that finalizeWarner undoes.
	 */
	private VisitesPassionWarner() {
	}
	
	/**
	 * Registers with the manager before run is called, so no reply to the readiness request is
	 * missed. Orientation stays locked and CPU sleep stays disabled until finalizeWarner runs.
	 */
	public static VisitesPassionWarner buildNewVisitesPassionWarner(Activity activity) {
		VisitesPassionWarner vpw = new VisitesPassionWarner();
		RemoteDataManager.getInstance().addListener(vpw);
		GLog.v("VisitesPassionDownload", "Adding listeners to new Warner.");
		if (activity instanceof WarnerListener) vpw.mListener = (WarnerListener)activity;
		vpw.mIsFragment = false;
		
		vpw.mActivity = activity;
		AndroidUtils.lockScreenOrientation(vpw.mActivity);
		PowerUtils.setCPUSleepEnabled(false);
		return vpw;
	}
	
	/**
	 * The fast path notifies the listener and finalizes synchronously with no dialog. The other
	 * path returns at once, and the answer comes later through onRemoteDataManagerEvent.
	 */
	public void run() {
		GLog.v("VisitesPassionDownload", "Run the Visites Passion Warner...");
		if (__alreadyAnsweredVisitesPassionQuestions) {
			warnListener();
			finalizeWarner();
		} else {
			showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
			GLog.v("VisitesPassionDownload", "Asking if Remote Content is ready to use");	
			RemoteDataManager.getInstance().askRemoteContentReadyToUse(this, "VisitesPassion");
		}
	}
	
	/**
	 * Guarded by mActivity, which the factory always sets, so the manager registration and both
	 * locks are released together.
	 */
	public void finalizeWarner() {
		if (mActivity != null) {
			RemoteDataManager.getInstance().removeListener(this);
			AndroidUtils.unlockScreenOrientation(mActivity);
			PowerUtils.setCPUSleepEnabled(true);
		}
	}
	
	@Override
	public void onRemoteDataManagerEvent(String identifier, int status, Object data) {
		
		// general Visites Passion Catalog
		if (identifier.equals("VisitesPassion")) {
			dismissProgressDialog();
			// The only place that sets the static flag; the listener is told before this warner
			// unregisters.
			if (status == 102) {
				warnListener();
				__alreadyAnsweredVisitesPassionQuestions = true;
				finalizeWarner();
			} 
		}
		
		
		// Visites Passion Database
		else if (identifier.equals("VisitesPassion_DB")) {
			dismissProgressDialog();
			if (status == 101) {
				// Without a connection the warner shows a message and finalizes without notifying
				// the listener.
				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.download_in_progress), ProgressDialog.STYLE_SPINNER);
					RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_DB");
				} else {
					MessagesManager.showSimpleMessage(mActivity, R.string.alert_no_internet_connection);
					finalizeWarner();
				}
				
			} else if (status == 100) {
				// Status 100 leaves the choice to the user through askQuestionUpdateDB.
				dismissProgressDialog();
				askQuestionUpdateDB();
			} else if (status == 300) {
				// Status 300 hands control back to the catalog readiness check, whose reply drives
				// the next step.
				dismissProgressDialog();
				showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
				RemoteDataManager.getInstance().askRemoteContentReadyToUse(this, "VisitesPassion");
				
				
			} else if (status == 200) {
				// Status 200 ends the sequence through showErrorMessage, and the listener is not
				// notified.
				dismissProgressDialog();
				showErrorMessage();
			}
		} 
		
		
		// Visites Passion Photos
		else if (identifier.equals("VisitesPassion_Photos")) {
			if (status == 101) {
				GLog.v("VisitesPassionDownload", "Received message STATUS_DOWNLOAD_AVAILABLE");
				dismissProgressDialog();
				if (FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
					GLog.v("VisitesPassionDownload", "Connection is enabled");
					// Read only inside the connected branch, and used only when Wi-Fi is off.
					RemoteContentDescriptor rcd = RemoteDataManager.getInstance().getRemoteContentDescriptorForIdentifier("VisitesPassion_Photos");
					if (FenvelinConnectivityManager.getInstance().isWifiEnabled()) {
						GLog.v("VisitesPassionDownload", "Wifi is enabled");
						showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.downloading_photos), ProgressDialog.STYLE_HORIZONTAL);
						RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_Photos");
					} else { // Wifi disabled
						GLog.v("VisitesPassionDownload", "Wifi is disabled");
						// On mobile data the descriptor's mode decides: AskIfNotWireless prompts
						// and All downloads. Any other mode leaves no dialog open and sends no
						// request.
						if (rcd.getMode() == RemoteContentDescriptor.RemoteContentDownloadMode.AskIfNotWireless) {
							dismissProgressDialog();
							askQuestionDownloadOrUpdatePhotos();
						} else if (rcd.getMode() == RemoteContentDescriptor.RemoteContentDownloadMode.All){
							showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.downloading_photos), ProgressDialog.STYLE_HORIZONTAL);
							RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_Photos");
						}
					}
					
				} else {
					GLog.v("VisitesPassionDownload", "Connection is disabled");
					// With no connection the photos are marked as ignored for this listener before
					// the catalog is re-checked, so the sequence can go on without them.
					RemoteDataManager.getInstance().setIgnoreFlags(this, ArrayUtils.buildArray("VisitesPassion_Photos"));
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
					RemoteDataManager.getInstance().askRemoteContentReadyToUse(this, "VisitesPassion");
				}
		
			} else if (status == 100) {
				dismissProgressDialog();
				askQuestionDownloadOrUpdatePhotos();
			} else if (status == 300) {
				dismissProgressDialog();
				showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
				RemoteDataManager.getInstance().askRemoteContentReadyToUse(this, "VisitesPassion");
				
			} else if (status == 103) {
				// download progress, data holds the percentage
				changeProgressDialogValue(FenvelinApplication.getGlobalResources().getString(R.string.downloading_photos), ((Integer) data).intValue());
				
			} else if (status == 200) {
				dismissProgressDialog();
				showErrorMessage();
			} 
		}
	}

	
	
	/**
	 * Yes starts the photo download under a horizontal bar. No marks the photos as ignored and
	 * re-checks the catalog. Nothing is shown without an activity.
	 */
	private void askQuestionDownloadOrUpdatePhotos() {
		if (mActivity != null) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(FenvelinApplication.getGlobalResources().getString(R.string.ask_download_visitespassion_photos_mobile));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {                                     
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.downloading_photos), ProgressDialog.STYLE_HORIZONTAL);
					RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_Photos");
					
					dialog.dismiss();
				}
				
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RemoteDataManager.getInstance().setIgnoreFlags(VisitesPassionWarner.this, ArrayUtils.buildArray("VisitesPassion_Photos"));
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
					RemoteDataManager.getInstance().askRemoteContentReadyToUse(VisitesPassionWarner.this, "VisitesPassion");
					
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	/**
	 * Same pattern as the photo question, but No ignores both the database and the photos before
	 * re-checking the catalog.
	 */
	private void askQuestionUpdateDB() {
		if (mActivity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setMessage(FenvelinApplication.getGlobalResources().getString(R.string.ask_download_sitytour_data_update));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {                                     
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.download_in_progress), ProgressDialog.STYLE_SPINNER);
					RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_DB");
					
					dialog.dismiss();
				}
				
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RemoteDataManager.getInstance().setIgnoreFlags(VisitesPassionWarner.this, ArrayUtils.buildArray("VisitesPassion_DB", "VisitesPassion_Photos"));
					showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
					RemoteDataManager.getInstance().askRemoteContentReadyToUse(VisitesPassionWarner.this, "VisitesPassion");
					
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
	/**
	 * Finalizes right after the message, so the warner unregisters and releases the locks without
	 * calling the listener.
	 */
	private void showErrorMessage() {
		if (mActivity != null) {
			MessagesManager.showSimpleMessage(mActivity, R.string.title_sitytour_download_failed);
			
			finalizeWarner();
		}
	}
	
	@Deprecated
	private void showProgressMessageWithString(String msg, int progressStyle) {
		createProgressDialog(msg, progressStyle);
	}
	
	
	/**
	 * Called only on the 102 path and on the fast path of run.
	 */
	private void warnListener() {
		if (mListener != null) mListener.onWarnerFinishRoutine();
	}

	
	/**
	 * Mirrors the two AlertDialog questions by tag: which == 0 counts as yes and any other value
	 * as no. Unlike the Yes buttons there, yes here starts the download without showing a progress
	 * dialog.
	 */
	@Override
	public void onDialogClicked(DialogInterface dialog, int which, String tag) {
		if (tag.equals("QuestionUpdateDB")) {
			if (which == 0) {
				RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_DB");
			} else {
				RemoteDataManager.getInstance().setIgnoreFlags(VisitesPassionWarner.this, ArrayUtils.buildArray("VisitesPassion_DB", "VisitesPassion_Photos"));
				showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
				RemoteDataManager.getInstance().askRemoteContentReadyToUse(VisitesPassionWarner.this, "VisitesPassion");
			}
		} else if (tag.equals("QuestionDownloadOrUpdatePhotos")) {
			if (which == 0) {
				RemoteDataManager.getInstance().askRemoteContentDownload("VisitesPassion_Photos");	
			} else {
				RemoteDataManager.getInstance().setIgnoreFlags(VisitesPassionWarner.this, ArrayUtils.buildArray("VisitesPassion_Photos"));
				showProgressMessageWithString(FenvelinApplication.getGlobalResources().getString(R.string.checking_for_update), ProgressDialog.STYLE_SPINNER);
				RemoteDataManager.getInstance().askRemoteContentReadyToUse(VisitesPassionWarner.this, "VisitesPassion");
			}
		}
	}

	/**
	 * A cancelled fragment question sends no request, so no further event is asked for.
	 */
	@Override
	public void onDialogCanceled(DialogInterface dialog, String tag) {
		
	}
	
	
	/**
	 * In plain mode the field is cleared after dismissal, so a second call does nothing; any
	 * exception while dismissing is swallowed.
	 */
	private void dismissProgressDialog() {
		if (mActivity != null) {
			try {
				if (mIsFragment) {
					MessagesManager.removeDialog((FragmentActivity) mActivity, "DownloadOrUpdate");
				} else if (mCurrentProgressDialog != null) {
					mCurrentProgressDialog.dismiss();
					mCurrentProgressDialog = null;
				}
			} catch (Exception e) {}
		}
	}
	
	
	/**
	 * Fragment mode adds a non-cancelable fragment tagged "DownloadOrUpdate" and commits it
	 * allowing state loss. Plain mode overwrites mCurrentProgressDialog without dismissing the old
	 * dialog, so callers dismiss first. The cancel listener asks the manager to cancel all three
	 * downloads.
	 */
	private void createProgressDialog(String msg, int progressStyle) {
		try {
			if (mActivity != null) {
				if (mIsFragment) {
					FragmentActivity fa = (FragmentActivity) mActivity;
					
					ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder();
					builder.setCancelable(false);
					builder.setIndeterminate(false);
					builder.setProgressStyle(progressStyle);
					builder.setMessage(msg);
					FragmentTransaction tr = fa.getSupportFragmentManager().beginTransaction();
					tr.add(builder.create(), "DownloadOrUpdate");
					try {
						tr.commitAllowingStateLoss();
					} catch (Exception e) {}
				}
				else {
					ProgressDialog builder = new ProgressDialog(mActivity);
					builder.setCancelable(false);
					builder.setIndeterminate(false);
					builder.setProgressStyle(progressStyle);
					builder.setMessage(msg);
					
					// Stored before show so that dismissProgressDialog and
					// changeProgressDialogValue can find it.
					mCurrentProgressDialog = builder;
					mCurrentProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							RemoteDataManager.getInstance().askCancelRemoteContentDownload("VisitesPassion");
							RemoteDataManager.getInstance().askCancelRemoteContentDownload("VisitesPassion_DB");
							RemoteDataManager.getInstance().askCancelRemoteContentDownload("VisitesPassion_Photos");
						}
					});
					mCurrentProgressDialog.show();
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The maximum is fixed at 100, so value is a percentage. In fragment mode nothing happens if
	 * no fragment with the tag, or no dialog, exists yet.
	 */
	private void changeProgressDialogValue(String msg, int value) {
		if (mActivity != null) {
			if (mIsFragment) {
				FragmentActivity fa = (FragmentActivity) mActivity;
				
				ProgressDialogFragment pdf = (ProgressDialogFragment)fa.getSupportFragmentManager().findFragmentByTag("DownloadOrUpdate");
				if (pdf != null) {
					ProgressDialog pd = (ProgressDialog)pdf.getDialog();
					if (pd != null) {
						pd.setProgress(value);
						pd.setMax(100);
						pd.setMessage(msg);
					}
				}

			} else if (mCurrentProgressDialog != null) {
				mCurrentProgressDialog.setMax(100);
				mCurrentProgressDialog.setProgress(value);
				mCurrentProgressDialog.setMessage(msg);
			}
		}
	}
}
