/*
 * Edits one POI taken from the track recorder's list by the indexPOI preference: its name and
 * description texts, plus photos from the camera. Confirming writes both texts back and saves the
 * POI through updatePOI. Cancelling deletes the POI only when it was new. A photo is attached and
 * saved as soon as the camera returns, whatever the user chooses later. Both ways out pass through
 * close(), which clears the newPOI flag before returning.
 */
package com.fenvelin.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.chrono.TrackRecorder;
import com.fenvelin.parser.MediaPoint;
import com.fenvelin.parser.PointOfInterest;
import com.sity.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * POI editor (code 140): edits the recorder's POI at pref `indexPOI` (name, description, photo).
 * `newPOI` = 1 means the POI was just added, so cancelling removes it; `ScreenOnlyPOI` or
 * `runCapturePhotoImmediateState` = 1 open the camera at once. Returns to the map (100).
 */
public class EditPOIScreen extends Activity implements OnClickListener {

	/** file of the photo being taken, "" when none */
	public static String uriPhoto = "";

	/**
	 * Request code for the camera app, told apart from other results in onActivityResult.
	 */
	private static final int ACTIVITY_TAKE_PICTURE = 3000;

	private PointOfInterest mPOI;
	private boolean mNew;
	private EditText mName, mDescription;

	/** name for a new media file, from the current time */
	public static String buildResourcePath() {
		// Pattern: date digits, an underscore, then time digits to the second. Locale.US keeps
		// ASCII digits in every locale, and two calls in the same second give the same name.
		return "POI_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = FenvelinApplication.getPreferences();
		ArrayList<PointOfInterest> pois = TrackRecorder.getInstance().POIS;
		int index = settings.getInt("indexPOI", -1);
		// Covers the default -1 and an index beyond a list that has shrunk; the screen then
		// returns to the map without showing.
		if (index < 0 || index >= pois.size()) {
			setResult(100);
			finish();
			return;
		}
		mPOI = pois.get(index);
		mNew = settings.getInt("newPOI", 0) == 1;
		setContentView(R.layout.screen_edit_poi);
		mName = (EditText) findViewById(R.id.poi_name);
		mDescription = (EditText) findViewById(R.id.poi_description);
		// Texts are read and later written under the language key "all".
		mName.setText(mPOI.getName().get("all"));
		mDescription.setText(mPOI.getDesc().get("all"));
		findViewById(R.id.btnPhoto).setOnClickListener(this);
		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		boolean photoNow = settings.getBoolean("ScreenOnlyPOI", false) || settings.getInt("runCapturePhotoImmediateState", 0) == 1;
		// Only on a fresh start, so a rotation does not open the camera again; the one-shot flag
		// is reset, while ScreenOnlyPOI is left as it is.
		if (savedInstanceState == null && photoNow) {
			settings.edit().putInt("runCapturePhotoImmediateState", 0).commit();
			takePicture();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnPhoto) {
			takePicture();
		} else if (v.getId() == R.id.btnOK) {
			mPOI.addName("all", mName.getText().toString());
			mPOI.addDesc("all", mDescription.getText().toString());
			TrackRecorder.getInstance().updatePOI(mPOI);
			close();
		} else if (v.getId() == R.id.btnCancel) {
			// An existing POI is left as it was saved; the edited texts are dropped.
			if (mNew)
				TrackRecorder.getInstance().deletePOI(mPOI.idRecorder);
			close();
		}
	}

	private void close() {
		// Reset here so that the next POI opened is not taken as new.
		FenvelinApplication.getPreferences().edit().putInt("newPOI", 0).commit();
		setResult(100);
		finish();
	}

	private void takePicture() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		uriPhoto = dir.getAbsolutePath() + File.separator + buildResourcePath() + ".jpg";
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the full image to that file, so the returned data
		// intent is not read.
		camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(uriPhoto)));
		try {
			startActivityForResult(camera, ACTIVITY_TAKE_PICTURE);
		} catch (ActivityNotFoundException e) {
			// Without a camera app only a notice is shown; the form stays open.
			Toast.makeText(this, getString(R.string.no_photo_activity_found), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The photo is saved into the POI at once, so it is kept even if the user cancels later.
		if (requestCode == ACTIVITY_TAKE_PICTURE && resultCode == RESULT_OK && !uriPhoto.equals("")) {
			MediaPoint mp = new MediaPoint();
			mp.setTitle("");
			mp.setType("Image");
			mp.setUrl(uriPhoto);
			mp.setLang("all");
			mPOI.addMedia(mp);
			TrackRecorder.getInstance().updatePOI(mPOI);
		}
		// Cleared for every result, so a repeated result cannot attach the same file twice.
		uriPhoto = "";
		super.onActivityResult(requestCode, resultCode, data);
	}
}
