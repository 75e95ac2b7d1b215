/*
 * Exercises the editor for one day's program blocks: opening it for a module type and a day,
 * adding, removing and retiming blocks, and reading the ProgramBlock objects it returns under
 * CursorUtils.BLOCK_NAMES. Block values come from the temperature and load screens. The tests
 * build those screens from the editor's started-for-result intent and feed their results back
 * through receiveResult. Stored days are written straight into the Program and ProgramDayDB tables
 * of the rule's database before the editor opens.
 */
package uk.co.pelverex.heatapp.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.pelverex.heatapp.ControllerRule;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

@RunWith(RobolectricTestRunner.class)
public class ProgAdvancedMenuTest {
	/**
	 * Supplies the application with its database, the controller, and the settle step that every
	 * editor here is opened with.
	 */
	@Rule public ControllerRule rule = new ControllerRule();

	/** As ProgDaySelection opens it for one tapped day of one zone. */
	private ProgAdvancedMenu open(int type, int day) {
		return open(type, day, new Zone(1, "Z1"));
	}

	private ProgAdvancedMenu open(int type, int day, Zone zone) {
		Intent intent = new Intent(rule.app, ProgAdvancedMenu.class).putExtra("Day", day)
				.putExtra("zones", zone).putExtra("ModuleType", type);
		ProgAdvancedMenu editor = Robolectric.buildActivity(ProgAdvancedMenu.class, intent).setup().get();
		rule.settle();
		return editor;
	}

	/** A tap on a repeating button: down then up. */
	static void press(View v) {
		// The two events are sent 10 ms apart at the same point (1, 1).
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void aBlockIsAddedEditedAndReturned() {
		ProgAdvancedMenu editor = open(199, 0);
		// An empty day opens with one block running from 00:00 to 01:00.
		assertEquals("00:00", text(editor, R.id.tv_prog_adv_start_time));
		assertEquals("01:00", text(editor, R.id.tv_prog_adv_end_time));

		// Plus adds a block, and its end is then set to 03:30 through the time picker.
		editor.findViewById(R.id.b_prog_adv_menu_plus).performClick();
		editor.findViewById(R.id.tv_prog_adv_end_time).performClick();
		TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
		end.updateTime(3, 30);
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("03:30", text(editor, R.id.tv_prog_adv_end_time));

		editor.findViewById(R.id.tv_prog_adv_instruction).performClick();
		ShadowActivity.IntentForResult temp = shadowOf(editor).getNextStartedActivityForResult();
		ProgAdvancedMenuTemp tempScreen = Robolectric.buildActivity(ProgAdvancedMenuTemp.class, temp.intent).setup().get();
		// One press of the plus button on the temperature screen, confirmed with the made button,
		// gives the value 6 that the saved block carries.
		press(tempScreen.findViewById(R.id.b_prog_plus_temp));
		tempScreen.findViewById(R.id.b_prog_made_temp).performClick();
		// The temperature screen's result is handed to the editor as if that screen had returned
		// normally.
		shadowOf(editor).receiveResult(temp.intent, Activity.RESULT_OK, shadowOf(tempScreen).getResultIntent());

		editor.findViewById(R.id.b_prog_adv_save).performClick();
		Intent result = shadowOf(editor).getResultIntent();
		// BLOCK_NAMES[1] is the added second block: it starts at 1:00, where the first block ends,
		// and ends at the picked 3:30. BLOCK_NAMES[2] stays empty because only two blocks exist.
		ProgramBlock b = (ProgramBlock) result.getSerializableExtra(CursorUtils.BLOCK_NAMES[1]);
		assertEquals("6 1:0-3:30", b.value + " " + b.startHour + ":" + b.startMinute + "-" + b.endHour + ":" + b.endMinute);
		assertNull(result.getSerializableExtra(CursorUtils.BLOCK_NAMES[2]));
	}

	/** Zone 1's program with day 3 holding the given blocks (command, start, end in minutes). */
	private void storeDay(int... blocks) {
		// Each call adds a Program row for type 199 and zone 1 with status 2, and the day row
		// below is linked to program 1.
		rule.app.getDatabase().execSQL("INSERT INTO Program (programType, associatedZone, status) VALUES (199, 1, 2)");
		ContentValues day = new ContentValues();
		day.put("associatedProgram", 1);
		day.put("dayOfWeek", 3);
		// Blocks are read three values at a time, numbered from 1 by i / 3 + 1, so storeDay(21,
		// 420, 540, 20, 1080, 1350) fills block1 with 21, 420, 540 and block2 with 20, 1080, 1350.
		// A count that is not a multiple of three throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < blocks.length; i += 3) {
			day.put("block" + (i / 3 + 1) + "Command", blocks[i]);
			day.put("block" + (i / 3 + 1) + "Init", blocks[i + 1]);
			day.put("block" + (i / 3 + 1) + "Finish", blocks[i + 2]);
		}
		rule.app.getDatabase().insertOrThrow("ProgramDayDB", null, day);
	}

