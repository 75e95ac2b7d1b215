/*
 * Drives MenuSelectZone under Robolectric, using the installation the ControllerRule stores before
 * each test. Each test checks which screen, ModuleType extra and zone list a tap starts. open
 * builds the activity with the same extras the tabs pass, then settles the rule so the list is
 * filled. rowNames reads the zone names shown, and tapRow clicks one row. opened takes the next
 * started intent and flattens it into one string, so each assertion compares a single line.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.comms.zone.Zone;

/** The zone picker as the Zones and Consumption tabs start it. */
@RunWith(RobolectricTestRunner.class)
public class MenuSelectZoneTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void storeInstallation() {
		rule.storeInstallation();
	}

	private MenuSelectZone open(int moduleType, boolean consumption) {
		Intent intent = new Intent(rule.app, MenuSelectZone.class).putExtra("ModuleType", moduleType);
		if (consumption) {
			intent.putExtra("consumption", true);
		}
		MenuSelectZone menu = Robolectric.buildActivity(MenuSelectZone.class, intent).setup().get();
		// Settling after setup must happen before any row is read, because the tests inspect the
		// list as soon as open returns.
		rule.settle();
		return menu;
	}

	private static String rowNames(MenuSelectZone menu) {
		ListView list = menu.getListView();
		StringBuilder sb = new StringBuilder();
		// Only the child views the ListView has created are read, so the result lists the visible
		// rows in their order, joined by spaces.
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((TextView) list.getChildAt(i).findViewById(R.id.zone_name)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	/** "Target ModuleType zone ids" of the screen the picker opened. */
	@SuppressWarnings("unchecked")
	private static String opened(MenuSelectZone menu) {
		// getNextStartedActivity hands out each started intent once, so every call sees only what
		// was started since the last call. A null result means nothing was started, which the
		// some-zones test relies on.
		Intent intent = shadowOf(menu).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// The short class name is relative to the app package, giving for example
		// ".TemperatureMenu" or ".consumption.ConsumptionMenu".
		StringBuilder sb = new StringBuilder(intent.getComponent().getShortClassName());
		sb.append(' ').append(intent.getIntExtra("ModuleType", -1));
		for (Zone zone : (List<Zone>) intent.getSerializableExtra("zones")) {
			sb.append(' ').append(zone.getName());
		}
		return sb.toString();
	}

	private static void tapRow(MenuSelectZone menu, int position) {
		shadowOf(menu.getListView()).performItemClick(position);
	}

	@Test
	public void tappingAZoneOpensTheMenuForItsModuleType() {
		MenuSelectZone heating = open(199, false);
		assertEquals("Z1 Z2", rowNames(heating));
		tapRow(heating, 1);
		assertEquals(".TemperatureMenu 199 Z2", opened(heating));

		// Storing this firmware after the menu has opened still sends the next tap to
		// TemperatureMenu_aeroflow, so the firmware is checked when a row is tapped, not when the
		// menu is created.
		rule.app.settings.storeFirmware("VFS20.03.02");
		tapRow(heating, 0);
		assertEquals(".TemperatureMenu_aeroflow 199 Z1", opened(heating));

		MenuSelectZone loads = open(200, false);
		assertEquals("Z1", rowNames(loads));
		tapRow(loads, 0);
		assertEquals(".LoadMenu 200 Z1", opened(loads));

		// The consumption extra sends the same heating row to ConsumptionMenu instead of
		// TemperatureMenu, keeping ModuleType 199.
		MenuSelectZone consumption = open(199, true);
		tapRow(consumption, 0);
		assertEquals(".consumption.ConsumptionMenu 199 Z1", opened(consumption));
	}

	@Test
	public void someAndAllZonesOpenTheMenuForSeveralZones() {
		MenuSelectZone menu = open(199, false);
		View modify = menu.findViewById(R.id.modify);
		assertEquals(View.GONE, modify.getVisibility());

		// Before some-zones is chosen, modify stays hidden and all-zones opens the menu at once
		// for both Z1 and Z2.
		menu.findViewById(R.id.all_zones).performClick();
		assertEquals(".TemperatureMenu 199 Z1 Z2", opened(menu));

		menu.findViewById(R.id.some_zones).performClick();
		assertEquals(View.VISIBLE, modify.getVisibility());
		// In some-zones mode a row tap only marks its zone. Nothing starts until modify is
		// pressed, which then sends only the marked Z2.
		tapRow(menu, 1);
		assertNull(opened(menu));
		modify.performClick();
		assertEquals(".TemperatureMenu 199 Z2", opened(menu));

		// Once modify is showing, all-zones also waits for modify instead of opening the menu
		// straight away.
		menu.findViewById(R.id.all_zones).performClick();
		assertNull(opened(menu));
		modify.performClick();
		assertEquals(".TemperatureMenu 199 Z1 Z2", opened(menu));
	}
}
