/*
 * Static Android helpers that launch view and mail intents, classify the screen from a Display,
 * and map between resource names and ids. Resource lookups go either by reflection over the public
 * fields of an R class or by identifier lookup in App's resources under the application package.
 * The class also reads the ANDROID_ID setting, pins or frees the activity orientation, and plays
 * short notification tones. Methods that need a context take it from App.getApplication(), so App
 * must be initialised before they are called.
 */
package com.fenvelin.libs.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.fenvelin.libs.app.App;

import java.lang.reflect.Field;

public class AndroidUtils {
    public AndroidUtils(){

    }

    /**
     * The URL goes out as an ACTION_VIEW intent, so whichever installed app handles its scheme
     * opens it; the market and map helpers below reuse this path.
     */
    public static void InvokeBrowser(Activity activity, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    /**
     * Returns true when the display is wider than tall in its unrotated orientation: at ROTATION_0
     * or ROTATION_180 width and height are compared as reported, and at 90 or 270 they are
     * swapped. For example, 1280x800 at ROTATION_0 gives true, and the same panel reported as
     * 800x1280 at ROTATION_90 also gives true.
     */
    public static boolean isTablet(Display disp) {
        boolean largerDimen;
        if (disp.getOrientation() == Surface.ROTATION_0 || disp.getOrientation() == Surface.ROTATION_180)
            largerDimen = (disp.getWidth() > disp.getHeight());
        else
            largerDimen = (disp.getHeight() > disp.getWidth());
        return (largerDimen);
    }

    /**
     * Tests the side that is the height in the unrotated orientation against 1000 pixels, not dp.
     * For example, 720x1280 at ROTATION_0 gives true, because 1280 > 1000.
     */
    public static boolean isPhablet(Display disp) {
        boolean largerDimen;
        if (disp.getOrientation() == Surface.ROTATION_0 || disp.getOrientation() == Surface.ROTATION_180)
            largerDimen = (disp.getHeight() > 1000);
        else
            largerDimen = (disp.getWidth() > 1000);
        return (largerDimen);
    }

    /**
     * Returns the name of the first public field whose int value equals the id. Fields that are
     * not static ints throw inside getInt and are skipped after the trace is printed. When nothing
     * matches, the id itself comes back as text, so 42 yields "42".
     */
    public static String getResourceNameFromClassByID(Class<?> aClass,
                                                      int resourceID) {
        Field[] drawableFields = aClass.getFields();
        for (Field f : drawableFields) {
            try {
                if (resourceID == f.getInt(null)) {
                    return f.getName();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resourceID+"";
    }

    public static String getUDID() {
        // Reads the ANDROID_ID key through the application's content resolver and returns the
        // string as stored.
        String id = Settings.System.getString(App.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * Resolves a public static int field by name; any failure, such as a missing field, leaves the
     * result at -1.
     */
    public static int getResID(String resName, Class rClass) {
        Class res =  (Class) rClass;
        int ID = -1;
        try
        {
            ID = res.getField(resName).getInt(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ID;
    }

    public static void InvokeMarket(Activity activity, String url) {
        InvokeBrowser(activity, url);
    }

    /**
     * The address is appended to "mailto:" as given, without any encoding.
     */
    public static void InvokeEmail(Activity activity, String address) {
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    public static void InvokeGoogleMapDirection(Activity activity, String url) {
        InvokeBrowser(activity, url);
    }

    /**
     * A 7 inch class screen: its smaller side is at least 600 dp.
     */
    public static boolean isHalfTablet(Display disp) {
        // Both pixel sizes come from getMetrics; the min is an int and density is a float, so the
        // division is fractional. For example, 1200x1920 at density 2.0 gives 600 dp and passes
        // the test.
        DisplayMetrics metrics = new DisplayMetrics();
        disp.getMetrics(metrics);
        return Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density >= 600;
    }

    public static String getDeviceID() {
        return getUDID();
    }

    /**
     * True when no activity of the application is started, that is none is visible.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        // Gives false when App has no lifecycle tracker, so the background state is reported only
        // once tracking is set up.
        return App.getLifecycle() != null && App.getLifecycle().getStartedActivities() == 0;
    }

    /**
     * Keeps the activity in its current orientation until unlockScreenOrientation.
     */
    public static void lockScreenOrientation(Activity activity) {
        // Any configuration that is not landscape, including undefined, is pinned to portrait.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void unlockScreenOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Identifier of a resource of the application by type and name, 0 when there is none.
     */
    private static int getIdentifier(String name, String type) {
        // Names are resolved in the application's own package through App.getGlobalResources().
        return App.getGlobalResources().getIdentifier(name, type, App.getApplication().getPackageName());
    }

    public static int getRawResId(String name) {
        return getIdentifier(name, "raw");
    }

    public static int getStringResId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getImageResID(String name) {
        return getIdentifier(name, "drawable");
    }

    /**
     * The text of the string resource of that name; throws when there is none.
     */
    public static String getStringRes(String name, Context context) {
        return context.getString(getStringResId(name));
    }

    /**
     * The ToneGenerator constructor or startTone can fail with a runtime exception; that is caught
     * and printed, so the caller never sees it. The release is posted on the main looper, so
     * callers may invoke this from any thread that has no looper of its own.
     */
    private static void playTone(int tone, int durationMs) {
        try {
            final ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
            generator.startTone(tone, durationMs);
            // the generator holds native audio resources: released once the tone is over
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    generator.release();
                }
            }, durationMs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playBeep(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    public static void playEndDownloadSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_ACK, 300);
    }

    public static void playStartRecordSound(Context context) {
        playTone(ToneGenerator.TONE_PROP_BEEP2, 300);
    }
}
