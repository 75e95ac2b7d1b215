/*
 * Opens the holiday screen for zone 2, whose program is stored inactive, and for zone 1, whose
 * program is active. Each test checks what the screen shows from the read of the first heater and
 * which holiday command it sends. setDate drives the date picker and checks the label against
 * inDays, which formats the same day offset. The @Before stores a program sync id equal to the
 * controller's and one program per zone, so the program check answers up to date and each zone has
 * a stored status.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.AdvScreens.alert;
import static uk.co.pelverex.heatapp.AdvScreens.open;
import static uk.co.pelverex.heatapp.AdvScreens.pick;
import static uk.co.pelverex.heatapp.AdvScreens.text;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.ToggleButton;

import java.text.DateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ControllerStandIn.Module;

/** A zone's holiday: read from the first heater, written to all of them. */
@RunWith(RobolectricTestRunner.class)
public class AdvConfigHolidayTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		// The screen dates with android.text.format.Time, on Robolectric's clock: today's date too.
		SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
		rule.storeInstallation();
		// Programs as synchronised, so the program check answers "up to date".
		ContentValues cv = new ContentValues();
		cv.put("programsClimaSyncId", rule.controller.getProgramSyncId(199));
		rule.app.getDatabase().insert("General", null, cv);
		AdvScreens.storeProgram(rule, 1, 2); // active
		AdvScreens.storeProgram(rule, 2, 1); // inactive
	}

	/**
	 * Uses the default DateFormat date instance, the same format the label check expects; Calendar
	 * rolls offsets over month and year ends.
	 */
	private static String inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return DateFormat.getDateInstance().format(c.getTime());
	}

	/** Picks the date days ahead in the screen's date picker. */
	private static void setDate(AdvConfigHoliday screen, int days) {
		screen.findViewById(R.id.tv_conf_holiday_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		// Calendar's month is zero based, which is also what DatePickerDialog.updateDate expects.
		date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's callback update the label before the check.
		shadowOf(getMainLooper()).idle();
		assertEquals(inDays(days), text(screen, R.id.tv_conf_holiday_date));
	}

	@Test
	public void theHolidayReadShowsAndANewOneIsSentWithItsTemperature() {
		Module heater = rule.controller.getModule(199, 2, 1);
		heater.holidayDays = 3;
		heater.holidayHour = 9;
		heater.holidayMinute = 30;
		heater.holidayCode = 148; // 20.5
		AdvConfigHoliday screen = open(AdvConfigHoliday.class, 2, R.id.b_config_holiday);
		rule.settle();
		// The holiday is read from module 1 of zone 2 only.
		assertTrue(rule.controller.received().contains("R#2#1#0#0*?RH/"));
		assertTrue(((ToggleButton) screen.findViewById(R.id.tb_conf_holiday_date_state)).isChecked());
		assertEquals(inDays(3), text(screen, R.id.tv_conf_holiday_date));
		assertEquals("9:30", text(screen, R.id.tv_conf_holiday_start_time));
		assertEquals("20.5 \u00baC", text(screen, R.id.tv_conf_holiday_start_temp));
		// Zone 2's program is stored inactive, so the temperature row is offered.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_aconf_holiday_actions_temp).getVisibility());

		setDate(screen, 10);
		screen.findViewById(R.id.tv_conf_holiday_start_temp).performClick();
		// The picker starts from 20.5, and three plus taps give 22.0, which the screen shows once
		// the result is handed back.
		assertEquals(35.0, pick(screen, 3).getDoubleExtra("max", 0), 0);
		assertEquals("22.0 \u00baC", text(screen, R.id.tv_conf_holiday_start_temp));
		screen.findViewById(R.id.b_conf_holiday_ok).performClick();
		rule.settle();

		// The command carries the new 10 days, the unchanged start time 9:30 and the temperature
		// 22.
		assertTrue(rule.controller.received().contains("D#2#1#0#0*RH#10#9#30#22/"));
		assertEquals(10, heater.holidayDays);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void anActiveProgramKeepsItsCodeAndSwitchingOffClearsTheHoliday() {
		// Zone 1 has the active program, so no temperature row is offered and the heaters keep
		// their holiday code.
		AdvConfigHoliday screen = open(AdvConfigHoliday.class, 1, R.id.b_config_holiday);
		rule.settle();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.tb_conf_holiday_date_state);
		assertFalse(toggle.isChecked());
		assertEquals(View.GONE, screen.findViewById(R.id.ll_aconf_holiday_actions).getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_aconf_holiday_actions).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.ll_aconf_holiday_actions_temp).getVisibility());
		setDate(screen, 1);
		screen.findViewById(R.id.b_conf_holiday_ok).performClick();
		rule.settle();
		// Module 2 was not the heater read, so its new days show the write went past the first
		// heater.
		Module heater = rule.controller.getModule(199, 1, 2);
		assertEquals(1, heater.holidayDays);
		// With the temperature row hidden, the code written is 251 rather than a picked
		// temperature.
		assertEquals(251, heater.holidayCode);

		screen = open(AdvConfigHoliday.class, 1, R.id.b_config_holiday);
		rule.settle();
		toggle = (ToggleButton) screen.findViewById(R.id.tb_conf_holiday_date_state);
		assertTrue(toggle.isChecked());
		toggle.performClick();
		screen.findViewById(R.id.b_conf_holiday_ok).performClick();
		rule.settle();
		// Switching off sends zero days and a zero time while still carrying the code 251; the
		// module then reports 253 days.
		assertTrue(rule.controller.received().contains("D#1#2#0#0*RH#0#0#0#251/"));
		assertEquals(253, heater.holidayDays);
	}

	@Test
	public void aHalfDegreeReadsBackAndAnUnreachableHeaterClosesTheScreen() {
		rule.controller.getModule(199, 2, 1).holidayDays = 1;
		rule.controller.getModule(199, 2, 1).holidayCode = 128; // 0.5
		AdvConfigHoliday screen = open(AdvConfigHoliday.class, 2, R.id.b_config_holiday);
		rule.settle();
		// The half degree keeps its decimal, so the value read is not cut to whole degrees.
		assertEquals("0.5 \u00baC", text(screen, R.id.tv_conf_holiday_start_temp));

		// Failing zone 2's only heater after the read makes the OK write fail.
		rule.controller.failModule(199, 2, 1);
		screen.findViewById(R.id.b_conf_holiday_ok).performClick();
		rule.settle();
		assertEquals("Could not communicate with 1 of 1 modules in zone Z2.", alert());
		// The alert holds the screen open; only its OK closes it, and the heater keeps its one
		// day.
		assertFalse(screen.isFinishing());
		AdvScreens.clickOk();
		assertTrue(screen.isFinishing());
		assertEquals(1, rule.controller.getModule(199, 2, 1).holidayDays);
	}
}
