/*
 * Collects credentials and runs login or registration on a background thread. The outcome goes
 * back to the UI thread. On success the account is stored in preferences and the screen closes
 * with the login result; otherwise the error text is shown. Every way out without an account, Back
 * included, closes with the no-account result, so the caller never sees a plain cancel.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.OfferSityAccountChecker;
import com.fenvelin.libs.managers.AccountManager;
import com.fenvelin.libs.util.AndroidUtils;
import com.fenvelin.libs.util.GLog;
import com.sity.R;

/**
 * The offer page to create or log into a sity account. It ends with
 * {@link OfferSityAccountChecker#RESULT_ACTIVITY_LOGIN} once logged in or registered, or
 * {@link OfferSityAccountChecker#RESULT_ACTIVITY_NO} without an account.
 */
public class OfferSityAccountScreen extends Activity {
	private EditText etUsername;
	private EditText etPassword;
	private EditText etEmail;
	private TextView tvError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offersityaccount);
		etUsername = (EditText) findViewById(R.id.etUsername);
		etPassword = (EditText) findViewById(R.id.etPassword);
		etEmail = (EditText) findViewById(R.id.etEmail);
		tvError = (TextView) findViewById(R.id.tvError);
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(false);
			}
		});
		((Button) findViewById(R.id.btnRegister)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submit(true);
			}
		});
		Button btnLater = (Button) findViewById(R.id.btnLater);
		// The later button shows only when the caller sets askRemind; it gives the same result as
		// No.
		btnLater.setVisibility(getIntent().getBooleanExtra("askRemind", false) ? View.VISIBLE : View.GONE);
		btnLater.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close(OfferSityAccountChecker.RESULT_ACTIVITY_NO);
			}
		});
		((Button) findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close(OfferSityAccountChecker.RESULT_ACTIVITY_NO);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back also reports no account, never RESULT_CANCELED.
		close(OfferSityAccountChecker.RESULT_ACTIVITY_NO);
	}

	private void close(int result) {
		setResult(result);
		finish();
	}

	/**
	 * Logs in or registers on a worker thread; on success the account is stored in the preferences.
	 */
	private void submit(final boolean register) {
		final String username = etUsername.getText().toString().trim();
		final String password = etPassword.getText().toString();
		final String email = etEmail.getText().toString().trim();
		// Registration also needs an e-mail. Any missing field shows the unknown_user text, and no
		// request is sent.
		if (username.length() == 0 || password.length() == 0 || (register && email.length() == 0)) {
			tvError.setText(R.string.unknown_user);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				AccountManager account = register
						? new AccountManager(username, password, email, AndroidUtils.getDeviceID(), false)
						: new AccountManager(username, password, AndroidUtils.getDeviceID());
				int ret;
				try {
					// 0 means success. -2 makes the code register this device and, if that returns
					// 0, log in again.
					ret = register ? account.tryRegister() : account.tryLogin();
					if (ret == -2 && account.tryRegisterDevice() == 0) {
						// a known user on a new phone: this device is added to the account first
						ret = account.tryLogin();
					}
				} catch (Exception e) {
					GLog.w("OfferSityAccountScreen", "account check failed: " + e.getMessage());
					// -3 is set only here, for exceptions, and selects the no-connection message.
					ret = -3;
				}
				final int result = ret;
				// The error text is built on the worker thread, before the UI runnable uses it.
				final String error = ret == -3 ? getString(R.string.alert_no_internet_connection) : account.errorMessage();
				runOnUiThread(new Runnable() {
					public void run() {
						if (result == 0) {
							// Preferences are written only on success, before the screen closes.
							SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
							ed.putBoolean("registered", true);
							ed.putString("username", username);
							ed.putString("password", password);
							ed.commit();
							close(OfferSityAccountChecker.RESULT_ACTIVITY_LOGIN);
						} else {
							tvError.setText(error);
						}
					}
				});
			}
		}, "sity_account").start();
	}
}
