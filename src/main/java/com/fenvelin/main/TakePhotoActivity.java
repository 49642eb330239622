/*
 * Launches the camera app to write a JPEG into the photos folder of the application's storage
 * directory, then resizes the picture and passes its path to ApplicationAdviser's share step. The
 * path is chosen in onCreate, kept across recreation through the saved state, and checked again in
 * onActivityResult. Every other outcome ends the activity.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.fenvelin.globals.S;
import com.fenvelin.libs.ApplicationAdviser;
import com.fenvelin.libs.StorageOptions;
import com.fenvelin.libs.managers.MessagesManager;
import com.sity.R;

import java.io.File;

/**
 * Takes a photo with the camera and offers to share it.
 * ApplicationAdviser finishes this activity when its share dialog is cancelled.
 */
public class TakePhotoActivity extends Activity {
	/**
	 * Request code that onActivityResult matches; it only has to be unique within this activity.
	 */
	private static final int ACTIVITY_TAKE_PICTURE = 1000;
	private static final String STATE_PHOTO_PATH = "photoPath";
	/**
	 * Absolute path the camera is told to write to; it is null only before onCreate picks it.
	 */
	private String photoPath;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PHOTO_PATH, photoPath);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated while the camera is open, only the path is restored and
		// the camera is not launched again. The pending result still arrives in onActivityResult.
		if (savedInstanceState != null && savedInstanceState.getString(STATE_PHOTO_PATH) != null) {
			photoPath = savedInstanceState.getString(STATE_PHOTO_PATH);
			return;
		}
		File dir = new File(StorageOptions.getCurrentStoragePath() + File.separator + S.getStorageDirName() + File.separator + "photos");
		dir.mkdirs();
		// The file name is WelcomeScreen.buildResourcePath() plus ".jpg", inside the photos folder
		// created just above.
		photoPath = new File(dir, WelcomeScreen.buildResourcePath() + ".jpg").getAbsolutePath();
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the full picture to this file, so the returned
		// Intent is never read.
		capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
		try {
			startActivityForResult(capture, ACTIVITY_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			MessagesManager.showSimpleMessage(this, R.string.no_photo_activity_found);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture, or one that left no file at the path, finishes the activity without
		// sharing anything.
		if (requestCode == ACTIVITY_TAKE_PICTURE && resultCode == RESULT_OK && new File(photoPath).exists()) {
			WelcomeScreen.resizePicture(photoPath);
			ApplicationAdviser.adviseApplicationWithPhoto(this, photoPath);
		} else {
			finish();
		}
	}
}
