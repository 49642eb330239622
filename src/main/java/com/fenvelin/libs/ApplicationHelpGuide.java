/*
 * Opens help for an Activity context: either a bundled HTML manual shown in a TabbedBrowserScreen,
 * or a quick-guide reset that reloads the current screen. showHelpOrQuickGuide offers both in a
 * dialog when the has_full_help setting is true, which is its default, and goes straight to the
 * reset otherwise; showHelp opens only the manual. Every path casts ctx to Activity, so a
 * non-Activity context fails with ClassCastException.
 */
package com.fenvelin.libs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.main.MapScreen;
import com.fenvelin.main.TabbedBrowserScreen;
import com.fenvelin.main.WelcomeScreen;

public class ApplicationHelpGuide
{
	public static void showHelp(final Context ctx)
	{
		showManual(ctx);
	}

	private static void showManual(final Context ctx)
	{
		Uri.Builder uri = new Uri.Builder();
		String language = FenvelinApplication.getGlobalResources().getString(com.sity.R.string.current_language);
		// The "de" and "es" codes fall back to the "en" manual folder.
		if(language.equals("de") || language.equals("es"))
		{
			language = "en";
		}
		String identifier = "";
		// Folder prefix: "quatador" for the non-SityTour app, the app_identifier setting for
		// specific SityTour builds, else "sitytour".
		if(!ApplicationSettingsManager.isSityTour())
		{
			identifier = "quatador";
		}
		else if(ApplicationSettingsManager.isSityTourSpecific())
		{
			// When app_identifier is "grsentiers", the "nl" code also falls back to "en".
			if(ApplicationSettingsManager.getStringForSetting("app_identifier").equals("grsentiers") && language.equals("nl"))
				language = "en";
			identifier = ApplicationSettingsManager.getStringForSetting("app_identifier");
		}
		else
		{
			identifier = "sitytour";
		}
		uri.appendQueryParameter("url", "file:///android_asset/html/"+identifier+"_"+language+"/index.html");		
		uri.appendQueryParameter("title", FenvelinApplication.getGlobalResources().getString(com.sity.R.string.help));
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		i.setClassName((Activity)ctx, TabbedBrowserScreen.class.getName());
		i.setData(uri.build());
		((Activity)ctx).startActivity(i);
	}

	public static void showHelpOrQuickGuide(final Context ctx)
	{
		boolean hasFullHelp = ApplicationSettingsManager.getBooleanForSetting("has_full_help", true);
		if(hasFullHelp)
		{
			final String items[] = { FenvelinApplication.getGlobalResources().getString(com.sity.R.string.quickguide_title), FenvelinApplication.getGlobalResources().getString(com.sity.R.string.user_manual) };
			android.app.AlertDialog.Builder adb = new AlertDialog.Builder(ctx).setTitle(com.sity.R.string.help).setItems(items,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Index 1 is the user manual and index 0 the quick guide, matching the order
					// of items.
					if(which == 1)
					{
						showHelp(ctx);
					}
					else
					{
						resetQuickGuide((Activity)ctx);
					}
				}
			});
			adb.create().show();
		}
		else
		{
			resetQuickGuide((Activity)ctx);
		}

	}

	private static void resetQuickGuide(Activity act)
	{
		// Only MapScreen and WelcomeScreen are refreshed; from any other activity the preference
		// is reset and nothing else happens.
		PreferencesManager.getInstance().putIntForPreference("quickGuideMode", 0);
		if(act instanceof MapScreen)
		{
			((MapScreen)act).loadMap();
		}
		else if(act instanceof WelcomeScreen)
		{
			((WelcomeScreen)act).showMapScreen();
		}
	}

}
