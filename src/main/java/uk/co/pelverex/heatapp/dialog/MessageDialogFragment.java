/*
 * Dialog fragment that shows an alert built from string arguments and forwards button clicks, with
 * the fragment's tag, to a DialogListener. The dialog has two buttons when a negativeButton
 * argument is present, and only a positive one otherwise. The listener is a plain field set
 * through setListener, so a fragment recreated by the system has none until it is set again, and
 * clicks then only log a warning.
 */
package uk.co.pelverex.heatapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import uk.co.pelverex.heatapp.R;

public class MessageDialogFragment extends DialogFragment {
	private final static String TAG = MessageDialogFragment.class.getSimpleName();

	private DialogListener listener;

	@Override
	public void onDestroyView() {
		// The dismiss message is cleared only when getDialog() returns a dialog and
		// getRetainInstance() holds, and always before super.onDestroyView() runs.
		Dialog d = getDialog();
		if (d != null && getRetainInstance())
			d.setDismissMessage(null);
		super.onDestroyView();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// getArguments must not return null; a missing key reads as null, and only a missing
		// negativeButton changes the layout, e.g. title, msg and positiveButton alone give a
		// one-button dialog.
		final Bundle bundle = getArguments();
		final String title = bundle.getString("title");
		final String msg = bundle.getString("msg");
		final String positive = bundle.getString("positiveButton");
		final String negative = bundle.getString("negativeButton");

		if (negative != null) {
			return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
					.setTitle(title)
					.setMessage(msg)
			     	.setPositiveButton(positive, new DialogInterface.OnClickListener() {
			     		@Override
			     		public void onClick(DialogInterface dialog, int which) {
			     			// The listener is read when the button is clicked, not when the dialog
			     			// is built, so setListener still takes effect after creation.
			     			if (listener != null)
			     				listener.onPositiveClick(dialog, getTag());
			     			else
			     				Log.w(TAG, "caller not specified!");
			     		}
			     	})
			     	.setNegativeButton(negative, new DialogInterface.OnClickListener() {
			     		@Override
			     		public void onClick(DialogInterface dialog, int which) {
			     			if (listener != null)
			     				listener.onNegativeClick(dialog, getTag());
			     			else
			     				Log.w(TAG, "caller not specified!");
			     		}
			     	})
			     	.create();
		}
		
		return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
				.setTitle(title)
				.setMessage(msg)
			    .setPositiveButton(positive, new DialogInterface.OnClickListener() {
				   		@Override
				   		public void onClick(DialogInterface dialog, int which) {
				   			if (listener != null)
				   				listener.onPositiveClick(dialog, getTag());
				   			else
				   				Log.w(TAG, "caller not specified!");
				   		}
			    })
			    .create();
	}
	
	public void setListener(DialogListener listener) {
		this.listener = listener;
	}
	
}
