/*
 * Reaches SimpleCaptureActivity the way the app does, through the Dispatcher, then answers its
 * scanner request by running the real ScannerActivity on a synthetic camera frame. Each test
 * encodes a different text as a QR code and checks what the capture activity gives back: a result
 * code, a saved preference or a dialog. Results are carried back by hand with receiveResult,
 * because Robolectric only records the activities that are started.
 */
package qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.main.Dispatcher;
import com.fenvelin.main.ScannerActivity;
import com.fenvelin.service.sub.ServiceTestState;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Started as the home screen's QR code item does: home (147) gives 142 to the Dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCaptureActivityTest {

	private Dispatcher dispatcher;
	private Intent captureRequest;
	private SimpleCaptureActivity capture;
	private Intent scanRequest;

	@Before
	public void setUp() throws Exception {
		ServiceTestState.newProcess();
		dispatcher = Robolectric.buildActivity(Dispatcher.class).setup().get();
		// The Dispatcher's first started activity gets 147 back and the next one gets 142; the
		// Dispatcher then starts the capture activity.
		shadowOf(dispatcher).receiveResult(shadowOf(dispatcher).getNextStartedActivityForResult().intent, 147, null);
		shadowOf(dispatcher).receiveResult(shadowOf(dispatcher).getNextStartedActivityForResult().intent, 142, null);
		captureRequest = shadowOf(dispatcher).getNextStartedActivityForResult().intent;
		capture = Robolectric.buildActivity(SimpleCaptureActivity.class, captureRequest).setup().get();
		// The Intent that the capture activity starts as soon as it is created; scan() builds the
		// scanner from it.
		scanRequest = shadowOf(capture).getNextStartedActivityForResult().intent;
	}

	/** A 640x480 NV21 camera preview frame, white, holding a QR code of the text. */
	private static byte[] frame(String text) throws Exception {
		// NV21 stores a full 640×480 luminance plane followed by half as many bytes of interleaved
		// chroma, hence the factor 3/2.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				if (m.get(x, y))
					nv21[(y + 90) * 640 + x + 170] = 0;
		return nv21;
	}

	/** Runs the real scanner on a camera frame holding the text, and hands its result back. */
	private void scan(String text) throws Exception {
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scanRequest).setup().get();
		scanner.onPreviewFrame(frame(text), Camera.open());
		// Whatever code and Intent the scanner finished with are handed to the capture activity as
		// its scan result.
		shadowOf(capture).receiveResult(scanRequest, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
	}

	@Test
	public void trailCodeOpensThatTrail() throws Exception {
		assertEquals(ScannerActivity.class.getName(), scanRequest.getComponent().getClassName());
		scan("https://www.trailsite.example/tours/rando-col-du-lac-42.html");
		assertEquals(1009, shadowOf(capture).getResultCode());
		// The capture activity's 1009 is passed on to the Dispatcher, which opens the track
		// screen.
		shadowOf(dispatcher).receiveResult(captureRequest, 1009, null);
		Intent trail = shadowOf(dispatcher).getNextStartedActivityForResult().intent;
		assertEquals("com.fenvelin.main.TrackScreen", trail.getComponent().getClassName());
		assertEquals(100042, trail.getIntExtra("track", 0));
	}

	@Test
	public void websiteCodeIsHandedBackToCaller() throws Exception {
		scan("www.example.org/hiking");
		assertEquals(147, shadowOf(capture).getResultCode());
		assertEquals("http://www.example.org/hiking", FenvelinApplication.getPreferences().getString("qrcode-url", ""));
	}

	@Test
	public void unknownTextIsShown() throws Exception {
		scan("Refuge des Aiguilles");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Refuge des Aiguilles", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void catalogueCodeOpensUserCatalogue() throws Exception {
		scan("http://www.tours-portal.example/tours/user/jdoe");
		assertEquals(1010, shadowOf(capture).getResultCode());
		// The user page address is rewritten into the https mobile list for that user.
		assertEquals("https://www.tours-portal.example/tours/mobilelist-jdoe.html",
				PreferencesManager.getInstance().getStringForPreference("trails_catalog_url"));
	}

	@Test
	public void cancelledScanReturnsToCaller() {
		shadowOf(capture).receiveResult(scanRequest, Activity.RESULT_CANCELED, null);
		// A cancelled scan still ends the capture activity with 147.
		assertEquals(147, shadowOf(capture).getResultCode());
	}
}
