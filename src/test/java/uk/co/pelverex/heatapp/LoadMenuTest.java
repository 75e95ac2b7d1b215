/*
 * Opens the on/off screen for one zone and settles so its state request is answered. It then
 * toggles and checks the orders the controller receives, the module levels it ends with, and the
 * favourites each switch stores. Zones and modules come from the controller's own installation,
 * stored in the Before step. Other tests cover a missing zone list, a module that does not answer,
 * and a controller that stops replying.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alert;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alertTitle;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.text;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.zonesIntent;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ToggleButton;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;

/** The on/off screen of the "others" loads (type 200) as MenuSelectZone starts it. */
@RunWith(RobolectricTestRunner.class)
public class LoadMenuTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void storeInstallation() {
		rule.storeInstallation();
	}

	private LoadMenu open() {
		// zonesIntent is TemperatureMenuTest's helper for the intent MenuSelectZone would send,
		// here for type 200 and zone 1.
		LoadMenu menu = Robolectric.buildActivity(LoadMenu.class, zonesIntent(LoadMenu.class, 200, 1)).setup().get();
		rule.settle();
		return menu;
	}

	@Test
	public void readsTheStateAndSwitchesTheLoadsOnAndOff() {
		LoadMenu menu = open();
		assertEquals(Arrays.asList("R#200#1#1#0#0*?N/"), rule.controller.received());
		assertEquals("OFF", text(menu, R.id.tv_load_current_state));
		ToggleButton toggle = (ToggleButton) menu.findViewById(R.id.tb_on_off_loads);
		assertFalse(toggle.isChecked());

		// Clearing here leaves only the toggle's order for the next check.
		rule.controller.clearReceived();
		toggle.performClick();
		rule.settle();
		assertEquals(Arrays.asList("D#200#1#2#0#0*Q#1/"), rule.controller.received());
		assertEquals(1, rule.controller.getModule(200, 1, 2).level);
		assertEquals("ON", text(menu, R.id.tv_load_current_state));

		toggle.performClick();
		rule.settle();
		assertEquals(0, rule.controller.getModule(200, 1, 1).level);
		Cursor favourites = rule.app.getDatabase().rawQuery(
				"SELECT command FROM FavoritesLoad WHERE associatedZone = 1 ORDER BY favoriteNumber", null);
		StringBuilder commands = new StringBuilder();
		while (favourites.moveToNext()) {
			commands.append(favourites.getInt(0));
		}
		favourites.close();
		// Each switch saves a favourite as the newest, number 1. ON stored 1, then OFF stored 2
		// and pushed ON down, so reading by number gives "21".
		assertEquals("21", commands.toString());
	}

	@Test
	public void lightsAndBlindsAreSwitchedFullyOnAndOff() {
		// Five heating favourites, 20 to 24, are each pushed down before the next is saved; the
		// last check shows that switching lights and blinds leaves them as 24 23 22 21 20.
		for (int k = 0; k < 5; k++) {
			FavoriteEntry.shiftFavoriteNumbers(rule.app.getDatabase(), 199);
			FavoriteEntry.saveFavorite(rule.app.getDatabase(), 199, 20 + k, false, 1);
		}
		int[][] typeZone = { { 201, 1 }, { 202, 2 } };
		for (int[] tz : typeZone) {
			LoadMenu menu = Robolectric.buildActivity(LoadMenu.class, zonesIntent(LoadMenu.class, tz[0], tz[1])).setup().get();
			rule.settle();
			assertEquals("OFF", text(menu, R.id.tv_load_current_state));
			menu.findViewById(R.id.tb_on_off_loads).performClick();
			rule.settle();
			assertEquals(100, rule.controller.getModule(tz[0], tz[1], 1).level);
			menu.findViewById(R.id.tb_on_off_loads).performClick();
			rule.settle();
			assertEquals(0, rule.controller.getModule(tz[0], tz[1], 1).level);
		}
		assertEquals(Arrays.asList("R#201#1#1#0#0*?N/", "D#201#1#1#0#0*L#1/", "D#201#1#1#0#0*L#2/", "R#202#2#1#0#0*?N/",
				"D#202#2#1#0#0*M#15/", "D#202#2#1#0#0*M#5/"), rule.controller.received());
		// Within each type the OFF favourite (command 0) comes first, being the newer.
		assertEquals("201:0 201:100 202:0 202:100", rule.rows("SELECT moduleType, command FROM Favorites WHERE moduleType > 199 ORDER BY moduleType, favoriteNumber"));
		assertEquals("24 23 22 21 20", rule.rows("SELECT command FROM Favorites WHERE moduleType = 199 ORDER BY favoriteNumber"));
	}

	@Test
	public void withoutTheZoneListTheScreenCloses() {
		// With no zone list extra the screen finishes during setup.
		LoadMenu menu = Robolectric.buildActivity(LoadMenu.class, new Intent(rule.app, LoadMenu.class).putExtra("ModuleType", 200)).setup().get();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void loadsThatDoNotAnswerAreReported() {
		rule.controller.failModule(200, 1, 1);
		LoadMenu menu = open();
		// With one module unreadable the state shows ? and the alert reports 1 of the zone's 2
		// modules.
		assertEquals("?", text(menu, R.id.tv_load_current_state));
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
	}

	@Test
	public void noReplyToTheOrderShowsTheConnectionError() {
		LoadMenu menu = open();
		rule.controller.setSilent(true);
		menu.findViewById(R.id.tb_on_off_loads).performClick();
		rule.settle();
		// With no reply the toggle is left checked and the connection error is shown.
		assertTrue(((ToggleButton) menu.findViewById(R.id.tb_on_off_loads)).isChecked());
		assertEquals("Connection failed", alertTitle());
	}
}
