/*
 * Drives the day list of a zone's program: tapping days, going on to the block editor and saving.
 * Each test then checks the exact messages the rule's controller received, the program the
 * controller now holds and the ProgramDayDB rows. Tests reach the editor through the list's
 * started-for-result intent, hand its result back to the list and settle the rule before the
 * checks. Opened with SyncProg, the same list reads the chosen days back from the controller;
 * opened with AssocTimetable, it sends a timetable association.
 */
package uk.co.pelverex.heatapp.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uk.co.pelverex.heatapp.ControllerRule;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;

@RunWith(RobolectricTestRunner.class)
public class ProgDaySelectionTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
	}

	/** As ProgOptionsMenu opens it for zone 1: Edit, or with SyncProg or AssocTimetable set. */
	private ProgDaySelection open(int type, String flag) {
		ArrayList<Zone> zones = new ArrayList<Zone>(Arrays.asList(new Zone(1, "Z1")));
		Intent intent = new Intent(rule.app, ProgDaySelection.class).putExtra("ModuleType", type).putExtra("zones", zones);
		if (flag != null) {
			// The flag travels as a boolean extra set to true; a null flag opens the plain edit
			// list.
			intent.putExtra(flag, true);
		}
		return Robolectric.buildActivity(ProgDaySelection.class, intent).setup().get();
	}

	/** Opens the editor the screen asked for, lets edit act on it, saves and hands the blocks back. */
	private void editAndSave(ProgDaySelection screen, Consumer<ProgAdvancedMenu> edit) {
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		ProgAdvancedMenu editor = Robolectric.buildActivity(ProgAdvancedMenu.class, request.intent).setup().get();
		rule.settle();
		edit.accept(editor);
		editor.findViewById(R.id.b_prog_adv_save).performClick();
		// The editor's result is delivered back to the list, which sends the day and stores it,
		// and the rule is settled afterwards before anything is read.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		rule.settle();
	}

	private String dayStatus(ProgDaySelection screen, int day) {
		// populateItems lays out the list rows, so getChildAt(day) returns the row for that day.
		shadowOf(screen.getListView()).populateItems();
		return ((TextView) screen.getListView().getChildAt(day).findViewById(R.id.tv_prog_day_status)).getText().toString();
	}

	/**
	 * The tail appended to an expected type-199 send, repeated five times after two programmed
	 * days and six times after one.
	 */
	private static final String EMPTY_199 = "#5#24#60#24#60";

	private void tapDays(ProgDaySelection screen, int... days) {
		ListView list = screen.getListView();
		shadowOf(list).populateItems();
		for (int d : days) {
			// The row view, its position and an id equal to that position go to the click.
			list.performItemClick(list.getChildAt(d), d, d);
		}
	}

	private String rows() {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = rule.app.getDatabase().rawQuery("SELECT dayOfWeek, block1Command, block1Init, block1Finish, block2Command"
				+ " FROM ProgramDayDB ORDER BY dayOfWeek", null)) {
			while (c.moveToNext()) {
				// Each row becomes "day:cmd,init,finish,block2cmd", and rows are joined by spaces.
				// For example, "1:21,420,540,-1" is day 1 with block 1 at 21 from 07:00 to 09:00.
				// No rows gives "".
				sb.append(c.getInt(0)).append(':').append(c.getInt(1)).append(',').append(c.getInt(2)).append(',')
						.append(c.getInt(3)).append(',').append(c.getInt(4)).append(' ');
			}
		}
		return sb.toString().trim();
	}

	@Test
	public void aProgramSentForTwoDaysIsReadBackByASync() {
		ProgDaySelection screen = open(199, null);
		// Multiple-day mode sends days 0 and 2 to one editor, which gets a Day of -1.
		screen.findViewById(R.id.prog_multiple_days).performClick();
		tapDays(screen, 0, 2);
		screen.findViewById(R.id.b_prog_day_proceed).performClick();
		editAndSave(screen, editor -> assertEquals(-1, editor.getIntent().getIntExtra("Day", 0)));

		// One message carries both days. The next lines check Monday's first seven values and day
		// 1's untouched 21 on the controller.
		assertEquals("[D#1#2#0#0*P#5#5#0#0#1#0" + EMPTY_199.repeat(5) + "/]", rule.controller.received().toString());
		int[] monday = rule.controller.getProgram(199, 1).days[0];
		assertEquals("[5, 0, 0, 1, 0, 5, 24]", Arrays.toString(Arrays.copyOf(monday, 7)));
		assertEquals(21, rule.controller.getProgram(199, 1).days[1][0]);
		// Both chosen days are stored with the same single block, and day 2 now shows as active.
		assertEquals("0:5,0,60,-1 2:5,0,60,-1", rows());
		assertEquals("Program active", dayStatus(screen, 2));

		// read back: the stored days are dropped, then synced again from the controller
		rule.app.getDatabase().delete("ProgramDayDB", null, null);
		ProgDaySelection sync = open(199, "SyncProg");
		// Tapping days 0 to 2 and proceeding asks the controller for them, and day 1 comes back
		// with the 21 block the controller already held.
		tapDays(sync, 0, 1, 2);
		sync.findViewById(R.id.b_prog_day_proceed).performClick();
		rule.settle();
		assertTrue(rule.controller.received().contains("R#1#1#0#0*OD1/"));
		assertEquals("0:5,0,60,-1 1:21,420,540,20 2:5,0,60,-1", rows());
		assertTrue(sync.isFinishing());
	}

	@Test
	public void anEmptyDayResetsTheChosenDay() {
		// Days 0 and 1 both hold one block at 21 from 07:00 to 09:00.
		rule.app.getDatabase().execSQL("INSERT INTO Program (programType, associatedZone, status) VALUES (199, 1, 2)");
		for (int day = 0; day < 2; day++) {
			rule.app.getDatabase().execSQL("INSERT INTO ProgramDayDB (associatedProgram, dayOfWeek, block1Command, block1Init,"
					+ " block1Finish) VALUES (1, ?, 21, 420, 540)", new Object[] {day});
		}
		ProgDaySelection screen = open(199, null);
		assertEquals("Program active", dayStatus(screen, 0));
		tapDays(screen, 0);
		// Removing the only block and saving resets day 0 on the controller and drops its row,
		// leaving day 1 untouched.
		editAndSave(screen, editor -> editor.findViewById(R.id.b_prog_adv_menu_less).performClick());

		assertEquals("[D#1#2#0#0*P#1" + EMPTY_199.repeat(6) + "/]", rule.controller.received().toString());
		assertEquals(5, rule.controller.getProgram(199, 1).days[0][0]);
		assertEquals("1:21,420,540,-1", rows());
		assertEquals("Not programmed", dayStatus(screen, 0));
		assertEquals("Program active", dayStatus(screen, 1));
	}

	@Test
	public void anUnreachableHeaterIsReportedAndNothingIsStored() {
		// With the controller set to fail a module of zone 1, saving shows the
		// partial-communication alert and stores no row.
		rule.controller.failModule(199, 1, 2);
		ProgDaySelection screen = open(199, null);
		tapDays(screen, 3);
		editAndSave(screen, editor -> { });

		assertEquals("Could not communicate with 1 of 2 heaters in zone Z1.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("", rows());
	}

	@Test
	public void aZoneAfterAnUnreachableHeaterStillGetsTheDay() throws InterruptedException {
		rule.controller.failModule(199, 1, 2);
		// Replies to messages starting with D#2# are held back for 500 ms.
		rule.controller.slowRepliesTo("D#2#", 500);
		ArrayList<Zone> zones = new ArrayList<Zone>(Arrays.asList(new Zone(1, "Z1"), new Zone(2, "Z2")));
		Intent intent = new Intent(rule.app, ProgDaySelection.class).putExtra("ModuleType", 199).putExtra("zones", zones);
		ProgDaySelection screen = Robolectric.buildActivity(ProgDaySelection.class, intent).setup().get();
		tapDays(screen, 3);
		// The send runs on its own thread, as on a phone, so the ER report is handled while zone 2 waits.
		ExecutorService thread = Executors.newSingleThreadExecutor();
		// AsyncTasks run on this single thread instead of Robolectric's paused executor.
		ShadowPausedAsyncTask.overrideExecutor(thread);
		editAndSave(screen, editor -> { });
		thread.shutdown();
		// Keeps settling until the thread has run its queued work and stopped.
		rule.settleUntil(thread::isTerminated);

		// Day 3 is still stored despite the failure in zone 1.
		assertEquals("3:5,0,60,-1", rows());
	}

	@Test
	public void aTimetableAssociationSendsTheFixedBlockFirst() {
		ProgDaySelection screen = open(201, "AssocTimetable");
		tapDays(screen, 0);
		editAndSave(screen, editor -> { });

		// The association goes out as one message for day 0, and the stored row "0:2,0,0,2"
		// matches it.
		assertEquals("[D#201#1#1#0#0*P#1#2#0#0#0#0#2#0#0#1#0" + "#253#24#60#24#60".repeat(4) + "/]",
				rule.controller.received().toString());
		assertEquals("0:2,0,0,2", rows());
	}
}
