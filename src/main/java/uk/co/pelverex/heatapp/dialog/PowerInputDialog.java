/*
 * Dialog fragment that asks for one value in an EditText and, on the positive button, hands that
 * field with the fragment's tag to a PowerInputListener. Its arguments are integer resource IDs
 * for the title, message and buttons, plus an input type. A negative button appears only when its
 * ID is not 0, and 0 is also what getInt returns for a missing key.
 */
package uk.co.pelverex.heatapp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import uk.co.pelverex.heatapp.R;

public class PowerInputDialog extends DialogFragment {
	private final static String TAG = PowerInputDialog.class.getSimpleName();

	public interface PowerInputListener {
		/**
		 * Only the positive callback gets the field, so the receiver reads and checks the text
		 * itself.
		 */
		abstract void onPositiveClick(DialogInterface dialog, EditText field, String tag);
		abstract void onNegativeClick(DialogInterface dialog, String tag);
	}
	
	private PowerInputListener listener;
	private EditText inputField;

	@Override
	public void onDestroyView() {
		// Same dismiss-message handling as MessageDialogFragment, done before super.onDestroyView.
		Dialog d = getDialog();
		if (d != null && getRetainInstance())
			d.setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final Bundle bundle = getArguments();
		final int title = bundle.getInt("title");
		final int msg = bundle.getInt("msg");
		final int positive = bundle.getInt("positiveButton");
		final int negative = bundle.getInt("negativeButton");
		final int inputType = bundle.getInt("inputType");

		// A new field is made on each call to onCreateDialog and kept in inputField, so the click
		// handlers read the field that this dialog shows.
		inputField = new EditText(getActivity());
		inputField.setInputType(inputType);

		if (negative != 0) {
			return new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
					.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setView(inputField)
					.setPositiveButton(positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (listener != null)
								listener.onPositiveClick(dialog, inputField, getTag());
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
				.setView(inputField)
				.setCancelable(false)
				.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null)
							listener.onPositiveClick(dialog, inputField, getTag());
						else
							Log.w(TAG, "caller not specified!");
					}
				})
				.create();
	}

	public void setListener(PowerInputListener listener) {
		this.listener = listener;
	}
}