	private void pickTime(Activity a, int view, int hour, int minute) {
		a.findViewById(view).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aStoredDayIsEditedAndKeptAsTheLastProgram() {
		// Block 1 runs from 07:00 to 09:00 at 21, and block 2 from 18:00 to 22:30 at 20.
		storeDay(21, 420, 540, 20, 1080, 1350);
		ProgAdvancedMenu editor = open(199, 3);
		// Day 3 is shown as Thursday.
		assertEquals("Thursday", text(editor, R.id.tv_prog_adv_menu_day_name));
		assertEquals("07:00", text(editor, R.id.tv_prog_adv_start_time));
		assertEquals("20 ºC", text(editor, R.id.tv_prog_block_legend2));
		// Less removes the second block, so the saved result has nothing under BLOCK_NAMES[1].
		editor.findViewById(R.id.b_prog_adv_menu_less).performClick();
		editor.findViewById(R.id.b_prog_adv_save).performClick();
		assertNull(shadowOf(editor).getResultIntent().getSerializableExtra(CursorUtils.BLOCK_NAMES[1]));

		// Another day of the same zone starts empty, and loading the last program copies the day
		// just saved: 07:00 to 09:00 at 21 ºC.
		ProgAdvancedMenu other = open(199, 5);
		assertEquals("00:00", text(other, R.id.tv_prog_adv_start_time));
		other.findViewById(R.id.b_prog_adv_menu_less).performClick();
		other.findViewById(R.id.b_load_last_program).performClick();
		assertEquals("07:00", text(other, R.id.tv_prog_adv_start_time));
		assertEquals("09:00", text(other, R.id.tv_prog_adv_end_time));
		assertEquals("21 ºC", text(other, R.id.tv_prog_adv_instruction));
		assertTrue(other.findViewById(R.id.tv_prog_adv_start_time).isEnabled());
		// Plus then adds a block that starts where the loaded one ends.
		other.findViewById(R.id.b_prog_adv_menu_plus).performClick();
		assertEquals("09:00", text(other, R.id.tv_prog_adv_start_time));
	}

	@Test
	public void startTimesAreCheckedAndEarlierBlocksGiveWay() {
		// Block 1 runs from 08:30 to 09:00 and block 2 from 09:00 to 10:00.
		storeDay(21, 510, 540, 20, 540, 600);
		ProgAdvancedMenu editor = open(199, 3);
		editor.findViewById(R.id.chktv2).performClick();
		// Block 2's start moves to 08:05, which lies inside block 1.
		pickTime(editor, R.id.tv_prog_adv_start_time, 8, 5);

		editor.findViewById(R.id.chktv1).performClick();
		// With block 1 selected, a start of 08:10 is later than block 1's new end and is refused
		// with the invalid-time alert.
		pickTime(editor, R.id.tv_prog_adv_start_time, 8, 10);
		assertEquals("The time entered is not valid.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		editor.findViewById(R.id.b_prog_adv_save).performClick();
		// Block 1 gave way to the moved start: it now ends at 08:05 and begins 15 minutes earlier,
		// at 07:50, the same gap that deriveStartFromEnd gives in ProgramBlockTest.
		ProgramBlock first = (ProgramBlock) shadowOf(editor).getResultIntent().getSerializableExtra(CursorUtils.BLOCK_NAMES[0]);
		assertEquals("7:50-8:5", first.startHour + ":" + first.startMinute + "-" + first.endHour + ":" + first.endMinute);
	}

	@Test
	public void aLoadBlockIsSwitchedOnOrOff() {
		// Type 200 blocks show OFF or ON rather than a temperature, and an empty day starts at
		// OFF.
		ProgAdvancedMenu editor = open(200, 0);
		assertEquals("OFF", text(editor, R.id.tv_prog_adv_instruction));
		editor.findViewById(R.id.tv_prog_adv_instruction).performClick();
		ShadowActivity.IntentForResult load = shadowOf(editor).getNextStartedActivityForResult();
		ProgAdvancedMenuLoad loadScreen = Robolectric.buildActivity(ProgAdvancedMenuLoad.class, load.intent).setup().get();
		// Toggling and confirming on the load screen returns the block switched on.
		loadScreen.findViewById(R.id.tb_prog_load).performClick();
		loadScreen.findViewById(R.id.b_prog_load_made).performClick();
		shadowOf(editor).receiveResult(load.intent, Activity.RESULT_OK, shadowOf(loadScreen).getResultIntent());

		assertEquals("ON", text(editor, R.id.tv_prog_adv_instruction));
	}

	@Test
	public void theTemperatureScreenKeepsToTheFahrenheitRange() {
		// A heating_units value of 36 makes the temperature screen show ºF.
		IdPreferences.getPrefs(rule.app).edit().putInt("heating_units", 36).commit();
		Intent intent = new Intent(rule.app, ProgAdvancedMenuTemp.class).putExtra("Instruction", 33.0);
		ProgAdvancedMenuTemp screen = Robolectric.buildActivity(ProgAdvancedMenuTemp.class, intent).setup().get();
		assertEquals("33 ºF", text(screen, R.id.tv_prog_menu_temp));
		// Two presses down from 33 end at OFF, and the result handed back is 32.0.
		press(screen.findViewById(R.id.b_prog_less_temp));
		press(screen.findViewById(R.id.b_prog_less_temp));
		assertEquals("OFF", text(screen, R.id.tv_prog_menu_temp));
		screen.findViewById(R.id.b_prog_made_temp).performClick();
		assertEquals(32.0, shadowOf(screen).getResultIntent().getDoubleExtra("Instruction", 0), 0);
	}
}
