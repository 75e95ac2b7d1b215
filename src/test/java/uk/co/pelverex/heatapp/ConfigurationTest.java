/*
 * Drives the Configuration screen through Robolectric using a General row that holds the
 * installation password and the flag deciding whether a password dialog appears when the screen
 * opens. Each test inserts that row before building the activity with ModuleType 199, because
 * setup reads it. The answer helper types into the newest alert dialog, presses one of its
 * buttons, then settles so that any follow-up dialog or visibility change is in place before the
 * checks. The tests cover the flag off, a wrong then a right password, no stored password, and
 * cancel.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The configuration menu as TabBar starts it, behind the installation password. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
	/**
	 * A new rule per test gives each one its own database, controller and queue of background
	 * tasks.
	 */
	@Rule public ControllerRule rule = new ControllerRule();

	private Configuration start(int askPassword) {
		return start("secret", askPassword);
	}

	private Configuration start(String password, int askPassword) {
		ContentValues cv = new ContentValues();
		cv.put("instalationPassword", password);
		cv.put("requestPasswdInModuleConf", askPassword);
		rule.app.getDatabase().insertOrThrow("General", null, cv);
		// The ModuleType extra must reach the zone screens; the first test checks that 199 is
		// passed on unchanged.
		Intent i = new Intent(rule.app, Configuration.class).putExtra("ModuleType", 199);
		return Robolectric.buildActivity(Configuration.class, i).setup().get();
	}

	private void answer(String password, int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(password);
		d.getButton(button).performClick();
		rule.settle();
	}

	@Test
	public void theButtonsOpenTheZoneScreensWithTheModuleType() {
		Configuration a = start(0);
		// With the flag at 0 the screen opens without a password dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		int[] buttons = { R.id.b_config_add, R.id.b_config_edit, R.id.b_config_rmv };
		Class<?>[] screens = { ConfigZone.class, ConfigEditZone.class, ConfigDeleteZone.class };
		for (int k = 0; k < 3; k++) {
			a.findViewById(buttons[k]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent of its own click.
			Intent next = shadowOf(a).getNextStartedActivity();
			assertEquals(screens[k].getName(), next.getComponent().getClassName());
			assertEquals(199, next.getIntExtra("ModuleType", -1));
		}
	}

	@Test
	public void aWrongPasswordAsksAgainAndTheRightOneKeepsTheActions() {
		Configuration a = start(1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		answer("wrong", DialogInterface.BUTTON_POSITIVE);
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.wrong_pwd), shadowOf(second).getTitle().toString());
		answer("secret", DialogInterface.BUTTON_POSITIVE);
		// The same dialog still being the newest shows that the right password opened no further
		// prompt.
		assertEquals(second, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_conf_actions).getVisibility());
		assertEquals(a.getString(R.string.config_pwd), shadowOf(first).getTitle().toString());
	}

	@Test
	public void withNoStoredPasswordOkKeepsTheActions() {
		Configuration a = start(null, 1);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		answer("any", DialogInterface.BUTTON_POSITIVE);
		assertEquals(first, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_conf_actions).getVisibility());
	}

	@Test
	public void cancelHidesEveryAction() {
		Configuration a = start(1);
		answer("", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(View.GONE, a.findViewById(R.id.ll_conf_actions).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.b_config_add).getVisibility());
	}
}
