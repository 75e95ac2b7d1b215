/*
 * Checks how ProgramsMain, opened for one module type, offers to download the controller's
 * programs, stores them and passes zones on to ProgOptionsMenu. open starts the screen with the
 * ModuleType extra and settles the rule. answer presses a button on the newest dialog, either the
 * download prompt or an error, and settles again. status renders one list row through the adapter.
 * zoneOneDays reads back what ProgramDayDB holds for zone 1, so a sync can be compared with
 * MON_TO_FRI. Tests that must skip the prompt first copy the controller's program sync id into
 * General.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.programs.ProgOptionsMenu;

@RunWith(RobolectricTestRunner.class)
public class ProgramsMainTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
	}

	/** As TabBar's Programs tab starts it. */
	private ProgramsMain open(int type) {
		Intent intent = new Intent(rule.app, ProgramsMain.class).putExtra("ModuleType", type);
		ProgramsMain screen = Robolectric.buildActivity(ProgramsMain.class, intent).setup().get();
		rule.settle();
		return screen;
	}

	private void answer(int button) {
		// answer assumes the newest dialog is still open and has the requested button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		rule.settle();
	}

	private String status(ProgramsMain screen, int row) {
		// Asking the adapter directly, with no recycled view, renders the row even if the ListView
		// has not laid it out.
		return ((TextView) screen.getListAdapter().getView(row, null, screen.getListView())
				.findViewById(R.id.tv_prog_status)).getText().toString();
	}

	private String zoneOneDays() {
		StringBuilder sb = new StringBuilder();
		// The join keeps only days whose program belongs to zone 1, and ordering by dayOfWeek
		// keeps the string stable. The cursor is closed when the loop ends.
		try (Cursor c = rule.app.getDatabase().rawQuery("SELECT d.dayOfWeek, d.block1Command, d.block1Init, d.block2Finish"
				+ " FROM ProgramDayDB d JOIN Program p ON d.associatedProgram = p.id WHERE p.associatedZone = 1 ORDER BY 1", null)) {
			while (c.moveToNext()) {
				sb.append(c.getInt(0)).append(':').append(c.getInt(1)).append(',').append(c.getInt(2)).append(',')
						.append(c.getInt(3)).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Each entry reads dayOfWeek:block1Command,block1Init,block2Finish. Days 0 to 4 all expect 21,
	 * 420 and 1350, and no other day of zone 1 may have a row.
	 */
	private static final String MON_TO_FRI = "0:21,420,1350 1:21,420,1350 2:21,420,1350 3:21,420,1350 4:21,420,1350";

	@Test
	public void showingTheListSyncsTheProgramsFromTheController() {
		ProgramsMain screen = open(199);
		answer(AlertDialog.BUTTON_POSITIVE);

		// With the default firmware, zone 1's program is read with exactly this command string.
		assertTrue(rule.controller.received().contains("R#1#1#0#0*OD4/"));
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals("Program active", status(screen, 0));
		assertEquals("Not programmed", status(screen, 1));
		assertEquals(MON_TO_FRI, zoneOneDays());
	}

	@Test
	public void aeroflowFirmwareSyncsThroughTheStatusAndDayReads() {
		// With this firmware the sync sends a ?F status read and ?P6 day reads instead. Marking
		// zone 1's program inactive checks that the row status comes from those replies.
		rule.app.settings.storeFirmware("VFS20.03.02");
		rule.controller.getProgram(199, 1).active = false;
		ProgramsMain screen = open(199);
		answer(AlertDialog.BUTTON_POSITIVE);

		assertTrue(rule.controller.received().contains("R#1#1#0#0*?F/"));
		assertTrue(rule.controller.received().contains("R#2#1#0#0*?P6/"));
		assertEquals("Program inactive", status(screen, 0));
		assertEquals("Not programmed", status(screen, 1));
		assertEquals(MON_TO_FRI, zoneOneDays());
	}

	@Test
	public void onAeroflowFirmwareTheLightsTabSyncsTheLightProgram() {
		rule.app.settings.storeFirmware("VFS20.03.02");
		// The five values copied into day 0 of the type 201 program must come back as command 100,
		// init 420 and finish 540.
		System.arraycopy(new int[] { 100, 7, 0, 9, 0 }, 0, rule.controller.getProgram(201, 1).days[0], 0, 5);
		ProgramsMain screen = open(201);
		answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals("Program active", status(screen, 0));
		// Filtering out block1Command 253 leaves one row: zone 1, day 0 of the type 201 program.
		assertEquals("201:1:0:100:420:540", rule.rows("SELECT p.programType, p.associatedZone, d.dayOfWeek, d.block1Command,"
				+ " d.block1Init, d.block1Finish FROM ProgramDayDB d JOIN Program p ON d.associatedProgram = p.id"
				+ " WHERE d.block1Command <> 253"));
	}

	@Test
	public void nothingIsDownloadedWhenUpToDateOrDeclined() {
		// With General already holding the controller's current sync id, opening shows no download
		// prompt.
		rule.app.getDatabase().execSQL("INSERT INTO General (programsClimaSyncId) VALUES (?)",
				new Object[] {rule.controller.getProgramSyncId(199)});
		open(199);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Resetting the stored id to 0 makes the prompt appear again. Declining it leaves only the
		// OPS1/ that each of the two openings sent, and no days are stored.
		rule.app.getDatabase().execSQL("UPDATE General SET programsClimaSyncId = 0");
		open(199);
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[OPS1/, OPS1/]", rule.controller.received().toString());
		assertEquals("", zoneOneDays());
	}

	@Test
	public void aFailedSyncShowsWhyAndStoresNothing() {
		// After failModule(199, 1, 1) the sync must name Z1 (Temperature) in its message and store
		// no days for zone 1.
		rule.controller.failModule(199, 1, 1);
		open(199);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("The programs of Z1 (Temperature) could not be synchronised.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", zoneOneDays());

		// A silent controller gives a Connection failed dialog straight after opening, with no
		// answer pressed.
		rule.controller.setSilent(true);
		open(199);
		assertEquals("Connection failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		rule.controller.clearFaults();
		// A reply to the OD0 read of OK, then 33 fields of 1, then a non-numeric field, must end
		// in Command error. So must a bare OK,1 to the ?F read under the aeroflow firmware.
		rule.controller.answer("R#1#1#0#0*OD0/", "OK" + ",1".repeat(33) + ",x");
		open(199);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Command error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		rule.app.settings.storeFirmware("VFS20.03.02");
		rule.controller.answer("R#1#1#0#0*?F/", "OK,1");
		open(199);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Command error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@SuppressWarnings("unchecked")
	private List<Zone> nextZones(ProgramsMain screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProgOptionsMenu.class.getName(), next.getComponent().getClassName());
		assertEquals(199, next.getIntExtra("ModuleType", 0));
		return (List<Zone>) next.getSerializableExtra("zones");
	}

	@Test
	public void aTappedZoneOrTheMarkedZonesOpenTheirOptions() {
		rule.app.getDatabase().execSQL("INSERT INTO General (programsClimaSyncId) VALUES (?)",
				new Object[] {rule.controller.getProgramSyncId(199)});
		ProgramsMain screen = open(199);
		ListView list = screen.getListView();
		// populateItems makes the ListView create its child views, so getChildAt has rows to
		// click.
		shadowOf(list).populateItems();

		screen.findViewById(R.id.prog_some_zones).performClick();
		// In some-zones mode the click only marks zone 1, and nothing starts until proceed opens
		// options for that one zone.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertNull(shadowOf(screen).getNextStartedActivity());
		screen.findViewById(R.id.b_prog_proceed).performClick();
		List<Zone> marked = nextZones(screen);
		assertEquals(1, marked.size());
		assertEquals(1, marked.get(0).getIdentifier());

		// In one-zone mode a row click opens options at once. The all-zones choice opens them for
		// both zones without a proceed press.
		screen.findViewById(R.id.prog_one_zone).performClick();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("Z2", nextZones(screen).get(0).getName());
		screen.findViewById(R.id.prog_all_zones).performClick();
		assertEquals(2, nextZones(screen).size());
	}
}
