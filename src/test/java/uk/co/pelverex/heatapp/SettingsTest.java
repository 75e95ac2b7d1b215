/*
 * Opens the settings menu under ControllerRule with different firmware strings stored, then checks
 * what the screen queries, shows and starts. open settles the rule after building the activity,
 * because every assertion here reads state that follows the controller's answer.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings menu, opened from the launcher's Settings button (no extras). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	private Settings open() {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		rule.settle();
		return s;
	}

	@Test
	public void onAeroflowFirmwareReadsTheVersionShowsTheVoiceRowAndOpensTheScreens() {
		// The same firmware is set on the controller and in the app's settings; its digits become
		// 200302 in ShPrefIDs below.
		rule.controller.setFirmware("VFS20.03.02");
		rule.app.settings.storeFirmware("VFS20.03.02");
		// storeInstallation supplies the zones that keep the holidays button enabled; the 19.01.01
		// test leaves it out and finds the button disabled.
		rule.storeInstallation();
		Settings s = open();

		assertTrue(rule.controller.received().contains("OPF/"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.ll_alexa).getVisibility());
		assertEquals(200302, s.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE).getInt("firmwVersion", 0));
		View holidays = s.findViewById(R.id.b_settings_holidays);
		assertTrue(holidays.getVisibility() == View.VISIBLE && holidays.isEnabled());

		Class<?>[] screens = { SettingsCommunications.class, SettingsPasswords.class, SettingsHolidays.class,
				SettingsAlexaLogin.class };
		int[] buttons = { R.id.b_settings_comm, R.id.b_settinsg_pwd, R.id.b_settings_holidays, R.id.b_settings_alexa_setup };
		// Each button is paired by index with the activity it must start. getNextStartedActivity
		// also takes that intent off the queue, so each pass checks only its own click.
		for (int i = 0; i < buttons.length; i++) {
			s.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		}
		// Once the app is offline, the passwords button starts nothing.
		rule.app.setOffline(true);
		s.findViewById(R.id.b_settinsg_pwd).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void firmwareBefore190515KeepsTheVoiceRowHiddenAndNoZonesDisablesHolidays() {
		rule.controller.setFirmware("VFS19.01.01");
		rule.app.settings.storeFirmware("VFS19.01.01");
		Settings s = open();

		// 190101 is below 190515, so the voice row stays hidden.
		assertEquals(View.GONE, s.findViewById(R.id.ll_alexa).getVisibility());
		assertEquals(190101, s.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE).getInt("firmwVersion", 0));
		assertFalse(s.findViewById(R.id.b_settings_holidays).isEnabled());
	}

	@Test
	public void otherFirmwareSendsNothingAndHidesHolidaysAndTheVoiceRow() {
		// With no firmware stored, the screen sends no query and hides both the holidays button
		// and the voice row.
		Settings s = open();

		assertTrue(rule.controller.received().isEmpty());
		assertEquals(View.GONE, s.findViewById(R.id.b_settings_holidays).getVisibility());
		assertEquals(View.GONE, s.findViewById(R.id.ll_alexa).getVisibility());
	}
}
