/*
 * Drives SettingsCommunications against the controller the ControllerRule provides, then checks
 * which commands reached it and what ended up in the database and preferences. open builds the
 * screen with no extras and settles the rule, and shownMessage reads the newest dialog's text. The
 * tests cover the remote-access register, the clock, a first installation found by broadcast, a
 * resync after zones changed, and copies refused to another or a busy installation.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.ToggleButton;

import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;

/** The communications screen, opened from Settings (no extras), against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsCommunicationsTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	private SettingsCommunications open() {
		SettingsCommunications s = Robolectric.buildActivity(SettingsCommunications.class).setup().get();
		rule.settle();
		return s;
	}

	private String shownMessage() {
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theRemoteAccessToggleShowsAndSwitchesTheControllerRegister() {
		// With register 3898 at 1 the toggle opens checked. Clicking it sends OPMW3898,0/, and the
		// register ends at 0.
		rule.controller.setRegister(3898, 1);
		SettingsCommunications s = open();
		ToggleButton toggle = s.findViewById(R.id.tb_settings_comm);
		assertTrue(toggle.isChecked());

		toggle.performClick();
		rule.settle();
		assertTrue(rule.controller.received().contains("OPMW3898,0/"));
		assertEquals(0, rule.controller.getRegister(3898));
	}

	@Test
	public void sendTimeSetsTheControllerClock() {
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_send_time).performClick();
		rule.settle();

		// The clock command must be OPH, seven digits, a slash and three two-digit fields
		// separated by commas. Afterwards the controller's clock must be within five seconds of
		// the device clock.
		assertTrue(rule.controller.received().stream().anyMatch(c -> c.matches("OPH\\d{7}/\\d\\d,\\d\\d,\\d\\d/")));
		assertTrue(Duration.between(rule.controller.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);
	}

	@Test
	public void aClockTheModulesRefuseNamesTheirLoadTypes() {
		// When a type 201 module refuses the time, the message is formatted with the ligths
		// string, naming the load type rather than a zone.
		rule.controller.failModule(201, 1, 1);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_send_time).performClick();
		rule.settle();

		assertEquals(String.format(s.getString(R.string.send_time_error_msg), s.getString(R.string.ligths)), shownMessage());
	}

	@Test
	public void theInitialInstallationFindsTheControllerStoresItAndSynchronises() throws Exception {
		// Offline, the resync must first find the controller before anything can be synchronised.
		rule.app.setOffline(true); // as the launcher leaves it with no controller stored
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The controller broadcasts until the app has stored it; then it answers on 6653.
		SharedPreferences ids = s.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
		ControllerStandIn onFixedPort = new ControllerStandIn();
		// The thread broadcasts every 100 ms from the rule's controller until mainUrl appears in
		// the preferences, and only then listens with a second controller on port 6653.
		Thread device = new Thread(() -> {
			try {
				while (ids.getString("mainUrl", null) == null) {
					rule.controller.sendDiscovery("127.0.0.1", 6653);
					Thread.sleep(100);
				}
				onFixedPort.listen("127.0.0.1", 6653);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		device.start();
		try {
			// Waiting for a ModuleLoad row, rather than for a fixed time, lets the whole sync run
			// before the checks.
			rule.settleUntil(() -> !rule.rows("SELECT * FROM ModuleLoad").isEmpty());
		} finally {
			// The finally block joins the thread and closes the second controller even if waiting
			// throws.
			device.join();
			onFixedPort.close();
		}

		assertEquals("127.0.0.1", ids.getString("mainUrl", null));
		assertEquals(6653, ids.getInt("mainPort", 0));
		assertEquals("127.0.0.1:6653", rule.app.getComms().getAddress() + ":" + rule.app.getComms().getPort());
		assertFalse(rule.app.isOffline());
		assertEquals("12:34:74565:127.0.0.1:6653:1", rule.rows("SELECT instalationIdA, instalationIdB, instalationIdU,"
				+ " mainUrl, mainPort, synchronizationId FROM General"));
		assertEquals("74565", ids.getString("idU", null));
		assertEquals("1:Z1 2:Z2", rule.rows("SELECT identifier, name FROM Zone ORDER BY identifier"));
		assertEquals("199:1 199:1 199:2 201:1 202:2", rule.rows("SELECT moduleType, associatedZone FROM Module ORDER BY 1, 2"));
		assertEquals("1:C1", rule.rows("SELECT identifier, name FROM ZoneLoad"));
		assertEquals("200:1 200:1", rule.rows("SELECT moduleType, associatedZone FROM ModuleLoad"));
		// The second controller must have received OPF/ and the OPS queries for 1, 7, 38 and 43,
		// so the sync ran against the discovered port.
		assertTrue(onFixedPort.received().containsAll(Arrays.asList("OPF/", "OPS1/", "OPS7/", "OPS38/", "OPS43/")));
	}

	@Test
	public void anotherInstallationStopsTheCopyAndGoesOffline() {
		// After installed(99), sending data must show wrong_installation_msg, leave the app
		// offline and never send OPBS/.
		rule.installed(99);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settinsg_comm_send_data).performClick();
		rule.settle();

		assertEquals(s.getString(R.string.wrong_installation_msg), shownMessage());
		assertTrue(rule.app.isOffline());
		assertFalse(rule.controller.received().contains("OPBS/"));
	}

	@Test
	public void aResyncAfterZonesChangedElsewhereAddsEachZoneOnce() {
		// Zones 3 and 4 exist on the controller when the installation is stored, and the
		// controller's zones are then rebuilt in another order. The resync must end with each of
		// zones 1 to 5 exactly once.
		rule.controller.addHeatingZone(3, 1, 0, 0);
		rule.controller.addHeatingZone(4, 1, 0, 0);
		rule.storeInstallation();
		rule.controller.clearZones(false); // zones 2 and 3 deleted, zone 5 added first and zone 4 moved by another phone
		rule.controller.addHeatingZone(5, 1, 0, 0);
		rule.controller.addHeatingZone(4, 1, 0, 0);
		rule.controller.addHeatingZone(1, 2, 1, 0);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		rule.settle();

		assertEquals("1 2 3 4 5", rule.rows("SELECT identifier FROM Zone ORDER BY identifier"));
		assertEquals("199:1 199:1 199:4 199:5 201:1", rule.rows("SELECT moduleType, associatedZone FROM Module ORDER BY 1, 2"));
	}

	@Test
	public void aShortNtpReplyStillCompletesTheSync() {
		// This OPS43 reply has only six fields after the command name. The sync must still store
		// zones 1 and 2 and keep the screen open.
		rule.controller.answer("OPS43/", "OPOK,OPS43,0,0,0,0,123"); // a firmware with a shorter NTP block
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		rule.settle();

		assertFalse(s.isFinishing());
		assertEquals("1 2", rule.rows("SELECT identifier FROM Zone ORDER BY identifier"));
	}

	@Test
	public void aBusyControllerGetsNoCopy() throws Exception {
		// Using the controller's own installation id rules out the wrong-installation path, so the
		// refusal comes from the OPBS/ already handled for 10.0.0.9.
		rule.installed(rule.controller.getIdA());
		rule.controller.handle("OPBS/", InetAddress.getByName("10.0.0.9")); // another phone is sending a copy
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settinsg_comm_send_data).performClick();
		rule.settle();

		assertEquals(s.getString(R.string.error_module_firmware_msg), shownMessage());
		assertEquals("10.0.0.9", rule.controller.cloneParties()[0]); // its copy is not cancelled
		assertFalse(rule.controller.received().contains("OPBI/"));
	}

	@Test
	public void aSyncWithNoReplyReportsNoConnection() {
		// With OPS3 left unanswered, the sync reports check_conn and leaves the Zone table empty.
		rule.controller.dropRepliesTo("OPS3");
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		rule.settle();

		assertEquals(s.getString(R.string.check_conn), shownMessage());
		assertEquals("", rule.rows("SELECT * FROM Zone"));
	}
}
