/*
 * Exercises the password settings screen against the app's own database. open inserts one General
 * row with the configuration flag on and the module flag off, then builds the activity so that it
 * reads that row. The toggle test checks that the row drives the toggles and that clicks write
 * back to it. The other two tests drive the chain of password dialogs through enter, which fills
 * the latest dialog and presses Accept, and then read the result back with stored.
 */
package uk.co.pelverex.heatapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The password settings, opened from Settings (no extras); all local to the General table. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordsTest {
	private NexhoApplication app;
	private SettingsPasswords screen;

	@Before
	public void open() {
		app = (NexhoApplication) RuntimeEnvironment.getApplication();
		ContentValues cv = new ContentValues();
		cv.put("requestPasswdInConfiguration", 1);
		cv.put("requestPasswdInModuleConf", 0);
		// insertOrThrow makes a failed insert stop the test here, rather than leave the screen
		// reading a table without this row.
		app.getDatabase().insertOrThrow("General", null, cv);
		screen = Robolectric.buildActivity(SettingsPasswords.class).setup().get();
	}

	/** Types into the latest dialog's field and presses Accept; returns the dialog that follows. */
	private AlertDialog enter(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		input.setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work, so the dialog shown in answer to Accept is the
		// latest one when it is read below.
		shadowOf(getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private String stored(String column) {
		// The query has no selection, so the value comes from the first General row the cursor
		// returns. A column that was never written reads as null, which the mismatch test relies
		// on.
		try (Cursor c = app.getDatabase().query("General", new String[] { column }, null, null, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void theTogglesShowAndWriteTheAskForPasswordSettings() {
		android.widget.ToggleButton general = screen.findViewById(R.id.tb_pwd_general);
		android.widget.ToggleButton module = screen.findViewById(R.id.tb_pwd_mod);
		// Matches the flags inserted in open: configuration 1 is checked and module 0 is
		// unchecked.
		assertTrue(general.isChecked() && !module.isChecked());

		// Each click flips its toggle, and the new state is already in the row as 0 or 1 when it
		// is read back below.
		general.performClick();
		module.performClick();
		assertEquals("0", stored("requestPasswdInConfiguration"));
		assertEquals("1", stored("requestPasswdInModuleConf"));
	}

	@Test
	public void changingThePasswordAsksForTheDefaultOneThenTheNewOneTwice() {
		screen.findViewById(R.id.b_change_config_pwd).performClick();
		// The first prompt takes the current password, and heatapp passes it even though nothing
		// is stored yet; the dialog that follows asks for the new password.
		assertEquals(screen.getString(R.string.new_pass), title(enter("heatapp")));
		assertEquals(screen.getString(R.string.repeat_new_pass), title(enter("s3cret")));
		// The repeat matches the six-character s3cret, so the value is stored exactly as typed.
		enter("s3cret");

		assertEquals("s3cret", stored("instalationPassword"));
	}

	@Test
	public void aWrongCurrentPasswordATooShortOneOrAMismatchChangesNothing() {
		screen.findViewById(R.id.b_change_config_pwd).performClick();
		// A wrong current password brings a wrong_pwd dialog. The next enter types into that same
		// dialog, which then accepts heatapp and goes on to ask for the new password.
		assertEquals(screen.getString(R.string.wrong_pwd), title(enter("nope")));
		enter("heatapp");
		// Three characters fall outside the 5 to 15 range named by the message, so the refusal
		// comes as a message rather than as a new prompt.
		AlertDialog shortOne = enter("abc");
		assertEquals(screen.getString(R.string.pass_between_5_15), shadowOf(shortOne).getMessage().toString());

		screen.findViewById(R.id.b_change_config_pwd).performClick();
		enter("heatapp");
		enter("s3cret");
		// Both new entries are long enough but they differ, so the mismatch message ends the flow,
		// and instalationPassword stays unset after both failed attempts.
		AlertDialog mismatch = enter("s3cret2");
		assertEquals(screen.getString(R.string.pass_not_match), shadowOf(mismatch).getMessage().toString());
		assertEquals(null, stored("instalationPassword"));
	}
}
