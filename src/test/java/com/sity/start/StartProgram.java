/*
 * Boots the app under Robolectric from its own launch intent, after starting StandInServer, and
 * walks the screens it reaches. A ScreenPlayer watcher reports every activity it is handed: its
 * class name, each of its texts on one line, and the path of its saved picture. Once the launch
 * settles, the Map item is clicked if the top activity has one, and the run ends by naming the
 * activity still on top or saying that none is left.
 */
package com.sity.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.sity.R;

import java.io.File;

import com.sity.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start under Robolectric (see README): launches the real launcher activity and
 * follows what it opens, printing each screen's texts and saving its picture under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		final ScreenPlayer player = new ScreenPlayer(new File("target/screens"));
		player.watcher = new ScreenPlayer.Watcher() {
			public void shown(Activity activity) throws Exception {
				player.settleLooper();
				System.out.println("== " + activity.getClass().getName());
				for (String text : ScreenPlayer.texts(activity)) {
					// Newlines become spaces so that every text stays on one printed line.
					System.out.println("   " + text.replace('\n', ' '));
				}
				System.out.println("   picture: " + player.picture(activity));
			}
		};
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		player.launch(launcher);
		Activity top = player.settle(60000);
		// With no activity on top, or one without menuCarte, the tap is skipped and the run goes
		// straight to the closing line.
		View map = top == null ? null : top.findViewById(R.id.menuCarte);
		if (map != null) {
			// then the map, as a user tapping Map in the home menu's bottom bar
			System.out.println("== tap: Map");
			map.performClick();
			top = player.settle(60000);
		}
		System.out.println(top == null ? "== the application has ended" : "== waiting on " + top.getClass().getName());
	}
}
