/*
 * Opens the output power screen for zone 1, sets the seek bar from setting 1/124 read from the
 * first heater, moves it with touches and writes the chosen step to each heater on accept. A read
 * the heater refuses shows the command error alert instead of the connection one.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.pelverex.heatapp.AdvScreens.alert;
import static uk.co.pelverex.heatapp.AdvScreens.open;

import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The output power of a zone's heaters on the power seek bar (0 full, 1..5 shown as -1..-5). */
@RunWith(RobolectricTestRunner.class)
public class AdvOutputPowerTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		rule.storeInstallation();
	}

	/** A touch on the bar where step is drawn (the steps run across the middle 80%). */
	private static void touchStep(SeekBar bar, int step) {
		// 0.8f * step is a float before the division by getMax, so nothing is cut to an integer;
		// for a maximum of 5, step 1 lands at 0.26 of the width.
		float x = bar.getWidth() * (0.1f + 0.8f * step / bar.getMax());
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void thePowerReadShowsAndTheTouchedStepIsWrittenToEveryHeater() {
		rule.controller.getModule(199, 1, 1).adv.put("1#124", 4);
		AdvOutputPower screen = open(AdvOutputPower.class, 1, R.id.b_output_power);
		rule.settle();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.power_selector_id);
		assertTrue(rule.controller.received().contains("R#1#1#0#0*?E#1#124/"));
		assertEquals(4, bar.getProgress());
		// touchStep places its touches from the width, so the bar must be laid out.
		assertTrue(bar.getWidth() > 0);

		touchStep(bar, 1);
		assertEquals(1, bar.getProgress());
		touchStep(bar, 5);
		assertEquals(5, bar.getProgress());
		screen.findViewById(R.id.b_accept).performClick();
		rule.settle();
		assertTrue(rule.controller.received().contains("D#1#2#0#0*SEP#1#124#5/"));
		assertEquals(5, (int) rule.controller.getModule(199, 1, 2).adv.get("1#124"));
		assertNull(alert());
		// Unlike the other screens, a successful accept leaves this one open.
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aReadTheHeaterRefusesIsReported() {
		rule.controller.failModule(199, 1, 1);
		AdvOutputPower screen = open(AdvOutputPower.class, 1, R.id.b_output_power);
		rule.settle();
		assertEquals(screen.getString(R.string.command_error_msg), alert());
	}
}
