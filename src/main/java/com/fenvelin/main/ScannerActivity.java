/*
 * Opens the camera in onResume and releases it in onPause. The preview starts once both camera and
 * surface exist, from whichever callback comes second. Every preview frame goes to a reader
 * limited to the one requested format. The first decoded code ends the activity with its text,
 * format name and raw bytes.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * Scans a code of the format named by the extra SCAN_TYPE with the camera: each preview frame is
 * decoded with zxing until one holds a code, which is returned with RESULT_OK in SCAN_RESULT,
 * SCAN_RESULT_FORMAT and SCAN_RESULT_BYTES. Back, or no camera, returns RESULT_CANCELED.
 */
public class ScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final MultiFormatReader mReader = new MultiFormatReader();
	private Camera mCamera;
	private SurfaceHolder mHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// SCAN_TYPE must be a BarcodeFormat constant name; valueOf throws on null or an unknown
		// name.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.valueOf(getIntent().getStringExtra("SCAN_TYPE"))));
		mReader.setHints(hints);
		SurfaceView preview = new SurfaceView(this);
		mHolder = preview.getHolder();
		mHolder.addCallback(this);
		setContentView(preview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() returns null when there is no back-facing camera and throws when the
			// camera cannot be opened; both cases end with RESULT_CANCELED.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		mCamera.setPreviewCallback(this);
		// After a pause the surface may still exist, so surfaceCreated is not called again; the
		// preview is started here instead.
		if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
			surfaceCreated(mHolder);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mCamera != null) {
			// The callback is removed before release, so no frame reaches a released camera; null
			// also makes surfaceCreated do nothing.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The surface can appear before onResume has opened a camera, or after opening failed.
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/** Decodes a preview frame (NV21: its first width*height bytes are the luminance). */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The size is read for each frame; the whole frame is used, without horizontal flip.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			// decodeWithState applies the hints set in onCreate.
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("SCAN_RESULT", result.getText());
			intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name());
			intent.putExtra("SCAN_RESULT_BYTES", result.getRawBytes());
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException e) {
			// no code in this frame: wait for the next one
		} finally {
			// Runs after every attempt, found or not, so each frame is decoded on its own.
			mReader.reset();
		}
	}
}
