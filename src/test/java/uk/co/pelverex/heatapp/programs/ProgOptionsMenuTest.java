/*
 * Checks the per-zone program options screen: activating and deactivating a stored program,
 * syncing a program from the controller, and the buttons that open the day list. Every test starts
 * with an installation, a type-199 program for zone 1 with status 2, and a General row whose
 * programsClimaSyncId is 0. Results therefore show up as changes to those rows, in the messages
 * the rule's controller received, and in the screen's program-state text.
 */
package uk.co.pelverex.heatapp.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.ControllerRule;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;

@RunWith(RobolectricTestRunner.class)
public class ProgOptionsMenuTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
		ContentValues program = new ContentValues();
		program.put("programType", 199);
		program.put("associatedZone", 1);
		program.put("status", 2);
		rule.app.getDatabase().insertOrThrow("Program", null, program);
		// The sync id starts at 0 so that copying the controller's id into it can be seen.
		rule.app.getDatabase().execSQL("INSERT INTO General (programsClimaSyncId) VALUES (0)");
	}

	/** As ProgramsMain opens it for a tapped zone or the marked zones. */
	private ProgOptionsMenu open(int type, Zone... zones) {
		Intent intent = new Intent(rule.app, ProgOptionsMenu.class)
				.putExtra("zones", new ArrayList<Zone>(Arrays.asList(zones))).putExtra("ModuleType", type);
		return Robolectric.buildActivity(ProgOptionsMenu.class, intent).setup().get();
	}

	private int intQuery(String sql) {
		try (Cursor c = rule.app.getDatabase().rawQuery(sql, null)) {
			// Reads column 0 of the first row; every query used here selects one value from a
			// table that has a row.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private String state(ProgOptionsMenu screen) {
		return ((TextView) screen.findViewById(R.id.tv_zone_is_prog)).getText().toString();
	}

	private String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void deactivateSendsTheOrderAndStoresTheNewState() {
		ProgOptionsMenu screen = open(199, new Zone(1, "Z1"));
		assertEquals("Program active", state(screen));

		screen.findViewById(R.id.b_prog_deactivate).performClick();
		rule.settle();

		// Two messages go out, the order and then OPS1, and the controller's program is then
		// inactive.
		assertEquals("[D#1#2#0#0*OFF/, OPS1/]", rule.controller.received().toString());
		assertFalse(rule.controller.getProgram(199, 1).active);
		assertEquals("Program inactive", state(screen));
		// Status goes from 2 to 1, which shows as "Program inactive", and the controller's sync id
		// for type 199 is copied into General.
		assertEquals(1, intQuery("SELECT status FROM Program WHERE associatedZone = 1"));
		assertEquals(rule.controller.getProgramSyncId(199), intQuery("SELECT programsClimaSyncId FROM General"));
	}

	@Test
	public void anUnreachableHeaterIsReportedAndZonesWithoutProgramAreSkipped() {
		rule.controller.failModule(199, 1, 2);
		// The controller's program starts inactive so that activating it has an effect.
		rule.controller.getProgram(199, 1).active = false;
		// Zone 2 has no Program row, so only zone 1's order is sent.
		ProgOptionsMenu screen = open(199, new Zone(1, "Z1"), new Zone(2, "Z2"));
		screen.findViewById(R.id.b_prog_activate).performClick();
		rule.settle();

		assertEquals("[D#1#2#0#0*ON/, OPS1/]", rule.controller.received().toString());
		assertEquals("Could not communicate with 1 of 2 heaters in zone Z1.", alertMessage());
		// The failed heater leaves zone 1's stored status at 2.
		assertEquals(2, intQuery("SELECT status FROM Program WHERE associatedZone = 1"));
	}

	@Test
	public void noReplyToTheOrderShowsTheConnectionError() {
		ProgOptionsMenu screen = open(199, new Zone(1, "Z1"));
		// With the controller silent, the order gets no reply: a "Connection failed" alert
		// appears, OPS1 is never sent and the state text stays unchanged.
		rule.controller.setSilent(true);
		screen.findViewById(R.id.b_prog_deactivate).performClick();
		rule.settle();

		assertEquals("Connection failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("D#1#2#0#0*OFF/", rule.controller.received().get(0));
		assertFalse(rule.controller.received().contains("OPS1/"));
		assertEquals("Program active", state(screen));
	}

	@Test
	public void theUpdateIconSyncsALightProgramSilently() {
		int[] monday = rule.controller.getProgram(201, 1).days[0];
		// Monday on the controller's type-201 program gets its first five values; the 7 and 0
		// become the start that is read back below as 420 minutes.
		System.arraycopy(new int[] {1, 7, 0, 9, 0}, 0, monday, 0, 5);
		ProgOptionsMenu screen = open(201, new Zone(1, "Z1"));
		// No type-201 Program row is stored, so the screen starts as "Not programmed".
		assertEquals("Not programmed", state(screen));

		screen.findViewById(R.id.iv_prog_update).performClick();
		rule.settle();

		// The update icon requests the program, stores its days and copies the controller's
		// type-201 sync id into programsLucesSyncId.
		assertTrue(rule.controller.received().contains("R#201#1#1#0#0*OD6/"));
		assertEquals("Program active", state(screen));
		assertEquals(420, intQuery("SELECT block1Init FROM ProgramDayDB WHERE dayOfWeek = 0"));
		assertEquals(rule.controller.getProgramSyncId(201), intQuery("SELECT programsLucesSyncId FROM General"));
	}

	@Test
	public void withoutZonesTheScreenCloses() {
		Intent intent = new Intent(rule.app, ProgOptionsMenu.class).putExtra("ModuleType", 199);
		// Only create() runs, so with no zones passed the screen is already finishing after
		// onCreate.
		assertTrue(Robolectric.buildActivity(ProgOptionsMenu.class, intent).create().get().isFinishing());
	}

	@Test
	public void theEditButtonsOpenTheDaySelection() {
		ProgOptionsMenu screen = open(201, new Zone(1, "Z1"));
		screen.findViewById(R.id.b_prog_edit).performClick();
		// Edit opens the day list with the same module type.
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProgDaySelection.class.getName(), edit.getComponent().getClassName());
		assertEquals(201, edit.getIntExtra("ModuleType", 0));
		screen.findViewById(R.id.b_prog_assoc_timetable).performClick();
		// The timetable and update-days buttons open the day list with AssocTimetable and SyncProg
		// set.
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("AssocTimetable", false));
		screen.findViewById(R.id.iv_prog_update_days).performClick();
		assertTrue(shadowOf(screen).getNextStartedActivity().getBooleanExtra("SyncProg", false));

		// Type 199 hides the timetable button.
		assertEquals(View.GONE, open(199, new Zone(1, "Z1")).findViewById(R.id.b_prog_assoc_timetable).getVisibility());
		// With this firmware string stored, a type-201 screen hides the update icon.
		rule.app.settings.storeFirmware("VFS20.03.02");
		assertEquals(View.GONE, open(201, new Zone(1, "Z1")).findViewById(R.id.iv_prog_update).getVisibility());
	}
}
