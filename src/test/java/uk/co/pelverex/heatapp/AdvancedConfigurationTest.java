/*
 * Exercises the advanced menu for zone 1 of module type 199 against the controller held by
 * ControllerRule, with an installation stored before each test. One test clicks each menu button
 * and checks which activity starts and with what extras. The frost tests click the frost button
 * and call rule.settle(), then check the commands the controller received, the extras passed to
 * the picker, the values each module holds and the dialog text read through AdvScreens.alert().
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.AdvScreens.alert;
import static uk.co.pelverex.heatapp.AdvScreens.menu;
import static uk.co.pelverex.heatapp.AdvScreens.pick;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.comms.zone.Zone;

/** The advanced menu: the screens it opens, and the frost temperature it reads and writes. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedConfigurationTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		rule.storeInstallation();
	}

	@Test
	public void eachButtonOpensItsScreenForTheSameZone() {
		AdvancedConfiguration menu = menu(1);
		assertEquals("Temperature", AdvScreens.text(menu, R.id.textTitle));
		// buttons and screens are parallel arrays: the button at index i must open the class at
		// the same index, so a new button needs an entry in both.
		int[] buttons = { R.id.b_config_windows, R.id.b_config_offset, R.id.b_config_holiday, R.id.b_output_power,
				R.id.b_config_keypadblock };
		Class<?>[] screens = { AdvConfigWindowSensor.class, AdvConfigOffset.class, AdvConfigHoliday.class,
				AdvOutputPower.class, AdvConfigKeypadLock.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass sees only the
			// activity its own click started.
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(199, started.getIntExtra("ModuleType", -1));
			assertEquals(1, ((Zone) started.getSerializableExtra("Zone")).getIdentifier());
		}
	}

	@Test
	public void frostIsReadIntoThePickerAndTheChoiceWrittenToEveryHeater() {
		AdvancedConfiguration menu = menu(1);
		menu.findViewById(R.id.b_config_frost).performClick();
		rule.settle();
		// The read must reach module 1 of zone 1 as exactly this text before the picker opens.
		assertTrue(rule.controller.received().contains("R#1#1#0#0*?E#1#20/"));

		// pick(menu, 2) returns the intent the menu started for the picker; the value read arrives
		// as 7.0 and the max extra as 17.0.
		Intent started = pick(menu, 2);
		assertEquals(7.0, started.getDoubleExtra("temperature", -1), 0);
		assertEquals(17.0, started.getDoubleExtra("max", -1), 0);
		rule.settle();

		// The chosen value is also sent to module 2, and afterwards both modules of zone 1 hold 9
		// under the key 1#20, with no dialog shown.
		assertTrue(rule.controller.received().contains("D#1#2#0#0*SEP#1#20#9/"));
		assertEquals(9, (int) rule.controller.getModule(199, 1, 1).adv.get("1#20"));
		assertEquals(9, (int) rule.controller.getModule(199, 1, 2).adv.get("1#20"));
		assertNull(alert());
	}

	@Test
	public void frostReadFaultsShowADialogOrFallBackToFive() {
		AdvancedConfiguration menu = menu(1);
		// A stored 25 is not passed on: the picker still opens, with 5.0.
		rule.controller.getModule(199, 1, 1).adv.put("1#20", 25);
		menu.findViewById(R.id.b_config_frost).performClick();
		rule.settle();
		assertEquals(5.0, shadowOf(menu).getNextStartedActivity().getDoubleExtra("temperature", -1), 0);

		// With module 1 failing, the dialog names how many of the zone's modules failed and no
		// picker starts.
		rule.controller.failModule(199, 1, 1);
		menu.findViewById(R.id.b_config_frost).performClick();
		rule.settle();
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
		assertNull(shadowOf(menu).getNextStartedActivity());

		// The first dialog is dismissed so alert() reads the next one; with the controller silent
		// the check_conn text shows and the menu stays open.
		AdvScreens.clickOk();
		rule.controller.setSilent(true);
		menu.findViewById(R.id.b_config_frost).performClick();
		rule.settle();
		assertEquals(menu.getString(R.string.check_conn), alert());
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertFalse(menu.isFinishing());
	}
}
