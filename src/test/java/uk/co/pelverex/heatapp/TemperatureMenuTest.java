/*
 * Drives the whole-degree set point screen through ControllerRule, and provides the static helpers
 * that TemperatureMenuAeroflowTest reuses. zonesIntent builds the launch intent, press taps a step
 * button, and text, alert and alertTitle read what is on screen. Each test opens the screen, which
 * reads one module, then steps the value and presses modify_temp. After settling the rule, it
 * checks the commands the controller received, the module set points, the Favorites table or the
 * last alert.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** The heaters' set point screen (non-aeroflow firmware) as MenuSelectZone starts it. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureMenuTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void storeInstallation() {
		rule.storeInstallation();
	}

	/**
	 * Builds the intent by class name under the app's package, with one Zone per id named Z plus
	 * that id (ids 1 and 2 give Z1 and Z2) and the module type under ModuleType.
	 */
	static Intent zonesIntent(Class<?> screen, int moduleType, int... ids) {
		ArrayList<Zone> zones = new ArrayList<Zone>();
		for (int id : ids) {
			zones.add(new Zone(id, "Z" + id));
		}
		return new Intent().setClassName("uk.co.pelverex.heatapp", screen.getName()).putExtra("zones", zones)
				.putExtra("ModuleType", moduleType);
	}

	/** The step buttons react to touch (RepeatClickListener), not to clicks. */
	static void press(View button) {
		// A down followed by an up, both at time 0, make one short tap, so the value steps once.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The message of the alert the screen showed last. */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// If the latest dialog has been dismissed, the result is null rather than that dialog's
		// old message.
		return dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
	}

	static String alertTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private TemperatureMenu open(int... ids) {
		TemperatureMenu menu = Robolectric.buildActivity(TemperatureMenu.class,
				zonesIntent(TemperatureMenu.class, 199, ids)).setup().get();
		rule.settle();
		return menu;
	}

	@Test
	public void readsTheSetPointAndSendsTheNewOneToEveryZone() {
		// 196 tenths, 19.6 degrees, shows rounded as 20; the set point shows the module's own 21.
		rule.controller.getModule(199, 1, 1).roomTenths = 196;
		TemperatureMenu menu = open(1, 2);
		assertEquals(Arrays.asList("R#1#1#0#0*?T/"), rule.controller.received());
		assertEquals("20 \u00baC", text(menu, R.id.tv_room_temp));
		assertEquals("21 \u00baC", text(menu, R.id.tv_module_temp));

		// One step up makes 22, which is then sent to both zones.
		press(menu.findViewById(R.id.plus_button_temp));
		assertEquals("22 \u00baC", text(menu, R.id.tv_module_temp));
		rule.controller.clearReceived();
		menu.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(Arrays.asList("D#1#2#0#0*T22/", "D#2#1#0#0*T22/"), rule.controller.received());
		assertEquals(22, rule.controller.getModule(199, 1, 2).setpoint);
		assertEquals(22, rule.controller.getModule(199, 2, 1).setpoint);
		assertEquals("22 \u00baC", text(menu, R.id.tv_module_temp));

		// Sending also stores one Favorites row per zone: command 22, favoriteNumber 1,
		// multipleZones 1 and the zone id, read back in zone order.
		Cursor favourites = rule.app.getDatabase().rawQuery("SELECT command, favoriteNumber, multipleZones,"
				+ " associatedZone FROM Favorites WHERE moduleType = 199 ORDER BY associatedZone", null);
		StringBuilder rows = new StringBuilder();
		while (favourites.moveToNext()) {
			rows.append(favourites.getInt(0)).append(',').append(favourites.getInt(1)).append(',')
					.append(favourites.getInt(2)).append(',').append(favourites.getInt(3)).append(' ');
		}
		favourites.close();
		assertEquals("22,1,1,1 22,1,1,2 ", rows.toString());

		rule.controller.clearReceived();
		// Choosing the second row reads zone 2 only.
		shadowOf(menu.getListView()).performItemClick(1);
		rule.settle();
		assertEquals(Arrays.asList("R#2#1#0#0*?T/"), rule.controller.received());
	}

	@Test
	public void steppingBelowTheMinimumSendsTheUnitsOffValue() {
		// In Celsius, one step below 1 shows OFF and sends 0.
		rule.controller.getModule(199, 1, 1).setpoint = 1;
		TemperatureMenu celsius = open(1);
		press(celsius.findViewById(R.id.less_button_temp));
		assertEquals("OFF", text(celsius, R.id.tv_module_temp));
		celsius.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(0, rule.controller.getModule(199, 1, 1).setpoint);

		// With 36 stored under heating_units, the screen shows 33 as 33 ºF, and a step below it
		// sends T32 instead of 0, so the lowest value sent follows that preference.
		IdPreferences.getPrefs(rule.app).edit().putInt("heating_units", 36).commit();
		rule.controller.getModule(199, 1, 1).setpoint = 33;
		TemperatureMenu fahrenheit = open(1);
		assertEquals("33 \u00baF", text(fahrenheit, R.id.tv_module_temp));
		press(fahrenheit.findViewById(R.id.less_button_temp));
		fahrenheit.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals("D#1#2#0#0*T32/", rule.controller.received().get(rule.controller.received().size() - 1));
	}

	@Test
	public void heatersThatDoNotAnswerAreReported() {
		// With zone 1's first heater failing, the room reading shows as ?, and Z1 is reported as 1
		// of 2 heaters.
		rule.controller.failModule(199, 1, 1);
		TemperatureMenu menu = open(1, 2);
		assertEquals("? \u00baC", text(menu, R.id.tv_room_temp));
		assertEquals("Could not communicate with 1 of 2 heaters in zone Z1.", alert());

		// clearFaults lets zone 1 answer again before zone 2 is failed. The send then leaves zone
		// 1 at 1, one step above 0, while Z2 is reported.
		rule.controller.clearFaults();
		rule.controller.failModule(199, 2, 1);
		press(menu.findViewById(R.id.plus_button_temp));
		menu.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(1, rule.controller.getModule(199, 1, 1).setpoint);
		assertEquals("Could not communicate with 1 of 1 heaters in zone Z2.", alert());
	}

	@Test
	public void aZoneWithoutStoredHeatersStopsTheSendWithAnError() {
		// Zone 9 has no stored heaters. Zone 1, first in the list, is still set to 22 before the
		// send stops with op_err.
		TemperatureMenu menu = open(1, 9);
		press(menu.findViewById(R.id.plus_button_temp));
		menu.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(22, rule.controller.getModule(199, 1, 1).setpoint);
		assertEquals(menu.getString(R.string.op_err), alert());
	}

	@Test
	public void noReplyShowsTheConnectionError() {
		// With the controller silent, the opening read gets no reply, and the connection dialog
		// follows.
		rule.controller.setSilent(true);
		open(1);
		assertEquals("Connection failed", alertTitle());
		assertEquals("Could not connect to the controller. Check the Wi-Fi connection and try again.", alert());
	}
}
