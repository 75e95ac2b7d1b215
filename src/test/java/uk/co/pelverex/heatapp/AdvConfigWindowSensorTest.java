/*
 * Opens the open-window screen for zone 1, reads setting 0/6 from the first heater only into the
 * toggle, and on accept writes the toggle's state to each heater, finishing once that succeeds.
 * The error test shows that after OK a failed write leaves the screen open while a failed read
 * closes it.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.pelverex.heatapp.AdvScreens.alert;
import static uk.co.pelverex.heatapp.AdvScreens.open;

import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open-window detection of a zone: read from the first heater, written to all. */
@RunWith(RobolectricTestRunner.class)
public class AdvConfigWindowSensorTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		rule.storeInstallation();
	}

	@Test
	public void theStateReadShowsAndTheNewOneIsWrittenToEveryHeater() {
		// Both heaters hold 1, yet only module 1 is asked for it.
		rule.controller.getModule(199, 1, 1).adv.put("0#6", 1);
		rule.controller.getModule(199, 1, 2).adv.put("0#6", 1);
		AdvConfigWindowSensor screen = open(AdvConfigWindowSensor.class, 1, R.id.b_config_windows);
		rule.settle();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.tb_conf_holiday_date_state);
		assertTrue(rule.controller.received().contains("R#1#1#0#0*?E#0#6/"));
		assertTrue(toggle.isChecked());

		toggle.performClick();
		screen.findViewById(R.id.b_accept).performClick();
		rule.settle();
		// Turning the toggle off sends 0, and module 2 receives it as well.
		assertTrue(rule.controller.received().contains("D#1#2#0#0*SEP#0#6#0/"));
		assertEquals(0, (int) rule.controller.getModule(199, 1, 2).adv.get("0#6"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aWriteErrorKeepsTheScreenAndAReadErrorClosesIt() {
		// Only module 2 fails, so the read from module 1 succeeds and only the write reports.
		rule.controller.failModule(199, 1, 2);
		AdvConfigWindowSensor screen = open(AdvConfigWindowSensor.class, 1, R.id.b_config_windows);
		rule.settle();
		screen.findViewById(R.id.b_accept).performClick();
		rule.settle();
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
		AdvScreens.clickOk();
		assertFalse(screen.isFinishing());

		// Module 1 now fails as well, so the read itself fails and the screen cannot show a state.
		rule.controller.failModule(199, 1, 1);
		screen = open(AdvConfigWindowSensor.class, 1, R.id.b_config_windows);
		rule.settle();
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
		AdvScreens.clickOk();
		assertTrue(screen.isFinishing());
	}
}
