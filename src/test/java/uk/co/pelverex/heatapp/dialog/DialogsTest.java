/*
 * Shows the message, power-input and prompt dialogs inside a bare FragmentActivity, with this test
 * acting as their listener. It records each callback the dialogs make, in click order. Every
 * callback appends one string, so a test checks all of its dialog traffic with a single comparison
 * against the list's toString.
 */
package uk.co.pelverex.heatapp.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.R;

/** The three dialogs hand each button to their listener with their tag. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest implements DialogListener, PowerInputDialog.PowerInputListener {
	/**
	 * Holds one entry per callback, in the form "yes tag", "no tag" or "fieldtext tag"; each test
	 * instance gets a new list.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();

	public void onPositiveClick(DialogInterface d, String tag) { calls.add("yes " + tag); }
	public void onNegativeClick(DialogInterface d, String tag) { calls.add("no " + tag); }
	/**
	 * Called for the power-input dialog's positive button, with the text typed into its field.
	 */
	public void onPositiveClick(DialogInterface d, EditText field, String tag) { calls.add(field.getText() + " " + tag); }

	private AlertDialog show(DialogFragment f, Bundle b, String tag) {
		f.setArguments(b);
		// The tag given to the transaction is the tag the dialog passes back to the listener.
		host.getSupportFragmentManager().beginTransaction().add(f, tag).commit();
		// Idling the main looper runs the commit, so the fragment has created its dialog before
		// getDialog is read.
		shadowOf(host.getMainLooper()).idle();
		return (AlertDialog) f.getDialog();
	}

	private void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Idles again so that any work the click posted runs before the list is checked.
		shadowOf(host.getMainLooper()).idle();
	}

	@Test
	public void messageDialogButtonsReachTheListenerWithTheTag() {
		Bundle b = new Bundle();
		b.putString("title", "T");
		b.putString("msg", "M");
		b.putString("positiveButton", "Yes");
		b.putString("negativeButton", "No");
		MessageDialogFragment f = new MessageDialogFragment();
		f.setListener(this);
		AlertDialog d = show(f, b, "retries");
		assertEquals("M", shadowOf(d).getMessage().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		// Without a negativeButton entry, the dialog's negative button is not shown.
		b.remove("negativeButton");
		f = new MessageDialogFragment();
		f.setListener(this);
		d = show(f, b, "info");
		assertFalse(d.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[no retries, yes info]", calls.toString());
	}

	@Test
	public void powerInputHandsOverItsFieldAndTheTag() {
		Bundle b = new Bundle();
		// Unlike the message dialog's arguments, these are string resource ids stored as ints.
		b.putInt("title", R.string.dialog_introduce_power_title);
		b.putInt("msg", R.string.dialog_introduce_power_msg);
		b.putInt("positiveButton", R.string.accept);
		b.putInt("negativeButton", R.string.dialog_button_discard);
		b.putInt("inputType", InputType.TYPE_CLASS_NUMBER);
		PowerInputDialog f = new PowerInputDialog();
		f.setListener(this);
		AlertDialog d = show(f, b, "input_power");
		((EditText) shadowOf(d).getView()).setText("750");
		click(d, DialogInterface.BUTTON_POSITIVE);
		d = show(f = new PowerInputDialog(), b, "again");
		// The listener is set only after the dialog is showing, and the negative click still
		// reaches it.
		f.setListener(this);
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[750 input_power, no again]", calls.toString());
	}

	@Test
	public void theDisclaimerAcceptsOnlyOnceTicked() {
		PromptDialog p = new PromptDialog(host, "disclaimer", this);
		p.show();
		Button accept = p.findViewById(R.id.bAccept);
		// Accept stays disabled until the checkbox is ticked.
		assertFalse(accept.isEnabled());
		p.findViewById(R.id.checkBox).performClick();
		accept.performClick();
		assertEquals("[yes disclaimer]", calls.toString());
		// The prompt cannot be cancelled, and its title comes from disclaimer_title.
		assertFalse(shadowOf(p).isCancelable());
		assertEquals(host.getString(R.string.disclaimer_title), shadowOf(p).getTitle().toString());
	}
}
