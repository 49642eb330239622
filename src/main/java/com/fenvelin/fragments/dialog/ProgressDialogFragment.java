/*
 * Builds a ProgressDialog from values stored in the fragment's arguments, so a recreated fragment
 * rebuilds the same dialog. The Builder writes the Bundle and cancelability, and onCreateDialog
 * reads them back with defaults.
 */
package com.fenvelin.fragments.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A progress dialog kept by the fragment manager; getDialog() returns the ProgressDialog.
 */
public class ProgressDialogFragment extends DialogFragment {

	public static class Builder {
		private final Bundle args = new Bundle();

		public Builder setCancelable(boolean cancelable) {
			args.putBoolean("cancelable", cancelable);
			return this;
		}

		public Builder setIndeterminate(boolean indeterminate) {
			args.putBoolean("indeterminate", indeterminate);
			return this;
		}

		public Builder setProgressStyle(int style) {
			args.putInt("style", style);
			return this;
		}

		public Builder setMessage(String message) {
			args.putString("message", message);
			return this;
		}

		public ProgressDialogFragment create() {
			ProgressDialogFragment fragment = new ProgressDialogFragment();
			fragment.setArguments(args);
			// Cancelable unless the builder said otherwise.
			fragment.setCancelable(args.getBoolean("cancelable", true));
			return fragment;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// Missing keys give a determinate bar, the spinner style and a null message.
		dialog.setIndeterminate(args.getBoolean("indeterminate"));
		dialog.setProgressStyle(args.getInt("style", ProgressDialog.STYLE_SPINNER));
		dialog.setMessage(args.getString("message"));
		return dialog;
	}
}
