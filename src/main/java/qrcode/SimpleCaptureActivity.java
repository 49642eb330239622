/*
 * Runs a QR scan and turns the scanned text into a result for the screen that opened it. onCreate
 * stores the caller's "from" code and starts the scanner through ScanIntegrator. onActivityResult
 * classifies the returned text with QRCodeUtils, stores an action or URL in preferences, and
 * finishes with result 1009, 1010 or the "from" code. Invalid scans, cancellation, the back key
 * and offline errors end in backToPreviousScreen, sometimes after a dialog.
 */
package qrcode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.ACRAUtils;
import com.fenvelin.libs.connectivity.FenvelinConnectivityManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.google.zxing.BarcodeFormat;
import com.sity.R;
import com.quatador.libs.util.QRCodeUtils;

/**
 * Point d'entrée de l'activité de scan des codes QR
 *
 */
public class SimpleCaptureActivity extends Activity {

	/**
	 * Result code handed back by backToPreviousScreen.
	 */
	private int from;

	/**
	 * méthode appelée à la création de l'activité
	 * 
	 * @param savedInstanceState
	 *            état sauvegardé de l'activité
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACRAUtils.reportOnCreate(this);
		
		// Falls back to 100 when the caller passes no "from" extra.
		from = getIntent().getIntExtra("from", 100);
		ScanIntegrator integrator = new ScanIntegrator(this);
		integrator.initiateScan(BarcodeFormat.QR_CODE);
	}

	/**
	 * Methode relayée par l'OS, appelée après exécution de l'activité afin de
	 * traiter les résultats
	 * 
	 * @param requestCode
	 *            code de la requete ayant appelé l'activité
	 * @param resultCode
	 *            code du résultat de l'activité (OK, KO)
	 * @param intent
	 *            données renvoyées par l'activité
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ScanIntegrator.REQUEST_INSTALL) {
			backToPreviousScreen();
		} else {
			// retrieve scan result

			if (resultCode == Activity.RESULT_CANCELED) {
				// finish() only schedules closing, so the method keeps running below.
				backToPreviousScreen();
			}

			// Returns null for any request code other than REQUEST_CODE, which leads to the
			// invalid-scan path.
			ScanResult scanningResult = ScanIntegrator.parseActivityResult(
					requestCode, resultCode, intent);

			boolean validScan = false;
			String scanContent = null;
			if (scanningResult != null) {
				// we have a result
				scanContent = scanningResult.getContents();
				if (scanContent != null) {
					validScan = true;
					Log.i("Scanning", scanContent);
				} else {
					validScan = false;
				}
			}
			else {
				validScan = false;
			}

			if (!validScan) {
				backToPreviousScreen();
			}
			else {
				String scannedURL = scanContent;
				// Unrecognised type values fall to the default dialog branch.
				int QRType = QRCodeUtils.GetTypeResult(scannedURL);

				switch (QRType) {
				// Case 1 hands the URL's action part to executeAction, which stores it and
				// finishes with 1009.
				case 1: {
					String actionpart = QRCodeUtils.getActionPart(scannedURL);
					executeAction(actionpart);
					finish();
					break;
				}
				case 2: {
					// A trail id of 42, for example, becomes the action "t_42".
					int ID = QRCodeUtils.getTrailID(scannedURL);
					executeAction("t_" + ID);
					break;
				}
				case 3: {
					FenvelinConnectivityManager cm = FenvelinConnectivityManager
							.getInstance();
					if (cm.isConnectionEnabled()) {
						String urlfixed = scannedURL;
						if (urlfixed.startsWith("www."))
							urlfixed = "http://" + scannedURL;

						// commit() writes synchronously before finishing, and the caller gets only
						// the "from" code, so it must read "qrcode-url" itself.
						SharedPreferences.Editor ed = FenvelinApplication.getPreferences().edit();
						ed.putString("qrcode-url", urlfixed);
						ed.commit();

						backToPreviousScreen();
					} else {
						showNoInternetError();
					}

					break;
				}
				// Shows the raw text in a dialog that can't be dismissed except through OK, which
				// returns to the caller.
				case 4: {
					new android.app.AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(scannedURL)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							backToPreviousScreen();
						}
					}).show();
					break;
				}
				case 5: {
					FenvelinConnectivityManager cm1 = FenvelinConnectivityManager
							.getInstance();
					if (cm1.isConnectionEnabled()) {
						// Turning http into https lets the split match, and components[1] is the
						// text after the portal's user path, placed into the mobilelist page name.
						String scannedURLMod = scannedURL.replace("http://","https://");
						String[] components = scannedURLMod.split("https://www.tours-portal.example/tours/user/");
						String modifiedurl = "https://www.tours-portal.example/tours/mobilelist-"+components[1]+".html";
						PreferencesManager.getInstance().putStringForPreference("trails_catalog_url", modifiedurl);
						setResult(1010);
						finish();
					} else {
						showNoInternetError();
					}
					
					break;
				}
				// Same dialog as case 4 for any other type.
				default: {
					new android.app.AlertDialog.Builder(this)
					.setCancelable(false)
					.setMessage(scannedURL)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							backToPreviousScreen();
						}
					}).show();
					break;
				}
				}

			}

		}

	}

	/**
	 * Saves the action under "qrcode_requested_action" and finishes with result 1009 so the caller
	 * knows to read it.
	 */
	private void executeAction(String requestedaction) {
		PreferencesManager.getInstance().putStringForPreference("qrcode_requested_action", requestedaction);
		setResult(1009);
		finish();
	}

	/**
	 * Ferme l'activité en cours et renvoie le code de l'écran d'origine
	 */
	public void backToPreviousScreen() {
		setResult(from);
		finish();
	}

	/**
	 * Returns true for every key, so all key events are consumed here, not just Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backToPreviousScreen();
			break;
			
		}
		return true;
	}
	
	/**
	 * Used by cases 3 and 5 when there is no connection; OK returns the "from" code.
	 */
	private void showNoInternetError() {
		new android.app.AlertDialog.Builder(this)
		.setCancelable(false)
		.setMessage(R.string.alert_no_internet_connection)
		.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				backToPreviousScreen();
			}
		}).show();
	}
}
