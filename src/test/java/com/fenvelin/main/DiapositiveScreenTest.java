/*
 * Writes three solid-colour JPEG files to a temporary folder, opens DiapositiveScreen on the
 * second of them through their file URLs, and checks that the title counter and the images held by
 * its ViewFlipper follow the selection. Images load off the main thread, so each check comes after
 * a fixed wait that also runs the main looper. A fling from right to left then moves the screen on
 * to the third photo.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sity.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A trail's photos full screen, the one tapped first, then the next one by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class DiapositiveScreenTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Fills a 40 x 30 bitmap with one colour and saves it as a JPEG in the temporary folder. It
	 * returns a file URL, so the screen loads it like any other link; the colour only makes the
	 * three files differ.
	 */
	private String photo(String name, int color) throws Exception {
		File f = folder.newFile(name);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return "file://" + f.getAbsolutePath();
	}

	private static ImageView image(DiapositiveScreen screen, int i) {
		return (ImageView) ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getChildAt(i);
	}

	/**
	 * Waits about 2.5 s (50 rounds of 50 ms) and runs queued main-thread work each round, so
	 * results that other threads post to the main looper get applied before the asserts.
	 */
	private static void waitForTheDownload() throws Exception {
		for (int i = 0; i < 50; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theTappedPhotoShowsFirstAndASwipeShowsTheNext() throws Exception {
		String[] links = { photo("a.jpg", Color.GREEN), photo("b.jpg", Color.BLUE), photo("c.jpg", Color.RED) };
		// "selected" is zero-based. Index 1 picks b.jpg, which the counter shows as 2/3 and which
		// sits as child 1 of the flipper, while child 2 stays empty until it is shown.
		Intent it = new Intent().putExtra("imageLinks", links).putExtra("selected", 1).putExtra("title", "High Fens loop");
		DiapositiveScreen screen = Robolectric.buildActivity(DiapositiveScreen.class, it).setup().get();
		waitForTheDownload();
		assertEquals("2/3", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
		assertNotNull(image(screen, 1).getDrawable());
		assertNull(image(screen, 2).getDrawable());

		long now = SystemClock.uptimeMillis();
		// A down event at x 300 and an up event at x 100, with a negative x velocity, make a
		// leftward fling. It must advance to child 2 and load its image, with the counter at 3/3.
		screen.simpleOnGestureListener.onFling(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0),
				MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 100, 0), -2000, 0);
		waitForTheDownload();
		assertEquals("3/3", ((TextView) screen.findViewById(R.id.txtTitle)).getText().toString());
		assertNotNull(image(screen, 2).getDrawable());
	}
}
