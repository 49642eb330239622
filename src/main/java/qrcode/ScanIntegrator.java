package qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvelin.main.ScannerActivity;
import com.google.zxing.BarcodeFormat;

/**
 * Class permettant l'execution du scanner QR et le traitement de résultat
 *
 */
public class ScanIntegrator {

	private Context mContext;

	public static final int REQUEST_CODE = 500;

	public static final int REQUEST_INSTALL = 601;

	public static final int QR_CODE_TYPES = 602;

	/**
	 * Constructeur de la classe
	 * 
	 * @param parent
	 *            context de l'activité appelant la classe
	 */
	public ScanIntegrator(Context parent) {
		mContext = parent;

	}

	/**
	 * Methode statique permettant de parser le résultat obtenu après activité
	 * 
	 * @param requestCode
	 *            code appelant l'activité
	 * @param resultCode
	 *            résultat de l'activité (OK, annulé, etc.) fourni par l'OS
	 * @param intent
	 *            données fournie en retour par le service android invoqué
	 * @return une instance de la classe ScanResult permettant de traiter par la
	 *         suite le résultat
	 */
	public static ScanResult parseActivityResult(int requestCode,
			int resultCode, Intent intent) {
		// Stays null unless requestCode is REQUEST_CODE, so callers must null-check the result.
		ScanResult resArray = null;

		if (requestCode == REQUEST_CODE) {

			if (resultCode == Activity.RESULT_OK) {
				// Extras may be absent and come back null; ScanResult receives them unchanged.
				String contents = intent.getStringExtra("SCAN_RESULT");
				String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");
				byte[] rawBytes = intent.getByteArrayExtra("SCAN_RESULT_BYTES");

				resArray = new ScanResult(contents, formatName, rawBytes);
			}

			else {
				// A non-OK result still yields a ScanResult built with no arguments, not null.
				resArray = new ScanResult();

			}
		}

		return resArray; // null si le requestCode n'est pas REQUEST_CODE
	}

	/**
	 * Lance l'activité de scan pour le type de code donné
	 * 
	 * @param scanType
	 *            type de code à scanner
	 */
	public void initiateScan(BarcodeFormat scanType) {
		// Launches ScannerActivity directly; the format travels as the enum name in SCAN_TYPE.
		Intent it = new Intent( mContext, ScannerActivity.class);
		// The cast requires the constructor's context to be an Activity, or a ClassCastException
		// is thrown here.
		it.putExtra("SCAN_TYPE", scanType.name());
		((Activity) mContext).startActivityForResult(it, REQUEST_CODE);
	}
}
