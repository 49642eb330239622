/*
 * Asks the server on a worker thread whether the app may still run, maps the state string to one
 * of three status codes and stores that status, plus the dialog texts, in the app's shared
 * preferences. Results reach the listener through a main-looper Handler: first timeBombResponse
 * with the status, then either timeBombBypassed or a non-cancelable dialog that can finish the
 * host Activity. When the request throws, the stored status is used instead, so an earlier
 * optional or mandatory answer still applies offline.
 */
package com.fenvelin.libs.timebomb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenvelin.libs.app.App;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.sityapi.SityAPI;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

public class RedirectTimeBomb {

    // Statics
    public static final int REDIRECT_TIME_BOMB_NO = 0;
    public static final int REDIRECT_TIME_BOMB_OPTIONAL = 1;
    public static final int REDIRECT_TIME_BOMB_MANDATORY = 2;

    // Privates
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private RedirectTimeBombListener mListener;
    /**
     * Both dialog button handlers cast this to Activity, so it must be one whenever a dialog can
     * be shown.
     */
    private Context mContext;

    public RedirectTimeBomb(Context context, RedirectTimeBombListener listener) {
        mListener = listener;
        mContext = context;
    }

    /**
     * Stores the status and notifies the listener, then always reports bypassed without showing a
     * dialog.
     */
    public void check() {
        checkAndDisplay(false);
    }

    public void checkAndDisplay() {
        checkAndDisplay(true);
    }

    private void checkAndDisplay(final boolean display) {

        Runnable task = new Runnable() {

            @Override
            public void run() {

                try {
                    AppAvailabilityResponse response = SityAPI.getAppAvailability();

                    String state = response.getState();

                    // An unknown state throws before setStatus, so the stored status and texts
                    // stay as they were and the catch block decides from them. A "none" answer
                    // resets the status but leaves the old texts.
                    if (state.equals("optional")) {
                        setStatus(REDIRECT_TIME_BOMB_OPTIONAL);
                        saveSettingsOfResponse(response);
                    } else if (state.equals("mandatory")) {
                        setStatus(REDIRECT_TIME_BOMB_MANDATORY);
                        saveSettingsOfResponse(response);
                    } else if (state.equals("none")) {
                        setStatus(REDIRECT_TIME_BOMB_NO);
                    } else {
                        throw new Exception("UnknownValueResponse: Value is unknown. Must be none, optional or mandatory");
                    }

                    // getStatus rereads the value just committed, so the listener gets the same
                    // status that later failed requests fall back on.
                    warnListenerWithResponse(getStatus());

                    if (display == false) {
                        warnListenerBypassed();
                    } else {
                        if (getStatus() == REDIRECT_TIME_BOMB_NO) {
                            warnListenerBypassed();
                        }
                        else if (getStatus() == REDIRECT_TIME_BOMB_OPTIONAL && !FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                            warnListenerBypassed();
                        } else {
                            displayAlertDialog();
                        }
                    }


                } catch (Exception e) {
                    // Reached on any exception from the request or on an unknown state. The
                    // decision above is replayed from the stored status; for example, a mandatory
                    // status saved by an earlier run with display true shows the dialog again.
                    GLog.w("RedirectTimeBomb", "TIME BOMB --- EXCEPTION " + e.toString());
                    // AUTRE CAS
                    if (isStatusSaved()) {
                        warnListenerWithResponse(getStatus());

                        if (display == false) {
                            warnListenerBypassed();
                        } else {
                            if (getStatus() == REDIRECT_TIME_BOMB_NO) {
                                warnListenerBypassed();
                            }
                            else if (getStatus() == REDIRECT_TIME_BOMB_OPTIONAL && !FenvelinConnectivityManager.getInstance().isConnectionEnabled()) {
                                warnListenerBypassed();
                            } else {
                                displayAlertDialog();
                            }
                        }
                    } else {
                        // With no stored status, NO is reported and the listener is told the check
                        // was bypassed.
                        warnListenerWithResponse(REDIRECT_TIME_BOMB_NO);
                        warnListenerBypassed();
                    }
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();

    }

    /**
     * Title, caption and link come from preferences rather than the response, which lets the
     * fallback path show the last saved texts.
     */
    private void displayAlertDialog() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // Gère le cas optionnel OU mandatory
                String buttonText = null;
                // Mandatory gets an exit button that finishes the Activity; optional gets an
                // ignore button that reports bypassed.
                if (getStatus() == REDIRECT_TIME_BOMB_MANDATORY) {
                    buttonText = App.getGlobalResources().getString(R.string.word_exit);
                } else {
                    buttonText = App.getGlobalResources().getString(R.string.word_ignore);
                }

                // The dialog is not cancelable, so it closes only through a button. Literal
                // backslash-n pairs in the caption become real line breaks.
                new AlertDialog.Builder(mContext)
                        .setTitle(getTitle())
                        .setMessage(getCaption().replace("\\n", "\n"))
                        .setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (getStatus() == REDIRECT_TIME_BOMB_MANDATORY) {
                                    ((Activity) mContext).setResult(Activity.RESULT_OK);
                                    ((Activity) mContext).finish();
                                } else {
                                    warnListenerBypassed();
                                }
                            }
                        })
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // For either status, OK opens the stored web page with ACTION_VIEW
                                // and finishes the Activity with RESULT_OK.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getWebPage()));
                                mContext.startActivity(browserIntent);
                                ((Activity) mContext).setResult(Activity.RESULT_OK);
                                ((Activity) mContext).finish();

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });
    }

    // Getters & SetteRS
    private boolean isStatusSaved() {
        // True when optional or mandatory was stored; a stored "none" counts as nothing saved.
        return getStatus() != REDIRECT_TIME_BOMB_NO;
    }

    private int getStatus() {
        return App.getPreferences().getInt("RedirectTimeBomb_Status", REDIRECT_TIME_BOMB_NO);
    }

    private String getTitle() {
        return App.getPreferences().getString("RedirectTimeBomb_Title", "");
    }

    private String getCaption() {
        return App.getPreferences().getString("RedirectTimeBomb_Caption", "");
    }

    private String getWebPage() {
        return App.getPreferences().getString("RedirectTimeBomb_WebPage", "");
    }

    private String getStoreLink() {
        return App.getPreferences().getString("RedirectTimeBomb_StoreLink", "");
    }

    private void saveSettingsOfResponse(AppAvailabilityResponse response) {
        String title = response.getTitle();
        String caption = response.getCaption();
        String webPage = response.getWebPage();
        String storeLink = response.getStoreLink();

        // commit blocks until the write is done; this runs on the worker thread.
        SharedPreferences.Editor ed = App.getPreferences().edit();
        ed.putString("RedirectTimeBomb_Title", title);
        ed.putString("RedirectTimeBomb_Caption", caption);
        ed.putString("RedirectTimeBomb_WebPage", webPage);
        ed.putString("RedirectTimeBomb_StoreLink", storeLink);
        ed.commit();
    }

    private void setStatus(int status) {
        SharedPreferences.Editor ed = App.getPreferences().edit();
        ed.putInt("RedirectTimeBomb_Status", status);
        ed.commit();
    }

    /**
     * The status is captured when the task is posted; with a null listener both notifications do
     * nothing.
     */
    private void warnListenerWithResponse(final int status) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.timeBombResponse(status);
                }
            }
        });
    }

    private void warnListenerBypassed() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mListener != null) {
                    mListener.timeBombBypassed();
                }
            }
        });
    }
}
