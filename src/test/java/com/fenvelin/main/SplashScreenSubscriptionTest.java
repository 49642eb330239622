/*
 * Starts the app with the build setting is_purchase_needed turned on and checks that, without a
 * maps subscription, every path ends at the store redirect instead of the welcome screen or the
 * map. settings() reaches ApplicationSettingsManager's static Properties by reflection so the
 * setting can be changed in memory. Before each test, the process state is reset, location,
 * storage, phone and camera permissions are granted, Wi-Fi is on and a user is stored as
 * registered. After each test, the setting is set back to false.
 */
package com.fenvelin.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.MapsSubscriptionsManager;
import com.fenvelin.service.sub.ServiceTestState;
import com.sity.R;
import com.sity.standin.StandInServer;
import com.sity.start.ScreenPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The maps subscription check at the start of a build where it is needed (is_purchase_needed). */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenSubscriptionTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandInServer.start();
	}

	private static Properties settings() throws Exception {
		// This lookup is made only so that appsettings is loaded before reflection reads it; its
		// return value is ignored.
		ApplicationSettingsManager.getStringForSetting("is_purchase_needed");
		Field f = ApplicationSettingsManager.class.getDeclaredField("appsettings");
		f.setAccessible(true);
		// The field is static, so it is read with a null target; changes to the returned
		// Properties apply to the running app.
		return (Properties) f.get(null);
	}

	@Before
	public void aRegisteredUserOnWifi() throws Exception {
		ServiceTestState.newProcess();
		OfflineTestState.newProcess();
		// The purchase check is turned on only after both process resets, so that a reset cannot
		// overwrite it.
		settings().setProperty("is_purchase_needed", "true");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA);
		OfflineTestState.wifi(true);
		// A registered user with a stored login makes the splash go straight to its checks instead
		// of offering an account.
		FenvelinApplication.getPreferences().edit().putBoolean("registered", true).putString("username", "alice")
				.putString("password", "alice-pass").commit();
	}

	@After
	public void backToTheBuildSettings() throws Exception {
		// This runs even when a test fails, so later tests in the same run do not start with the
		// purchase check on.
		settings().setProperty("is_purchase_needed", "false");
	}

	@Test
	public void theStartIsRefusedWithoutASubscription() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Blocks until the store redirect dialog is shown; the toast and licence asserts below
		// come after it.
		AlertDialog shop = OfflineTestState.waitForDialog(R.string.message_redirecting_to_store);

		assertTrue(ShadowToast.showedToast(splash.getString(R.string.alert_geoportail_licence_expired)));
		assertFalse(MapsSubscriptionsManager.isLicenseInstalled());
		// The neutral button leads to the store, and running the looper lets the splash finish and
		// start the VIEW intent.
		shop.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().startsWith("https://store.example/DefaultMobile.aspx?category=maps&"));
		// The ready_to_start preference is stored as false; the assert reads it with a default of
		// true, so a missing key would also fail.
		assertFalse(FenvelinApplication.getPreferences().getBoolean("ready_to_start", true));
	}

	@Test
	public void theAccountScreenOfTheSplashEndsTheAppOrLeadsBackToItsChecks() throws Exception {
		// Removing the registration makes the splash show the account offer instead of running its
		// checks.
		FenvelinApplication.getPreferences().edit().putBoolean("registered", false).commit();
		ScreenPlayer player = new ScreenPlayer(new File("target/test-screens"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Dispatcher.class);
		player.launch(launcher);
		Activity account = player.settle(30000);
		// If the assert fails, its message lists the screens the player opened.
		assertTrue(String.valueOf(player.opened), account instanceof OfferSityAccountScreen);
		account.findViewById(R.id.btnNo).performClick();
		// Refusing the account leaves no screen on top, so the app has ended.
		assertNull(player.settle(30000));

		player.launch(launcher);
		account = player.settle(30000);
		// After logging in, the splash runs its checks again and stops at the store dialog,
		// without opening the welcome screen or the map.
		DispatcherTest.logIn(account, "alice", "alice-pass");
		player.settle(30000);
		OfflineTestState.waitForDialog(R.string.message_redirecting_to_store);
		assertEquals(SplashScreen.class, player.top().getClass());
		assertFalse(player.opened.contains(WelcomeScreen.class));
		assertFalse(player.opened.contains(MapScreen.class));
		// The player is closed only at the end, so a failed assert earlier leaves it open.
		player.close();
	}
}
