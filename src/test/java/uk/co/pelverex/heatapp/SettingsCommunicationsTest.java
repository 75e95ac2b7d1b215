package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ToggleButton;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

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

		assertTrue(rule.controller.received().stream().anyMatch(c -> c.matches("OPH\\d{7}/\\d\\d,\\d\\d,\\d\\d/")));
		assertTrue(Duration.between(rule.controller.getClock(), LocalDateTime.now()).abs().getSeconds() < 5);
	}

	@Test
	public void aClockTheModulesRefuseNamesTheirLoadTypes() {
		rule.controller.failModule(201, 1, 1);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_send_time).performClick();
		rule.settle();

		assertEquals(String.format(s.getString(R.string.send_time_error_msg), s.getString(R.string.ligths)), shownMessage());
	}

	private String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = rule.app.getDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(i == 0 ? "" : ":").append(c.getString(i));
				sb.append(' ');
			}
		}
		return sb.toString().trim();
	}

	@Test
	public void theInitialInstallationFindsTheControllerStoresItAndSynchronises() throws Exception {
		rule.app.setOffline(true); // as the launcher leaves it with no controller stored
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The controller broadcasts until the app has stored it; then it answers on 6653.
		SharedPreferences ids = s.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
		ControllerStandIn onFixedPort = new ControllerStandIn();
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
			rule.settleUntil(() -> !rows("SELECT * FROM ModuleLoad").isEmpty());
		} finally {
			device.join();
			onFixedPort.close();
		}

		assertEquals("127.0.0.1", ids.getString("mainUrl", null));
		assertEquals(6653, ids.getInt("mainPort", 0));
		assertEquals("127.0.0.1:6653", rule.app.getComms().getAddress() + ":" + rule.app.getComms().getPort());
		assertFalse(rule.app.isOffline());
		assertEquals("12:34:74565:127.0.0.1:6653:1", rows("SELECT instalationIdA, instalationIdB, instalationIdU,"
				+ " mainUrl, mainPort, synchronizationId FROM General"));
		assertEquals("74565", ids.getString("idU", null));
		assertEquals("1:Z1 2:Z2", rows("SELECT identifier, name FROM Zone ORDER BY identifier"));
		assertEquals("199:1 199:1 199:2 201:1 202:2", rows("SELECT moduleType, associatedZone FROM Module ORDER BY 1, 2"));
		assertEquals("1:C1", rows("SELECT identifier, name FROM ZoneLoad"));
		assertEquals("200:1 200:1", rows("SELECT moduleType, associatedZone FROM ModuleLoad"));
		assertTrue(onFixedPort.received().containsAll(Arrays.asList("OPF/", "OPS1/", "OPS7/", "OPS38/", "OPS43/")));
	}

	/** Wi-Fi connected, and this app installed on the stand-in's installation (ids, sync id). */
	private void installed(int idA) {
		ConnectivityManager cm = (ConnectivityManager) rule.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		rule.storeInstallation();
		ContentValues cv = new ContentValues();
		cv.put("instalationIdA", idA);
		cv.put("instalationIdB", rule.controller.getIdB());
		cv.put("synchronizationId", rule.controller.getSyncId());
		rule.app.getDatabase().insertOrThrow("General", null, cv);
	}

	/** Sends one datagram to this host's port 6654, where the other phone listens. */
	private static void toPhone(String text) {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = text.getBytes("UTF-8");
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 6654));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Thread repeat(BooleanSupplier until, Runnable step) {
		Thread t = new Thread(() -> {
			while (!until.getAsBoolean()) {
				step.run();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void receivingACopyImportsTheOtherPhonesNamesAndPrograms() throws Exception {
		installed(rule.controller.getIdA());
		rule.controller.handle("OPBS/", InetAddress.getLoopbackAddress()); // the other phone is sending
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_recv_data).performClick();

		String copy = ",,0,0,,<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
				+ "<zones><zone><identifier>1</identifier><zonename>Kitchen</zonename></zone></zones>"
				+ "<zoneloads><zoneload><zoneloadidentifier>1</zoneloadidentifier><zoneloadname>Garage</zoneloadname></zoneload></zoneloads>"
				+ "<securitymodules></securitymodules><scenes></scenes><heatingprograms><heatingprogram>"
				+ "<associatedheatingzoneid>2</associatedheatingzoneid><heatingprogramstatus>1</heatingprogramstatus>"
				+ "<dayofweek>0</dayofweek><block1init>07:00:00</block1init><block1finish>09:30:00</block1finish>"
				+ "<block1command>21°C</block1command><block2init></block2init><block2finish></block2finish>"
				+ "<block2command></block2command></heatingprogram></heatingprograms></configuration>";
		Thread phone = repeat(() -> !rows("SELECT * FROM ProgramDayDB").isEmpty(), () -> toPhone(copy));
		try {
			rule.settleUntil(() -> !phone.isAlive());
		} finally {
			phone.interrupt();
		}

		assertTrue(rule.controller.received().containsAll(Arrays.asList("OPS1/", "OPBR/")));
		assertEquals("1:Kitchen 2:Z2", rows("SELECT identifier, name FROM Zone ORDER BY identifier"));
		assertEquals("Garage", rows("SELECT name FROM ZoneLoad"));
		assertEquals("2:1:0:420:570:21", rows("SELECT p.associatedZone, p.status, d.dayOfWeek, d.block1Init,"
				+ " d.block1Finish, d.block1Command FROM Program p JOIN ProgramDayDB d ON d.associatedProgram = p.id"));
	}

	@Test
	public void sendingACopyWaitsForTheOtherPhoneSendsAndEndsTheTransfer() throws Exception {
		installed(rule.controller.getIdA());
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settinsg_comm_send_data).performClick();

		// The other phone answers RCVR_READY, then acknowledges the data (both phones use UDP 6654,
		// so on one host the data itself lands on the sender's own socket).
		long[] readyUntil = { Long.MAX_VALUE };
		Thread phone = repeat(() -> rule.controller.received().contains("OPBI/"), () -> {
			if (readyUntil[0] == Long.MAX_VALUE && rule.controller.received().contains("OPBS/"))
				readyUntil[0] = System.currentTimeMillis() + 1000;
			toPhone(System.currentTimeMillis() < readyUntil[0] ? "RCVR_READY" : "ACK");
		});
		try {
			rule.settleUntil(() -> !phone.isAlive());
		} finally {
			phone.interrupt();
		}
		rule.settle();

		assertTrue(rule.controller.received().containsAll(Arrays.asList("OPS1/", "OPBS/", "OPBI/")));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no error after the progress
	}

	@Test
	public void anotherInstallationStopsTheCopyAndGoesOffline() {
		installed(99);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settinsg_comm_send_data).performClick();
		rule.settle();

		assertEquals(s.getString(R.string.wrong_installation_msg), shownMessage());
		assertTrue(rule.app.isOffline());
		assertFalse(rule.controller.received().contains("OPBS/"));
	}

	@Test
	public void aResyncAfterZonesChangedElsewhereAddsEachZoneOnce() {
		rule.controller.addHeatingZone(3, 1, 0, 0);
		rule.storeInstallation();
		rule.controller.clearZones(false); // zone 2 deleted and zone 3 moved first by another phone
		rule.controller.addHeatingZone(3, 1, 0, 0);
		rule.controller.addHeatingZone(1, 2, 1, 0);
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		rule.settle();

		assertEquals("1 2 3", rows("SELECT identifier FROM Zone ORDER BY identifier"));
		assertEquals("199:1 199:1 199:3 201:1", rows("SELECT moduleType, associatedZone FROM Module ORDER BY 1, 2"));
	}

	@Test
	public void aSyncWithNoReplyReportsNoConnection() {
		rule.controller.dropRepliesTo("OPS3");
		SettingsCommunications s = open();
		s.findViewById(R.id.b_settings_comm_resync).performClick();
		rule.settle();

		assertEquals(s.getString(R.string.check_conn), shownMessage());
		assertEquals("", rows("SELECT * FROM Zone"));
	}
}
