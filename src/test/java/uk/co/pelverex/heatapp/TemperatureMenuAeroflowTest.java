/*
 * Runs the aeroflow set point screen with the helpers from TemperatureMenuTest, on an installation
 * whose controller and app both hold aeroflow firmware. The room temperature is read in tenths,
 * and the set point moves in half degrees, where a value above 128 carries the half: 149 shows as
 * 21.5, and 22.5 goes out as T150.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alert;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alertTitle;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.press;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.text;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.zonesIntent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The set point screen for aeroflow firmware: half degrees, sent as whole + 128. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureMenuAeroflowTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void aeroflowInstallation() {
		rule.storeInstallation();
		rule.controller.setFirmware("VFS20.03.02");
		rule.app.settings.storeFirmware("VFS20.03.02");
	}

	/**
	 * zonesIntent passes module type 199 and one Zone for each id, the same extras the zone picker
	 * supplies.
	 */
	private TemperatureMenu_aeroflow open(int... ids) {
		TemperatureMenu_aeroflow menu = Robolectric.buildActivity(TemperatureMenu_aeroflow.class,
				zonesIntent(TemperatureMenu_aeroflow.class, 199, ids)).setup().get();
		rule.settle();
		return menu;
	}

	@Test
	public void readsTenthsAndHalvesAndSendsAHalfDegreeToEveryZone() {
		// 213 tenths shows as 21.3, and a set point of 21 + 128 shows as 21.5.
		rule.controller.getModule(199, 1, 1).roomTenths = 213;
		rule.controller.getModule(199, 1, 1).setpoint = 21 + 128;
		TemperatureMenu_aeroflow menu = open(1, 2);
		// Opening the screen sends a single read, even though two zones are passed.
		assertEquals(Arrays.asList("R#1#1#0#0*?T/"), rule.controller.received());
		assertEquals("21.3 \u00baC", text(menu, R.id.tv_room_temp));
		assertEquals("21.5 \u00baC", text(menu, R.id.tv_module_temp));

		// Each step moves half a degree: 21.5, then 22.0, then 22.5, which goes out to both zones
		// as 22 + 128 = 150.
		press(menu.findViewById(R.id.plus_button_temp));
		assertEquals("22.0 \u00baC", text(menu, R.id.tv_module_temp));
		press(menu.findViewById(R.id.plus_button_temp));
		rule.controller.clearReceived();
		menu.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(Arrays.asList("D#1#2#0#0*T150/", "D#2#1#0#0*T150/"), rule.controller.received());
		assertEquals(150, rule.controller.getModule(199, 2, 1).setpoint);
		assertEquals("22.5 \u00baC", text(menu, R.id.tv_module_temp));

		rule.controller.clearReceived();
		// Picking the second list row reads that zone again; the shown set point stays 22.5
		// because that zone has just received 150.
		shadowOf(menu.getListView()).performItemClick(1);
		rule.settle();
		assertEquals(Arrays.asList("R#2#1#0#0*?T/"), rule.controller.received());
		assertEquals("22.5 \u00baC", text(menu, R.id.tv_module_temp));
	}

	@Test
	public void aReadingOutOfRangeIsQueriedOnceMoreThenRefused() {
		// 700 tenths, 70.0 degrees, is refused: the screen repeats the same read once and then
		// shows Command error.
		rule.controller.getModule(199, 1, 1).roomTenths = 700;
		open(1);
		assertEquals(Arrays.asList("R#1#1#0#0*?T/", "R#1#1#0#0*?T/"), rule.controller.received());
		assertEquals("Command error", alertTitle());
	}

	@Test
	public void aZoneWhoseHeatersDoNotAnswerIsReportedAndTheOthersAreSet() {
		// With zone 2's heater failing, one step down from the 21.0 read gives 20.5. That value is
		// sent to zone 1 as 20 + 128, while zone 2 is named in the alert.
		rule.controller.failModule(199, 2, 1);
		TemperatureMenu_aeroflow menu = open(1, 2);
		press(menu.findViewById(R.id.less_button_temp));
		menu.findViewById(R.id.modify_temp).performClick();
		rule.settle();
		assertEquals(20 + 128, rule.controller.getModule(199, 1, 2).setpoint);
		assertEquals("Could not communicate with 1 of 1 modules in zone Z2.", alert());
	}

	@Test
	public void noReplyShowsTheConnectionError() {
		// A silent controller gives no reply to the opening read, and the screen shows the
		// connection error dialog.
		rule.controller.setSilent(true);
		open(1);
		assertEquals("Connection failed", alertTitle());
		assertEquals("Could not connect to the controller. Check the Wi-Fi connection and try again.", alert());
	}
}
