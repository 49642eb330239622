package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

	/** A 640x480 NV21 camera preview frame, white, holding a QR code of the text when given. */
	public static byte[] frame(String text) throws Exception {
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		if (text != null) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			for (int y = 0; y < 300; y++)
				for (int x = 0; x < 300; x++)
					if (m.get(x, y))
						nv21[(y + 90) * 640 + x + 170] = 0;
		}
		return nv21;
	}

	@Test
	public void decodesQrCodeOfPreviewFrame() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ScannerActivity.class).putExtra("SCAN_TYPE", "QR_CODE");
		ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class, it).setup().get();
		Camera camera = Camera.open();

		activity.onPreviewFrame(frame(null), camera);
		assertFalse(activity.isFinishing());

		activity.onPreviewFrame(frame("Refuge des Aiguilles"), camera);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("Refuge des Aiguilles", result.getStringExtra("SCAN_RESULT"));
		assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
		assertTrue(result.getByteArrayExtra("SCAN_RESULT_BYTES").length > 0);
	}
}
