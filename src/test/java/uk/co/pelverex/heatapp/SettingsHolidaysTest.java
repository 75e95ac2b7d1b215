/*
 * Drives SettingsHolidays on the two heating zones of the rule's controller. open stores the
 * installation, switches zone 2's program off, aligns the Android system clock with the real one,
 * builds the screen and accepts the program resync. A test then either fills in the end date,
 * start time and temperature through the real date, time and AdvConfigGetTemp dialogs and checks
 * the RH command each zone receives; reads back a holiday the modules already hold; or checks the
 * error shown when a zone refuses. press clicks a dialog's positive button and idles the main
 * looper so that its listener runs.
 */
package uk.co.pelverex.heatapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

/** The holidays screen, opened from Settings (no extras): heating zones 1 and 2 of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHolidaysTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	/** Opens the screen with zone 2's program switched off; the program sync is accepted. */
	private SettingsHolidays open() {
		rule.storeInstallation();
		rule.controller.getProgram(199, 2).active = false;
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // android.text.format.Time reads this clock
		SettingsHolidays s = Robolectric.buildActivity(SettingsHolidays.class).setup().get();
		rule.settle();
		// The resync prompt must be accepted here, because each test expects the synced programs
		// before it touches the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // resync programs
		rule.settle();
		return s;
	}

	private static void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void settingAHolidaySendsItToEveryHeatingZone() {
		SettingsHolidays s = open();
		press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()); // "not all zones have an active program"
		s.findViewById(R.id.tb_conf_holiday_date_state).performClick();

		Calendar end = Calendar.getInstance();
		// Ending five days from today gives the 5 that both RH commands carry as their day count.
		end.add(Calendar.DAY_OF_MONTH, 5);
		s.findViewById(R.id.tv_conf_holiday_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		date.updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		press(date);
		s.findViewById(R.id.tv_conf_holiday_start_time).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		time.updateTime(9, 45);
		press(time);

		// The temperature comes from AdvConfigGetTemp: one step up from 18.
		s.findViewById(R.id.tv_conf_holiday_start_temp).performClick();
		Intent ask = shadowOf(s).getNextStartedActivity();
		// The temperature picker is started with max 35.0 and the confirm_data text as its
		// description.
		assertEquals(35.0, ask.getDoubleExtra("max", 0), 0);
		assertEquals(s.getString(R.string.confirm_data), ask.getStringExtra("description"));
		AdvConfigGetTemp picker = Robolectric.buildActivity(AdvConfigGetTemp.class, ask).setup().get();
		View plus = picker.findViewById(R.id.b_get_temp_plus);
		// plus gets a raw down and up touch rather than performClick, so that its touch handling
		// sees a press. One step raises 18 to 18.5.
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		picker.findViewById(R.id.b_accept).performClick();
		// The picker's result intent is handed to the screen with receiveResult, after which the
		// field shows 18.5 ºC.
		shadowOf(s).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("18.5 \u00baC", ((TextView) s.findViewById(R.id.tv_conf_holiday_start_temp)).getText().toString());

		// Clearing received commands first leaves only the two holiday commands for the assertion.
		rule.controller.clearReceived();
		s.findViewById(R.id.b_conf_holiday_ok).performClick();
		rule.settle();

		// Zone 1 follows its program (251); zone 2 holds 18.5 (18 + 128 for the half degree).
		assertEquals("[D#1#2#0#0*RH#5#9#45#251/, D#2#1#0#0*RH#5#9#45#146/]", rule.controller.received().toString());
		// Zone 2's module must also have stored 5 days, 9:45 and code 146.
		ControllerStandIn.Module m = rule.controller.getModule(199, 2, 1);
		assertEquals("5 9:45 146", m.holidayDays + " " + m.holidayHour + ":" + m.holidayMinute + " " + m.holidayCode);
		assertTrue(s.isFinishing());
	}

	@Test
	public void openingShowsTheHolidayTheZonesHold() {
		for (int zone = 1; zone <= 2; zone++) {
			for (int n = 1; n <= rule.controller.moduleCount(199, zone); n++) {
				ControllerStandIn.Module m = rule.controller.getModule(199, zone, n);
				m.holidayDays = 10;
				m.holidayHour = 8;
				m.holidayMinute = 30;
				// Zone 1 gets 251 as in the send test. Zone 2's 149 must show as 21.5 ºC, by the
				// same rule that gives 146 for 18.5.
				m.holidayCode = zone == 1 ? 251 : 149;
			}
		}
		SettingsHolidays s = open();

		Calendar end = Calendar.getInstance();
		// Ten holiday days are expected to show as the date ten days from today, in the default
		// date format.
		end.add(Calendar.DAY_OF_MONTH, 10);
		assertTrue(((android.widget.ToggleButton) s.findViewById(R.id.tb_conf_holiday_date_state)).isChecked());
		assertEquals(java.text.DateFormat.getDateInstance().format(end.getTime()),
				((TextView) s.findViewById(R.id.tv_conf_holiday_date)).getText().toString());
		assertEquals("8:30", ((TextView) s.findViewById(R.id.tv_conf_holiday_start_time)).getText().toString());
		assertEquals("21.5 \u00baC", ((TextView) s.findViewById(R.id.tv_conf_holiday_start_temp)).getText().toString());
	}

	@Test
	public void aZoneThatRefusesTheHolidayIsNamedAndTheScreenCloses() {
		rule.controller.failModule(199, 2, 1);
		SettingsHolidays s = open();
		s.findViewById(R.id.b_conf_holiday_ok).performClick(); // holiday off
		rule.settle();

		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// impossible_to_comm_with is filled with 1, 1 and Z2. Pressing its button must then close
		// the screen.
		assertEquals(String.format(s.getString(R.string.impossible_to_comm_with), 1, 1, "Z2"),
				shadowOf(error).getMessage().toString());
		press(error);
		assertTrue(s.isFinishing());
	}
}
