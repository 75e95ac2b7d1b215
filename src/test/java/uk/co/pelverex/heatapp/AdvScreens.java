package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.Zone;

/** Opens the advanced screens as ConfigZone and the menu do, and answers the value picker. */
final class AdvScreens {
	private AdvScreens() {
	}

	/** The menu as ConfigZone's advanced button starts it for a heating zone. */
	static AdvancedConfiguration menu(int zone) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvancedConfiguration.class);
		intent.putExtra("ModuleType", 199);
		intent.putExtra("Zone", new Zone(zone, "Z" + zone));
		return Robolectric.buildActivity(AdvancedConfiguration.class, intent).setup().get();
	}

	/** Taps a menu button and starts the screen it opens, with the intent it gave. */
	static <T extends Activity> T open(Class<T> screen, int zone, int buttonId) {
		AdvancedConfiguration menu = menu(zone);
		menu.findViewById(buttonId).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/**
	 * Runs the picker that caller started: steps + (steps > 0) or - (steps < 0), accepts and hands
	 * the result back. Returns the intent that started the picker.
	 */
	static Intent pick(Activity caller, int steps) {
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(AdvConfigGetTemp.class.getName(), started.getComponent().getClassName());
		AdvConfigGetTemp picker = Robolectric.buildActivity(AdvConfigGetTemp.class, started).setup().get();
		tap(picker.findViewById(steps > 0 ? R.id.b_get_temp_plus : R.id.b_get_temp_less), Math.abs(steps));
		picker.findViewById(R.id.b_accept).performClick();
		shadowOf(caller).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return started;
	}

	/** A finger down and up, as on a RepeatClickListener button. */
	static void tap(View v, int times) {
		for (int i = 0; i < times; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		}
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The message of the alert showing now (not a progress dialog), or null. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || d instanceof ProgressDialog || !d.isShowing()) {
			return null;
		}
		return shadowOf(d).getMessage().toString();
	}

	static void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The zone's heating program as a synchronisation stores it (status 1 inactive, 2 active). */
	static void storeProgram(ControllerRule rule, int zone, int status) {
		ContentValues cv = new ContentValues();
		cv.put("programType", 199);
		cv.put("status", status);
		cv.put("associatedZone", zone);
		rule.app.getDatabase().insert("Program", null, cv);
	}
}
