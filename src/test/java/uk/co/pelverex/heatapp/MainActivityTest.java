/*
 * Launches MainActivity after setting the stored controller address, the disclaimer flag and Wi-Fi
 * as each test needs, then checks where it connects and what it starts. launch first points comms
 * at an address other than the controller's, so a working address afterwards must come from the
 * stored mainUrl and mainPort. The module buttons start TabBar with ModuleType 199 to 202, and
 * TabBar's tabs differ by type. Other tests cover the disclaimer, reaching the controller through
 * a gateway server when off Wi-Fi, the settings password, and having no stored controller.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.GatewayStandIn;
import uk.co.pelverex.heatapp.comms.ServerConfig;
import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** The launcher: connection set-up, the disclaimer, and the module types it opens in TabBar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	private MainActivity launch(boolean storedController, boolean accepted, boolean wifi) throws Exception {
		// A different address from the controller's, so the later assertions show that the app
		// switched to the stored one.
		rule.app.connect("127.0.0.2", 1, UdpClient.ConnectionType.LAN);
		if (wifi) {
			ControllerRule.wifi(rule.app);
		}
		if (storedController) {
			IdPreferences.getPrefs(rule.app).edit().putString("mainUrl", "127.0.0.1")
					.putInt("mainPort", rule.controller.getPort()).commit();
		}
		IdPreferences.getPrefs(rule.app).edit().putBoolean("disclaimerAccepted", accepted).commit();
		// setup runs create, start and resume, so the connection choice and any disclaimer dialog
		// exist when launch returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** "title class ModuleType [consumption]" of the tab with this tag, or null. */
	private static String tab(TabBar tabBar, String tag) {
		// getSpecByTag returns null for a tag TabBar did not add; tab passes that on, so absent
		// tabs can be asserted with assertNull.
		TabHost.TabSpec spec = shadowOf(tabBar.getTabHost()).getSpecByTag(tag);
		if (spec == null) {
			return null;
		}
		Intent content = shadowOf(spec).getContentAsIntent();
		TextView title = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.title);
		// For example, the heating TabBar's consumption tab gives "Consumption .MenuSelectZone 199
		// consumption"; the short class name keeps its leading dot because the class is in the
		// app's package.
		return title.getText() + " " + content.getComponent().getShortClassName() + " "
				+ content.getIntExtra("ModuleType", -1) + (content.getBooleanExtra("consumption", false) ? " consumption" : "");
	}

	@Test
	public void eachModuleButtonOpensTabBarWithItsTabs() throws Exception {
		MainActivity main = launch(true, true, true);
		assertFalse(rule.app.isOffline());
		assertEquals("127.0.0.1", rule.app.getComms().getAddress());
		assertEquals(rule.controller.getPort(), rule.app.getComms().getPort());
		// With the disclaimer accepted, no dialog is shown.
		assertNull(ShadowDialog.getLatestDialog());

		int[] buttons = { R.id.b_temp, R.id.b_others, R.id.b_lights, R.id.b_blinds };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(TabBar.class.getName(), started.getComponent().getClassName());
			// The buttons are listed in type order, so button i must send ModuleType 199 + i: temp
			// 199, others 200, lights 201, blinds 202.
			assertEquals(199 + i, started.getIntExtra("ModuleType", -1));
		}
		main.findViewById(R.id.b_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.b_help).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TabBar heating = Robolectric.buildActivity(TabBar.class,
				new Intent(main, TabBar.class).putExtra("ModuleType", 199)).setup().get();
		// Heating has no Favourites tab, while type 200 has one and no consumption tab.
		assertNull(tab(heating, "Favorites"));
		assertEquals("Zones .MenuSelectZone 199", tab(heating, "Zones"));
		assertEquals("Programs .ProgramsMain 199", tab(heating, "Programms"));
		assertEquals("Consumption .MenuSelectZone 199 consumption", tab(heating, "consumption"));
		assertEquals("Settings .Configuration 199", tab(heating, "Configuration"));
		assertEquals("Zones", heating.getTabHost().getCurrentTabTag());
		assertEquals("Temperature", ((TextView) heating.findViewById(R.id.textTitle)).getText().toString());

		TabBar others = Robolectric.buildActivity(TabBar.class,
				new Intent(main, TabBar.class).putExtra("ModuleType", 200)).setup().get();
		assertEquals("Favourites .FavoritesMenu 200", tab(others, "Favorites"));
		assertEquals("Zones .MenuSelectZone 200", tab(others, "Zones"));
		assertEquals("Programs .ProgramsMain 200", tab(others, "Programms"));
		assertNull(tab(others, "consumption"));
		assertEquals("Settings .Configuration 200", tab(others, "Configuration"));
		assertEquals("Zones", others.getTabHost().getCurrentTabTag());
		assertEquals("Other devices", ((TextView) others.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void theDisclaimerBlocksUntilItsBoxIsTicked() throws Exception {
		launch(true, false, true);
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		assertTrue(disclaimer.isShowing());
		Button accept = (Button) disclaimer.findViewById(R.id.bAccept);
		// Accept starts disabled, and only the checkbox click enables it.
		assertFalse(accept.isEnabled());
		disclaimer.findViewById(R.id.checkBox).performClick();
		assertTrue(accept.isEnabled());
		accept.performClick();
		assertFalse(disclaimer.isShowing());
		assertTrue(IdPreferences.getPrefs(rule.app).getBoolean("disclaimerAccepted", false));
	}

	@Test
	public void awayFromWifiTheScreensReachTheControllerThroughTheStoredGatewayServer() throws Exception {
		// The gateway is started on ServerConfig.serverPort and given the controller's port, so
		// orders sent through it reach the controller.
		GatewayStandIn gateway = GatewayStandIn.start(ServerConfig.serverPort, rule.controller.getPort());
		try {
			rule.storeInstallation();
			// nodeServerToUse 3 is the server that Help later reports as Server 3.
			rule.app.getDatabase().execSQL("INSERT INTO General (nodeServerToUse) VALUES (3)");
			// Without Wi-Fi the mode check that follows shows a gateway connection rather than the
			// LAN one.
			launch(true, true, false);
			assertFalse(rule.app.isOffline());
			assertEquals(UdpClient.ConnectionType.GATEWAY_NODE_JS, rule.app.getComms().getMode());

			TemperatureMenu menu = Robolectric.buildActivity(TemperatureMenu.class,
					TemperatureMenuTest.zonesIntent(TemperatureMenu.class, 199, 1)).setup().get();
			rule.settle();
			// One press of plus before sending, which the controller records as setpoint 22.
			TemperatureMenuTest.press(menu.findViewById(R.id.plus_button_temp));
			menu.findViewById(R.id.modify_temp).performClick();
			rule.settle();
			assertEquals(Arrays.asList("R#1#1#0#0*?T/", "D#1#2#0#0*T22/"), rule.controller.received());
			assertEquals(22, rule.controller.getModule(199, 1, 2).setpoint);

			HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
			rule.settle();
			// In gateway mode Help shows the server number and [O2] instead of an IP address.
			assertEquals("Server 3 [O2]", TemperatureMenuTest.text(help, R.id.tv_help_ip));
			assertEquals("4001", TemperatureMenuTest.text(help, R.id.tv_help_port));
		} finally {
			gateway.close();
		}
	}

	private void answerPassword(String password, int button) {
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(password);
		ask.getButton(button).performClick();
		// Idling the main looper lets the click's follow-up dialog or started activity appear
		// before the checks.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void settingsOpensOnlyOnTheInstallationPasswordWhenOneIsRequired() throws Exception {
		MainActivity main = launch(true, true, true);
		// Inserted after launch, so the password rule is read when Settings is pressed, not at
		// start-up.
		rule.app.getDatabase().execSQL("INSERT INTO General (instalationPassword, requestPasswdInConfiguration) VALUES ('1234', 1)");
		main.findViewById(R.id.b_settings).performClick();
		assertEquals("Enter the configuration password", TemperatureMenuTest.alertTitle());
		answerPassword("4321", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong password, try again", TemperatureMenuTest.alertTitle());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Cancel still opens nothing, even with the right password typed.
		answerPassword("1234", AlertDialog.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.b_settings).performClick();
		answerPassword("1234", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// With the password cleared, any answer opens Settings.
		rule.app.getDatabase().execSQL("UPDATE General SET instalationPassword = NULL");
		main.findViewById(R.id.b_settings).performClick();
		answerPassword("any", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withNoStoredControllerTheAppIsOffline() throws Exception {
		// With no stored controller and no Wi-Fi, the app is offline.
		launch(false, true, false);
		assertTrue(rule.app.isOffline());
	}
}
