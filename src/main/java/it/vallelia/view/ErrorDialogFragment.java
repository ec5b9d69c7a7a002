/*
 * Shows a simple alert whose title and message are two string resource ids, passed in through the
 * fragment arguments.
 */
package it.vallelia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with a title, a message and an OK button, both given as string resources.
 */
public class ErrorDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * The ids travel in the arguments Bundle rather than in fields, so the fragment system can
	 * restore them when it recreates the dialog, e.g. after a rotation.
	 */
	public static ErrorDialogFragment newInstance(int titleRes, int messageRes) {
		ErrorDialogFragment f = new ErrorDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleRes);
		args.putInt(ARG_MESSAGE, messageRes);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The OK button has no listener, so a tap only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getInt(ARG_TITLE))
				.setMessage(getArguments().getInt(ARG_MESSAGE))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
