/*
 * Opens the Help screen with no extras and checks what it shows after settling: the controller's
 * firmware and identifiers from the one request it sends, the comms address and port, and the
 * firmware stored as a number. It also checks the rule for returning from the background, and that
 * an offline or logged-in app only shows a warning.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alertTitle;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.text;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** Help as the launcher starts it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	private HelpActivity open() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		rule.settle();
		return help;
	}

	@Test
	public void showsTheVersionAndTheControllersFirmwareAndIds() {
		HelpActivity help = open();
		assertEquals(Arrays.asList("OPF/"), rule.controller.received());
		assertEquals("v1.0", text(help, R.id.tv_version_name));
		// The stored firmwVersion checked below is these digits run together: V20.03.02 gives
		// 200302.
		assertEquals("V20.03.02", text(help, R.id.tv_help_firmware));
		assertEquals("12.34/74565", text(help, R.id.tv_help_inst_id));
		assertEquals("74565", text(help, R.id.tv_help_idu));
		// [L] follows the address because the rule connects in LAN mode.
		assertEquals("127.0.0.1 [L]", text(help, R.id.tv_help_ip));
		assertEquals(String.valueOf(rule.controller.getPort()), text(help, R.id.tv_help_port));
		assertEquals(200302, IdPreferences.getPrefs(rule.app).getInt("firmwVersion", -1));
	}

	@Test
	public void aRotationStaysHereAndComingBackFromTheBackgroundRestartsAtTheLauncher() {
		// A tracker of this test's own: the app's one is kept from the first application of the run.
		ActivityLifecycleTracker.resetBackgroundFlag();
		rule.app.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
		ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
		rule.settle();
		// recreate stands for a rotation and must start no activity.
		help.recreate();
		rule.settle();
		assertNull(shadowOf(help.get()).getNextStartedActivity());

		// Pausing, stopping and restarting the same activity counts as a return from the
		// background, which sends the app back to MainActivity.
		help.pause().stop().start().resume();
		assertEquals(MainActivity.class.getName(), shadowOf(help.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineOrOnAnotherInstallationItOnlyWarns() {
		rule.app.setOffline(true);
		open();
		assertEquals("Synchronisation", alertTitle());
		rule.app.setOffline(false);
		rule.app.setLoggedIn(true);
		open();
		assertEquals("Wrong installation", alertTitle());
		// Neither warning case sends anything to the controller.
		assertTrue(rule.controller.received().isEmpty());
	}
}
