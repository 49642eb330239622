/*
 * Decides when to show the account offer screen to users without an account, using two persisted
 * values: a use count bumped once when the singleton is first created, and the epoch-millisecond
 * time of the last reminder. makeOfferIfNeeded asks checkForReminderOffer whether either threshold
 * is reached and, if so, opens the offer screen with the remind-later option. Both makeOffer
 * variants reset the two values after launching the screen. makeOffer uses startActivityForResult
 * with REQUEST_ACTIVITY_OFFERSITYACCOUNT, so the choice returns to the calling Activity's result
 * callback.
 */
package com.fenvelin.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.libs.managers.ApplicationSettingsManager;
import com.fenvelin.libs.managers.PreferencesManager;
import com.fenvelin.main.OfferSityAccountScreen;

import java.util.Date;

/**
 * Checks if the user has a Sity Account.
 * If not, counts how many times the application has been run.
 * When the application has been used enough times, or enough days have passed since the last reminder,
 * 		displays the offer page to create or log into a sity account.
 * The page can end with "remind me later" and "I want a sity account".
 */
public class OfferSityAccountChecker 
{	
	private static OfferSityAccountChecker singletonOfferSityAccountChecker = null;
	/**
	 * Creates the instance lazily, without synchronization; the constructor's increment runs only
	 * on that first call, so the stored count rises once per process, not once per call.
	 */
	public static OfferSityAccountChecker getInstance()
	{
		if ( singletonOfferSityAccountChecker == null ) singletonOfferSityAccountChecker = new  OfferSityAccountChecker();
		return singletonOfferSityAccountChecker;
	}
	/**
	 * Request code for invoking login or register activity.
	 * Result will be one of the following values: RESULT_ACTIVITY_LOGIN, RESULT_ACTIVITY_REGISTER, RESULT_ACTIVITY_NO
	 */
	public static final int REQUEST_ACTIVITY_OFFERSITYACCOUNT = 5471;
	/**
	 * Result code for invoking login activity.
	 */
	public static final int RESULT_ACTIVITY_LOGIN = 500;
	/**
	 * Result code for invoking register activity.
	 */
	public static final int RESULT_ACTIVITY_REGISTER = 502;
	/**
	 * Result code for returning from offer without taking action.
	 */
	public static final int RESULT_ACTIVITY_NO = 501;
	/**
	 * Count as loaded and incremented by the constructor; the makeOffer methods read it only to
	 * skip the reset when it sits at Integer.MIN_VALUE.
	 */
	int mCountUse;
	/**
	 * Number of uses before beginning reminding. 
	 */
	private static final int USES_BEFORE_REMINDING_COUNT = 3;
	/**
	 * Time in days before restarting reminding.
	 */
	private static final int TIME_BEFORE_REMINDING_DAYS = 3;
	private OfferSityAccountChecker()
	{
		// Defaults to 0 when nothing is stored, so the very first creation stores 1.
		mCountUse = PreferencesManager.getInstance().getIntForPreference("SityAccountReminderUses", 0);
		if (mCountUse == Integer.MAX_VALUE || mCountUse == Integer.MIN_VALUE)
		{
			// The uses count is at an int limit, leave it as is.
			return;
		}
		mCountUse++;
		PreferencesManager.getInstance().putIntForPreference("SityAccountReminderUses", mCountUse);
	}
	/**
	 * Checks if the account has sity account.
	 * @return true if sity account present, false if not.
	 */
	public boolean checkHasSityAccount()
	{
		// SityTour-specific builds always count as having an account; otherwise the stored
		// "registered" flag decides, defaulting to false.
		return (ApplicationSettingsManager.isSityTourSpecific() ? true : PreferencesManager.getInstance().getBooleanForPreference("registered", false));
	}
	/**
	 * Checks if application is registered.
	 *  If not, reminds the offer to create a sity account.
	 *  @return true for offering to create an account, false if no need to disturb.  
	 */
	public boolean checkForReminderOffer()
	{
		// Only SityTour applications remind about the sity account.
		if ( !ApplicationSettingsManager.isSityTour() ) return false;
		// Registered users are never reminded; this flag is read straight from the application's
		// SharedPreferences rather than through PreferencesManager.
		if (FenvelinApplication.getPreferences().getBoolean("registered", false))
			return false;
		// A stored value of 0 means no reminder date has been saved yet.
		double dLastReminderRequestTimestamp = PreferencesManager.getInstance().getDoubleForPreference("SityAccountReminderDate", 0);
		int countUse = PreferencesManager.getInstance().getIntForPreference("SityAccountReminderUses", 0);
		Date lastReminderRequest = null;
		if ( dLastReminderRequestTimestamp == 0 )
		{
			// No reminder date stored yet.
			lastReminderRequest = new Date();
			// Saving now starts the day countdown at the first check, so the time rule cannot fire
			// on this same call.
			PreferencesManager.getInstance().putDoubleForPreference("SityAccountReminderDate", lastReminderRequest.getTime());
		}
		else
			lastReminderRequest = new Date((long)dLastReminderRequestTimestamp);
		// The use rule is checked first. With a threshold of 3, a check that sees count 3 returns
		// true and resets the count to 0 here, so calling this method uses up the trigger even if
		// the caller then shows nothing.
		if ( countUse >= USES_BEFORE_REMINDING_COUNT )
		{
			PreferencesManager.getInstance().putIntForPreference("SityAccountReminderUses", 0);
			return true;
		}
		double dMsDiff = (new Date()).getTime() - lastReminderRequest.getTime();
		// True once at least 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms have passed; a reminder
		// saved 2 days earlier gives 172,800,000 ms and returns false.
		return !( dMsDiff  < ( TIME_BEFORE_REMINDING_DAYS * 24 * 60 * 60 * 1000L ) );
	}
	/**
	 * Offers, if conditions allow, to create or activate a sity account.
	 * @param ctx
	 */
	public void makeOfferIfNeeded(Context ctx)
	{
		// SityTour-specific builds never see the offer, matching checkHasSityAccount, which treats
		// them as already having an account.
		if ( ApplicationSettingsManager.isSityTourSpecific()) return;
		boolean bMakeOffer = checkForReminderOffer();
		if ( bMakeOffer ) this.makeOfferAndAskRemind(ctx);
	}
	/**
	 * Allows user to select a sity account.
	 * Offers to add a sity account by registering or logging in.
	 * Does not offer to remind Later.
	 * NOTE : makeOffer() must be called with an Activity, the user choice comes back as an activity result.
	 */
	public void makeOffer(Context ctx)
	{
		// In order to call OfferSityAccountScreen, a result is needed in order to get the user choice.
		Intent intent = new Intent(ctx, OfferSityAccountScreen.class);
		// Passes false so the screen is opened without the remind-later choice; the cast below
		// needs ctx to be an Activity.
		intent.putExtra("askRemind", false);
		((Activity)ctx).startActivityForResult(intent, REQUEST_ACTIVITY_OFFERSITYACCOUNT);
		// Reset reminder timers.
		if ( mCountUse > Integer.MIN_VALUE )
		{
			// Resetting both values restarts both rules, so the next reminder needs another 3 uses
			// or 3 days.
			PreferencesManager.getInstance().putDoubleForPreference("SityAccountReminderDate", (new Date()).getTime());
			PreferencesManager.getInstance().putIntForPreference("SityAccountReminderUses", 0);
		}
	}
	/**
	 * Allows user to select a sity account.
	 * Offers to add a sity account by registering or logging in.
	 * Offers to remind him later.
	 */
	public void makeOfferAndAskRemind(Context ctx)
	{
		Intent intent = new Intent(ctx, OfferSityAccountScreen.class);
		intent.putExtra("askRemind", true);
		// Started without a request code, so this variant gets no result back.
		ctx.startActivity(intent);
		// Reset reminder timers.
		if ( mCountUse > Integer.MIN_VALUE )
		{
			PreferencesManager.getInstance().putDoubleForPreference("SityAccountReminderDate", (new Date()).getTime());
			PreferencesManager.getInstance().putIntForPreference("SityAccountReminderUses", 0);
		}
	}
}
