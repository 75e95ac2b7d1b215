package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** The launcher: connection set-up, the disclaimer, and the module types it opens in TabBar. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	private MainActivity launch(boolean storedController, boolean accepted) throws Exception {
		rule.app.connect("127.0.0.2", 1, UdpClient.ConnectionType.LAN);
		if (storedController) {
			IdPreferences.getPrefs(rule.app).edit().putString("mainUrl", "127.0.0.1")
					.putInt("mainPort", rule.controller.getPort()).commit();
		}
		IdPreferences.getPrefs(rule.app).edit().putBoolean("disclaimerAccepted", accepted).commit();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** "title class ModuleType [consumption]" of the tab with this tag, or null. */
	private static String tab(TabBar tabBar, String tag) {
		TabHost.TabSpec spec = shadowOf(tabBar.getTabHost()).getSpecByTag(tag);
		if (spec == null) {
			return null;
		}
		Intent content = shadowOf(spec).getContentAsIntent();
		TextView title = (TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.title);
		return title.getText() + " " + content.getComponent().getShortClassName() + " "
				+ content.getIntExtra("ModuleType", -1) + (content.getBooleanExtra("consumption", false) ? " consumption" : "");
	}

	@Test
	public void eachModuleButtonOpensTabBarWithItsTabs() throws Exception {
		MainActivity main = launch(true, true);
		assertFalse(rule.app.isOffline());
		assertEquals("127.0.0.1", rule.app.getComms().getAddress());
		assertEquals(rule.controller.getPort(), rule.app.getComms().getPort());
		assertNull(ShadowDialog.getLatestDialog());

		int[] buttons = { R.id.b_temp, R.id.b_others, R.id.b_lights, R.id.b_blinds };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(TabBar.class.getName(), started.getComponent().getClassName());
			assertEquals(199 + i, started.getIntExtra("ModuleType", -1));
		}
		main.findViewById(R.id.b_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.b_help).performClick();
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		TabBar heating = Robolectric.buildActivity(TabBar.class,
				new Intent(main, TabBar.class).putExtra("ModuleType", 199)).setup().get();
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
		launch(true, false);
		Dialog disclaimer = ShadowDialog.getLatestDialog();
		assertTrue(disclaimer.isShowing());
		Button accept = (Button) disclaimer.findViewById(R.id.bAccept);
		assertFalse(accept.isEnabled());
		disclaimer.findViewById(R.id.checkBox).performClick();
		assertTrue(accept.isEnabled());
		accept.performClick();
		assertFalse(disclaimer.isShowing());
		assertTrue(IdPreferences.getPrefs(rule.app).getBoolean("disclaimerAccepted", false));
	}

	@Test
	public void withNoStoredControllerTheAppIsOffline() throws Exception {
		launch(false, true);
		assertTrue(rule.app.isOffline());
	}
}
