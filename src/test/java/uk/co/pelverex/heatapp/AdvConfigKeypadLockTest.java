/*
 * Opens the keypad lock screen for zone 1, checks that the toggle follows bit 0 of the value read
 * from the first heater, and that accepting writes the new bit to each heater with the high bit
 * kept. A controller that never answers gets the connection alert, and the screen closes on its
 * OK.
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

/** The keypad lock of a zone's heaters: bit 0 of setting 0/8, the high flag kept on writing. */
@RunWith(RobolectricTestRunner.class)
public class AdvConfigKeypadLockTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		rule.storeInstallation();
	}

	@Test
	public void theLockReadShowsAndTheNewStateIsWrittenWithTheHighFlag() {
		// 129 has both bit 0 and the high bit 128 set, so the toggle starts on.
		rule.controller.getModule(199, 1, 1).adv.put("0#8", 129);
		AdvConfigKeypadLock screen = open(AdvConfigKeypadLock.class, 1, R.id.b_config_keypadblock);
		rule.settle();
		ToggleButton toggle = (ToggleButton) screen.findViewById(R.id.tb_keypadlock_state);
		assertTrue(rule.controller.received().contains("R#1#1#0#0*?E#0#8/"));
		assertTrue(toggle.isChecked());

		toggle.performClick();
		screen.findViewById(R.id.b_accept).performClick();
		rule.settle();
		// Clearing bit 0 of 129 leaves 128, which reaches module 2 as well as the heater that was
		// read.
		assertTrue(rule.controller.received().contains("D#1#2#0#0*SEP#0#8#128/"));
		assertEquals(128, (int) rule.controller.getModule(199, 1, 2).adv.get("0#8"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void noReplyShowsTheConnectionErrorAndClosesOnOk() {
		// With no reply to the read the screen cannot show a state, so it reports and waits for OK
		// before finishing.
		rule.controller.setSilent(true);
		AdvConfigKeypadLock screen = open(AdvConfigKeypadLock.class, 1, R.id.b_config_keypadblock);
		rule.settle();
		assertEquals(screen.getString(R.string.check_conn), alert());
		assertFalse(screen.isFinishing());
		AdvScreens.clickOk();
		assertTrue(screen.isFinishing());
	}
}
