/*
 * Holds a scan's text; the no-argument constructor gives the cancelled result.
 */
package qrcode;

/**
 * Résultat d'un scan rendu par ScannerActivity ; sans contenu quand le scan a été annulé
 *
 */
public class ScanResult {

	private final String mContents;

	/**
	 * Passes nulls, so getContents returns null.
	 */
	public ScanResult() {
		this(null, null, null);
	}

	public ScanResult(String contents, String formatName, byte[] rawBytes) {
		mContents = contents;
	}

	/**
	 * @return le texte du code scanné, ou null si le scan a été annulé
	 */
	public String getContents() {
		return mContents;
	}
}
