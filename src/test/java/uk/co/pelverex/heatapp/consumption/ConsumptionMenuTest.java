/*
 * Checks the reset button of ConsumptionMenu. A confirmation dialog comes first; a positive answer
 * then sends one UDEL command to each heater of the zones passed in. Afterwards each module that
 * answered has its week and six-month counts at zero. Heaters that fail are offered in a retry
 * dialog where, unlike in the chart, the positive button sends again to those heaters only.
 */
package uk.co.pelverex.heatapp.consumption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.ControllerRule;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;

/** The consumption reset against the controller stand-in (zone 1: 2 heaters, zone 2: 1 heater). */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionMenuTest {
	@Rule public ControllerRule rule = new ControllerRule();
	private ConsumptionMenu menu;

	/** ConsumptionMenu as MenuSelectZone starts it from the consumption tab. */
	@Before
	public void openMenu() {
		rule.storeInstallation();
		ArrayList<Zone> zones = new ArrayList<Zone>();
		// The zones come from the controller, so all three heaters are covered.
		for (int id : rule.controller.heatingZones()) zones.add(new Zone(id, "Z" + id));
		Intent intent = new Intent(rule.app, ConsumptionMenu.class).putExtra("zones", zones).putExtra("ModuleType", 199);
		menu = Robolectric.buildActivity(ConsumptionMenu.class, intent).setup().get();
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		rule.settle();
	}

	private static String message() {
		return org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void assertCleared(int zone, int n) {
		// Cleared means eight zero week counts and seven zero six-month counts.
		assertArrayEquals(new int[8], rule.controller.getModule(199, zone, n).week);
		assertArrayEquals(new int[7], rule.controller.getModule(199, zone, n).sixMonths);
	}

	@Test
	public void aConfirmedResetClearsEveryHeaterOfTheZones() {
		menu.findViewById(R.id.b_reset).performClick();
		rule.settle();
		// The reset waits for this confirmation before sending anything.
		assertEquals("Do you want to reset the consumption data of all modules?", message());
		click(AlertDialog.BUTTON_POSITIVE);

		// Three UDEL commands, one for each heater.
		assertEquals(Arrays.asList("R#1#1#0#0*UDEL/", "R#1#2#0#0*UDEL/", "R#2#1#0#0*UDEL/"), rule.controller.received());
		assertCleared(1, 1);
		assertCleared(1, 2);
		assertCleared(2, 1);
		// No retries fragment remains once every heater has answered.
		assertNull(menu.getSupportFragmentManager().findFragmentByTag("retries"));
	}

	@Test
	public void cancelSendsNothing() {
		menu.findViewById(R.id.b_reset).performClick();
		rule.settle();
		// The negative button closes the confirmation without sending any command.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, rule.controller.received().size());
	}

	@Test
	public void theRetryResendsOnlyToTheHeatersThatFailed() {
		rule.controller.failModule(199, 1, 2);
		menu.findViewById(R.id.b_reset).performClick();
		rule.settle();
		click(AlertDialog.BUTTON_POSITIVE);
		// The other two heaters are already cleared; only the failed one waits for the retry.
		assertEquals("1 of 3 heaters did not respond. Do you want to try again?", message());
		assertCleared(1, 1);
		assertCleared(2, 1);

		rule.controller.clearFaults();
		rule.controller.clearReceived();
		click(AlertDialog.BUTTON_POSITIVE);
		// The retry goes only to the heater that failed, and after it no retries fragment remains.
		assertEquals(Arrays.asList("R#1#2#0#0*UDEL/"), rule.controller.received());
		assertCleared(1, 2);
		assertNull(menu.getSupportFragmentManager().findFragmentByTag("retries"));
	}
}
