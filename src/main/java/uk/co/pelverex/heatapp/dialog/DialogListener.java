/*
 * Button callbacks for the app's dialogs; the tag tells the receiver which dialog was clicked.
 */
package uk.co.pelverex.heatapp.dialog;

import android.content.DialogInterface;

public interface DialogListener {
	abstract void onPositiveClick(DialogInterface dialog, String tag);
	abstract void onNegativeClick(DialogInterface dialog, String tag);
}
