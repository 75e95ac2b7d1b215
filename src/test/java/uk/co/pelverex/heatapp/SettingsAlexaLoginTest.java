/*
 * Exercises SettingsAlexaLogin against a RegistrationStandIn server, which is started on port 4015
 * before each test and closed after it. Before each test the installation is stored and user id
 * 74565 is put in the ShPrefIDs preferences. signIn passes USER and a display name before pressing
 * login. click idles the main looper after each press, and confirm presses the positive button of
 * the newest dialog and settles the rule. Tests then check which of the login and logout panels is
 * visible and what the server recorded for USER.
 */
package uk.co.pelverex.heatapp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import b.a.a.a.a.l.c.j;
import standin.RegistrationStandIn;

/** The voice-assistant screen, opened from Settings' voice row (no extras), with the sign-in stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAlexaLoginTest {
	private static final String USER = "amzn1.account.TEST";

	@Rule
	public ControllerRule rule = new ControllerRule();
	private RegistrationStandIn server;
	private SettingsAlexaLogin screen;

	@Before
	public void open() throws Exception {
		server = RegistrationStandIn.start(4015);
		j.setProfile(null, null);
		rule.storeInstallation();
		// This id is what every device added by a sync is expected to carry as ntidu.
		rule.app.getSharedPreferences("ShPrefIDs", 0).edit().putString("idU", "74565").commit();
		// The screen is built with no extras, as the Settings row opens it, and only after the
		// preferences above are written.
		screen = Robolectric.buildActivity(SettingsAlexaLogin.class).setup().get();
	}

	@After
	public void stop() {
		server.close();
	}

	private int shown(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Idling the main looper runs any work the click posted before the next check.
		shadowOf(getMainLooper()).idle();
	}

	private void signIn() {
		j.setProfile(USER, "Ann");
		click(R.id.B_login);
	}

	/**
	 * confirm assumes the newest dialog is an AlertDialog with a positive button.
	 */
	private void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rule.settle();
	}

	@Test
	public void signingInShowsTheUserAndSigningOutReturnsToTheLogin() {
		assertEquals(View.VISIBLE, shown(R.id.SV_login));
		assertEquals(View.GONE, shown(R.id.SV_logout)); // signed out, sync and delete are not offered

		signIn();
		assertEquals(View.GONE, shown(R.id.SV_login));
		assertEquals(View.VISIBLE, shown(R.id.SV_logout));
		assertEquals("Ann", ((TextView) screen.findViewById(R.id.TV_amazonUser)).getText().toString());

		click(R.id.B_logout);
		confirm();
		assertEquals(View.VISIBLE, shown(R.id.SV_login));
		assertEquals(View.GONE, shown(R.id.SV_logout));
	}

	@Test
	public void withNoAccountTheAuthorisationIsCancelled() {
		click(R.id.B_login);

		assertEquals("Authorization cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, shown(R.id.SV_login));
		assertEquals(View.GONE, shown(R.id.SV_logout));
	}

	@Test
	public void syncAddsOneDevicePerHeatingZone() {
		signIn();
		click(R.id.B_sync_devices);
		// Settling after the sync click lets the add requests reach the server before its devices
		// are read.
		rule.settle();

		List<Map<String, Object>> devices = server.devices(USER);
		assertEquals(2, devices.size());
		for (int i = 0; i < 2; i++) {
			Map<String, Object> d = devices.get(i);
			// For i = 0 this expects "1:Z1:2:199:74565:0", and for i = 1 "2:Z2:1:199:74565:0", so
			// the devitems count falls from 2 to 1.
			assertEquals((i + 1) + ":Z" + (i + 1) + ":" + (2 - i) + ":199:74565:0", d.get("devzone") + ":" + d.get("devname")
					+ ":" + d.get("devitems") + ":" + d.get("devtipo") + ":" + d.get("ntidu") + ":" + d.get("serverNumber"));
		}
	}

	@Test
	public void deleteThisAndDeleteAllSendTheirDelCommands() {
		signIn();
		click(R.id.B_sync_devices);
		rule.settle();
		click(R.id.B_del_this);
		confirm();
		assertTrue(server.devices(USER).isEmpty());
		click(R.id.B_del_all);
		confirm();

		List<String> sent = server.received();
		// Entries 2 and 3 are the two deletes: delete-this carries ntidu 74565, and delete-all
		// carries no ntidu at all.
		assertTrue(sent.get(2), sent.get(2).matches(".*\"CMD\":\"DEL\".*") && sent.get(2).contains("\"ntidu\":74565"));
		assertTrue(sent.get(3), sent.get(3).matches(".*\"CMD\":\"DEL\".*") && !sent.get(3).contains("ntidu"));
	}

	@Test
	public void anUnansweredDeleteShowsTheErrorAndALaterSyncCountsOnlyItsOwnFailures() throws Exception {
		signIn();
		// Closing the server makes the delete go unanswered. The second confirm dismisses the
		// op_err dialog, and the restarted server must then receive both devices with no error
		// dialog left showing.
		server.close();
		click(R.id.B_del_all);
		confirm();
		assertEquals(screen.getString(R.string.op_err),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		server = RegistrationStandIn.start(4015);
		click(R.id.B_sync_devices);
		rule.settle();

		assertEquals(2, server.devices(USER).size());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aZoneLeftWithNoDevicesIsSkippedAndTheNextIsAdded() {
		// Deleting zone 1's modules after the screen opened shows that the sync reads modules when
		// it runs and skips a zone that has none.
		rule.app.getDatabase().delete("Module", "associatedZone = 1", null); // after the screen opened
		signIn();
		click(R.id.B_sync_devices);
		rule.settle();

		List<Map<String, Object>> devices = server.devices(USER);
		assertEquals(1, devices.size());
		assertEquals("2", String.valueOf(devices.get(0).get("devzone")));
	}

	@Test
	public void noReplyFromTheServerShowsTheAddError() {
		// With the server closed before sign-in, the add request gets no reply and the add-devices
		// error message appears.
		server.close();
		signIn();
		click(R.id.B_sync_devices);
		rule.settle();

		assertEquals(screen.getString(R.string.SettingsAlexaLogin_addDevicesProgressError),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
