/*
 * Builds an alert dialog from values stored in the fragment's argument Bundle, so the fragment
 * manager can recreate the same dialog from those arguments. The Builder fills the Bundle and sets
 * cancelability, and onCreateDialog reads it back. Button and cancel events go to the hosting
 * activity when it implements Callbacks, identified by the tag the fragment was shown with.
 */
package com.fenvelin.fragments.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * An alert dialog kept by the fragment manager; an activity implementing Callbacks is told which
 * button was pressed (0 positive, 1 negative) with the fragment's tag.
 */
public class AlertDialogFragment extends DialogFragment {

	public interface Callbacks {
		void onDialogClicked(DialogInterface dialog, int which, String tag);
		void onDialogCanceled(DialogInterface dialog, String tag);
	}

	public static class Builder {
		private final Bundle args = new Bundle();

		public Builder setCancelable(boolean cancelable) {
			args.putBoolean("cancelable", cancelable);
			return this;
		}

		public Builder setIcon(int iconId) {
			args.putInt("icon", iconId);
			return this;
		}

		public Builder setMessage(String message) {
			args.putString("message", message);
			return this;
		}

		public Builder setPositiveButtonLabel(int labelId) {
			args.putInt("positive", labelId);
			return this;
		}

		public AlertDialogFragment create() {
			AlertDialogFragment fragment = new AlertDialogFragment();
			fragment.setArguments(args);
			// Cancelable by default when setCancelable was never called.
			fragment.setCancelable(args.getBoolean("cancelable", true));
			return fragment;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// getInt returns 0 for a missing key, so 0 means no icon, and below no button; a resource
		// id of 0 can't be set.
		if (args.getInt("icon") != 0) builder.setIcon(args.getInt("icon"));
		builder.setMessage(args.getString("message"));
		if (args.getInt("positive") != 0) {
			builder.setPositiveButton(args.getInt("positive"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity is looked up at click time, so a recreated activity is the one
					// told; an activity without Callbacks is told nothing.
					if (getActivity() instanceof Callbacks) {
						((Callbacks) getActivity()).onDialogClicked(dialog, 0, getTag());
					}
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof Callbacks) {
			((Callbacks) getActivity()).onDialogCanceled(dialog, getTag());
		}
	}
}
