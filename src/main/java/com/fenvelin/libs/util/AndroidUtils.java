package com.fenvelin.libs.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;

import com.fenvelin.libs.app.App;

import java.lang.reflect.Field;

public class AndroidUtils {
    public AndroidUtils(){

    }

    /**
     * Parses the string as given and starts a view intent on it, so the activity must be able to
     * start activities.
     */
    public static void InvokeBrowser(Activity activity, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    public static boolean isTablet(Display disp) {
        boolean largerDimen;
        // Compares the two sides in natural orientation: at 0 or 180 degrees width beats height,
        // while at 90 or 270 the reported sides are swapped.
        if (disp.getOrientation() == Surface.ROTATION_0 || disp.getOrientation() == Surface.ROTATION_180)
            largerDimen = (disp.getWidth() > disp.getHeight());
        else
            largerDimen = (disp.getHeight() > disp.getWidth());
        return (largerDimen);
    }

    public static boolean isPhablet(Display disp) {
        boolean largerDimen;
        // Uses the side that is vertical in natural orientation and calls it large above 1000
        // pixels.
        if (disp.getOrientation() == Surface.ROTATION_0 || disp.getOrientation() == Surface.ROTATION_180)
            largerDimen = (disp.getHeight() > 1000);
        else
            largerDimen = (disp.getWidth() > 1000);
        return (largerDimen);
    }

    public static String getResourceNameFromClassByID(Class<?> aClass,
                                                      int resourceID) {
        // Only public fields are scanned; any field that cannot be read as an int is logged and
        // skipped.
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
        // With no match the ID itself comes back as text, so the result is never null.
        return resourceID+"";
    }

    public static String getUDID() {
        // Reads the secure ANDROID_ID key through the System settings table; the value can be
        // null.
        String id = Settings.System.getString(App.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    /**
     * Returns -1 when the field is missing or unreadable, so callers must check for it.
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
}
