package com.fenvelin.libs.managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvelin.FenvelinApplication;
import com.fenvelin.fragments.dialog.AlertDialogFragment;
import com.sity.R;

public class MessagesManager
{
	//used for auto-dismiss
	public static AlertDialog lasttoastalertdialog = null;
	private static AlertDialog tip_dialog=null;


	
	/**
	 * Display a simple dialog from the current activity with no callback
	 * @param context The current activity from which you would like to display the dialog.
	 * @param messageid The id of the ressource containing the text to display.
	 */
	public static void showSimpleMessage(Context context, int messageid)
	{
		try
		{
			// Any failure in building or showing is logged and swallowed, so callers get no signal
			// that nothing appeared.
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(messageid)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Display a question (message with yes/no buttons)
	 * @param context
	 * @param question
	 * @param okString
	 * @param okCallBack
	 * @param cancelString
	 * @param cancelCallBack
	 */
	public static void showQuestion(Context context, String question,String okString, DialogInterface.OnClickListener okCallBack, String cancelString, DialogInterface.OnClickListener cancelCallBack )
	{
		// No try/catch here, unlike the other helpers; failures reach the caller. A null callback
		// just closes the dialog on click.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(question);
		builder.setPositiveButton(okString,okCallBack);
		builder.setNegativeButton(cancelString, cancelCallBack);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Display a simple dialog from the current activity with no callback
	 * @param context The current activity from which you would like to display the dialog.
	 * @param message The text to display.
	 */
	public static void showSimpleMessage(Context context, String message)
	{
		try
		{
			new AlertDialog.Builder(context)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(message)
			.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			})
			.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Use this if you want to show a message that should be automatically dismissed when an other is shown (this mean only one toastshowed is possible at a time)
	 * @param context
	 * @param messageid
	 */
	public static void showToastMessage(Context context, int messageid)
	{
		showToastMessage(context, messageid, true);
	}

	/**
	 * Use this if you want to show a message that should be automatically dismissed when an other is shown (this mean only one toastshowed is possible at a time)
	 * @param context
	 * @param messageid
	 * @param cancelable
	 */
	public static void showToastMessage(Context context, int messageid, boolean cancelable)
	{
		try
		{
			// Dismisses the previous toast dialog before replacing the reference.
			hideLastToastMessage();
			lasttoastalertdialog = new AlertDialog.Builder(context)
			.setMessage(messageid)
			.setCancelable(cancelable)
			.show();
		}
		catch (Exception e) {}
	}

	
	/**
	 * Use this if you want to show a message that should be automatically dismissed when an other is shown (this mean only one toastshowed is possible at a time)
	 * @param context
	 * @param message
	 */
	public static void showToastMessage(Context context, String message)
	{
		try
		{
			hideLastToastMessage();
			lasttoastalertdialog = new AlertDialog.Builder(context)
			.setMessage(message)
			.show();
		}
		catch (Exception e) {}
	}
	
	/**
	 * Use this to hide a displayed showToastMessage
	 */
	public static void hideLastToastMessage()
	{
		try
		{
			// The reference is kept after dismiss, so calling this again dismisses the same dialog
			// a second time.
			if(lasttoastalertdialog!=null)
			{
				lasttoastalertdialog.dismiss();
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Dismisses the dialog fragment shown under this tag, if any; an unknown tag does nothing.
	 */
	public static void removeDialog(FragmentActivity context,String tag)
	{
		try
		{
			// The cast throws if the tag belongs to a fragment that is not a DialogFragment; the
			// catch logs it.
			DialogFragment df = (DialogFragment)context.getSupportFragmentManager().findFragmentByTag(tag);
			if (df != null)
			{
				df.dismiss();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void showSimpleMessageFragment(FragmentActivity context, String tag ,String description)
	{
		try
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(description);
			builder.setPositiveButtonLabel(R.string.ok);
			AlertDialogFragment fragment  = builder.create();
			fragment.show(context.getSupportFragmentManager(), tag);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public static void showSimpleMessageFragment(FragmentActivity context, String tag ,int resId)
	{
		try
		{
			AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder();
			builder.setCancelable(true);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Unlike the String overload, no positive button label is set here.
			builder.setMessage(FenvelinApplication.getGlobalResources().getString(resId));
			AlertDialogFragment fragment  = builder.create();
			fragment.show(context.getSupportFragmentManager(), tag);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Displays a tip if not already displayed
	 * @param context the context to show the tip on
	 * @param tip_identifier identificator of the tip. The Tip will not show again to the user if he already ignored it.
	 * @return true if the tip is shown
	 */
	public static boolean showTipIfNeeded(Context context, String tip_identifier)
	{
		return showTipIfNeeded(context, tip_identifier, null, null);
	}
	
	/**
	 * Displays a tip if not already displayed
	 * @param context the context to show the tip on
	 * @param tip_identifier identificator of the tip. The Tip will not show again to the user if he already ignored it.
	 * @param listener an optional callback
	 * @param data_for_callback that you want to be sent back to the listener when tip is dismissed
	 * @return true if the tip is shown
	 */
	public static boolean showTipIfNeeded(Context context, String tip_identifier, MessagesActionListener listener, Object data_for_callback)
	{
		return showTipIfNeeded(context, tip_identifier, listener, data_for_callback, FenvelinApplication.getGlobalResources().getString(R.string.ok), null);
	}
	
	/**
	 * Displays a tip if not already displayed
	 * @param context the context to show the tip on
	 * @param tip_identifier identificator of the tip. The Tip will not show again to the user if he already ignored it.
	 * @param listener an optional callback
	 * @param data_for_callback that you want to be sent back to the listener when tip is dismissed
	 * @param positiveButtonTitle string to replace the OK on done button
	 * @param negativeButtonTitle optional label of a negative button
	 * @return true if the tip is shown
	 */
	public static boolean showTipIfNeeded(final Context context, final String tip_identifier, final MessagesActionListener listener, final Object data_for_callback, String positiveButtonTitle, String negativeButtonTitle)
	{
		// Returns true only when a dialog was created and shown without an exception.
		boolean result = false;
		try
		{
			// The flag key is "tip_" + identifier + "_ignored", and the message string resource is
			// looked up as "tip_" + identifier, so an identifier "gps" reads the flag
			// "tip_gps_ignored" and the string "tip_gps". Both names must stay in step with the
			// resources and stored preferences.
			boolean need_to_show_tip = !PreferencesManager.getInstance().getBooleanForPreference("tip_"+tip_identifier+"_ignored",false);
			if(need_to_show_tip)
			{
				// Set before the dialog is built, so any exception while building resets it to
				// false in the catch.
				result = true;
				Context application = FenvelinApplication.getApplication();
				// getIdentifier returns 0 when no such string exists; setText(0) then throws, the
				// catch below logs it and the method returns false.
				int string_res_id=application.getResources().getIdentifier("tip_"+tip_identifier, "string", application.getPackageName());
				AlertDialog.Builder adb = new AlertDialog.Builder(context);
				LayoutInflater adbInflater = LayoutInflater.from(context);
				View tipLayout = adbInflater.inflate(R.layout.tip, null);
				TextView tvTipMessage = (TextView) tipLayout.findViewById(R.id.tvTipMessage);
				final CheckBox dontShowAgain = (CheckBox)tipLayout.findViewById(R.id.skip);
				tvTipMessage.setText(string_res_id);
				adb.setView(tipLayout);
				adb.setTitle(R.string.tip);
				adb.setPositiveButton(positiveButtonTitle, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						if(dontShowAgain.isChecked())
						{
							// The "don't show again" choice is stored only when a button is
							// pressed; dismissing the dialog any other way stores nothing and
							// calls no listener.
							PreferencesManager.getInstance().putBooleanForPreference("tip_"+tip_identifier+"_ignored", true);
						}
						// Dismisses through the static field rather than the dialog argument, so
						// it acts on whichever tip was created last; a second tip shown before
						// this one is answered replaces the field.
						tip_dialog.dismiss();
						if(listener!=null)
						{
							listener.onTipDismissed(tip_identifier,data_for_callback,true);
						}
					}
				});
				if(negativeButtonTitle!=null)
				{
					adb.setNegativeButton(negativeButtonTitle, new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{
							if(dontShowAgain.isChecked())
							{
								PreferencesManager.getInstance().putBooleanForPreference("tip_"+tip_identifier+"_ignored", true);
							}
							tip_dialog.dismiss();
							if(listener!=null)
							{
								listener.onTipDismissed(tip_identifier,data_for_callback,false);
							}
						}
					});
				}
				
				
				// Stored in the static field before show() so the button handlers can dismiss it.
				tip_dialog=adb.create();
				tip_dialog.show();
			}
			else
			{
				// When the tip was already ignored, the listener is still called at once with
				// positive false, so callers can treat "skipped" like "answered no".
				if(listener!=null)
				{
					listener.onTipDismissed(tip_identifier,data_for_callback,false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
