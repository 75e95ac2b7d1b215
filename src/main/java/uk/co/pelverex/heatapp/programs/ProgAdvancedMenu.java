/*
 * Lets the user edit one day of a program as up to six consecutive time blocks, each with a start,
 * an end and an instruction value, drawn as coloured segments on a 24-hour bar. onCreate reads the
 * intent extras and builds the views, and once the bar has a measured width setupBarWidth
 * registers the listeners and fills the blocks from the database or from defaults. The blocks and
 * blockChecks arrays run in parallel by index: an enabled check marks a block in use, the checked
 * one is the block being edited, and the start and end pickers, listeners and label always act on
 * that checked block. Saving writes all six blocks to LastProgramBlock, returns the leading used
 * blocks in the result intent and closes the screen.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.graphics.ColorUtils;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/**
 * The selected block's times are mirrored in startHour/startMinute/endHour/endMinute, which seed
 * the pickers, while the authoritative values live in each ProgramBlock.
 */
public class ProgAdvancedMenu extends Activity {

	/**
	 * True when no block is in use; the plus button then creates block 0 instead of appending, and
	 * the minus button does nothing.
	 */
	private boolean noBlocks;
	/**
	 * Set once the sixth slot is used, so the plus button returns early; minus clears it again.
	 */
	private boolean maxBlocksReached;

	private Button loadLastButton;
	private Button plusButton;
	private Button minusButton;
	private TextView dayNameView;
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView instructionView;
	private TextView tempValueView;
	private LinearLayout defaultLegendLayout;
	private Button saveButton;

	private TimePickerDialog startPicker;
	private TimePickerDialog endPicker;

	private AlertDialog.Builder errorDialog;

	/**
	 * Parallel to blocks: index i of each array describes the same block.
	 */
	private CheckedTextView[] blockChecks = new CheckedTextView[6];
	private ProgramBlockView[] blocks = new ProgramBlockView[6];

	private Zone zone;
	private int day;
	private int moduleType;
	private int heatingUnits;
	private int blockType;

	private int startHour, startMinute, endHour, endMinute;

	/**
	 * Written by loadSavedProgram and read by loadDayFromDb, so it must be set first.
	 */
	private int programId;
	
	private NexhoApplication app = null;

	/**
	 * Finds the program row for this module type and zone and reports whether day data exists for
	 * the current day, deleting stale rows on the way. A row with status 0 has its program rows
	 * and this day's rows removed, returning false. For type 201 the answer comes from
	 * ProgramSync.isDayEmpty. Otherwise an empty day query causes the program rows to be removed
	 * too. Any exception is printed and leaves the result false.
	 */
	private boolean loadSavedProgram() {
		boolean result = false;
		
		// The "Day" extra defaults to -5, so a missing day means nothing to load.
		if (day < 0) return result;
		
		String tableName = "Program";
		String where;
		int zoneId = zone.getIdentifier();
		
		// Type 200 keeps its programs in the load tables, keyed by associatedZoneLoad rather than
		// associatedZone.
		if (moduleType==200) {
			tableName = "ProgramLoad";
			where = "programType="+moduleType+" AND associatedZoneLoad="+zoneId;
		} else {
			where = "programType="+moduleType+" AND associatedZone="+zoneId;
		}
		
		Cursor programs = null;
		try {
			String[] programColumns = { "id", "status" };
			
			programs = app.getDatabase().query(tableName, programColumns, where, null, null, null, "1 ASC");
			
			// Only the first row returned is used; its id is kept in programId for loadDayFromDb.
			if (programs.moveToFirst()) {
				
				programId = programs.getInt(0);
				int status = programs.getInt(1);
				
				if (status == 0) {
					app.getDatabase().delete(tableName, where, null);
					String table = "ProgramDayDB";
					
					if (moduleType==200) {
						where = "associatedProgramLoad="+programId + " AND dayOfWeek="+day;
						table = "ProgramLoadDayDB";
					} else {
						where = "associatedProgram="+programId + " AND dayOfWeek="+day;
					}
					
					app.getDatabase().delete(table, where, null);
					result = false;
				} else {
					
					boolean emptyHollidays = false;
					
					if (moduleType==201) {
						emptyHollidays = ProgramSync.isDayEmpty(app.getDatabase(), programId, day);
						result = !emptyHollidays;
					} else {
					
						String table = "ProgramDayDB";
						
						if (moduleType==200) {
							where = "associatedProgramLoad="+programId + " AND dayOfWeek="+day;
							table = "ProgramLoadDayDB";
						} else {
							where = "associatedProgram="+programId + " AND dayOfWeek="+day;
						}
						
						// The first cursor is closed before the variable is reused, so the finally
						// block only has to close the last one.
						programs.close();
						programs = app.getDatabase().query(table, null, where, null, null, null, null);
						if (!programs.moveToFirst()) {
							
							app.getDatabase().delete(table, where, null);
							
							if (moduleType==200) {
								where = "programType="+moduleType+" AND associatedZoneLoad="+zoneId;
								table = "ProgramLoad";
							} else {
								where = "programType="+moduleType+" AND associatedZone="+zoneId;
								table = "Program";
							}
							
							app.getDatabase().delete(table, where, null);
							result = false;
						} else {
							result = true;
						}
					}
				} 
		  	} else {
		  		result = false;
		  	}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (programs!=null && !programs.isClosed()) programs.close();
		}
		
		return result;
	}

	/**
	 * Applies a new start to the selected block and then walks backwards through earlier blocks,
	 * calling pushNextBlockForward until one needs no change. A start must leave at least 15
	 * minutes for every earlier block: for index 2, 00:20 gives 20/15 = 1 block, less than 2, so
	 * it is rejected and the picker is reset to the block's current start.
	 */
	private TimePickerDialog.OnTimeSetListener startListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker tpicker, int hour, int min) {
			
			int index = getSelectedBlockIndex();
			
			// Type 202 has no end picker (setupBarWidth hides it), so only the 15-minute rule is
			// checked here.
			if (moduleType == 202) {
				int enteredMinutes = hour*60+min;
				int enteredBlocks = enteredMinutes / 15;
				
				if (enteredBlocks < index) {
					
					startPicker.updateTime(blocks[index].block.startHour, blocks[index].block.startMinute);

					errorDialog.setTitle(R.string.time_error);
					errorDialog.setMessage(R.string.time_not_valid);
					errorDialog.show();
					
				} else {
					
					blocks[index].block.setStart(hour,min);
					
					startHour = hour;
					startMinute = min;
					
					// The first earlier block that is not clamped gets its end set to the
					// following block's start, so in this mode neighbouring blocks always touch.
					for (int i=index-1; i>=0; i--) {
						if (!pushNextBlockForward(i)) {
							blocks[i].block.setEnd(blocks[i+1].block.startHour, blocks[i+1].block.startMinute);
							break;
						}
					}
					
					showTime(startHour, startMinute, startTimeView);
					drawBlocks();
				}
				
			} else {
				
				// Outside type 202 a start at or after the block's own end is rejected before the
				// 15-minute rule is applied.
				if (blocks[index].block.endHour < hour ||
						(blocks[index].block.endHour == hour && blocks[index].block.endMinute <= min)) {

					startPicker.updateTime(blocks[index].block.startHour, blocks[index].block.startMinute);

					errorDialog.setTitle(R.string.time_error);
					errorDialog.setMessage(R.string.time_not_valid);
					errorDialog.show();
					
				} else {
					
					int enteredMinutes = hour*60+min;
					int enteredBlocks = enteredMinutes / 15;
					
					if (enteredBlocks < index) {
						
						startPicker.updateTime(blocks[index].block.startHour, blocks[index].block.startMinute);

						errorDialog.setTitle(R.string.time_error);
						errorDialog.setMessage(R.string.time_not_valid);
						errorDialog.show();
						
					} else {
						
						blocks[index].block.setStart(hour,min);
						
						startHour = hour;
						startMinute = min;
						
						for (int i=index-1; i>=0; i--) {
							if (!pushNextBlockForward(i)) break;
						}
						
						showTime(startHour, startMinute, startTimeView);
						drawBlocks();
					}
				}
			}
		}
	};

	/**
	 * Applies a new end to the selected block, then calls pullPrevBlockBack on each later used
	 * block until one needs no change. A picked 00:00 means midnight at the end of the day and is
	 * stored as 24:00.
	 */
	private TimePickerDialog.OnTimeSetListener endListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker tpicker, int hour, int min) {

			int index = getSelectedBlockIndex();

			if (hour==0 && min==0) hour = 24;
			// An end at or before the block's start is rejected; the picker is put back to the
			// current end, with 24:00 shown as 00:00 because the picker cannot show 24.
			if (blocks[index].block.startHour > hour ||
					(blocks[index].block.startHour == hour &&
					blocks[index].block.startMinute >= min)) {

					int endHour = blocks[index].block.endHour;
					int endMinute = blocks[index].block.endMinute;

					if (endHour==24) endHour = 0;

					endPicker.updateTime(endHour, endMinute);

					errorDialog.setTitle(R.string.time_error);
					errorDialog.setMessage(R.string.time_not_valid);

					errorDialog.show();
			} else {

				int active = countEnabledBlocks();
				
				// Minutes left until 24:00, divided into 15-minute slots, must cover every later
				// used block. With 3 blocks in use and index 0, an end of 23:45 leaves 15 minutes
				// = 1 slot, fewer than 2, so it is rejected.
				int enteredMinutes = (24-hour)*60-min;
				int enteredBlocks = enteredMinutes / 15;
				
				if (enteredBlocks < active-(index+1)) {
					
					int endHour = blocks[index].block.endHour;
					int endMinute = blocks[index].block.endMinute;

					if (endHour==24) endHour = 0;
					
					endPicker.updateTime(endHour, endMinute);

					errorDialog.setTitle(R.string.time_error);
					errorDialog.setMessage(R.string.time_not_valid);

					errorDialog.show();
					
				} else {

					blocks[index].block.setEnd(hour,min);
					
					endHour = hour;
					endMinute = min;
					
					for (int i=index+1; i<active; i++) {
						if (!pullPrevBlockBack(i)) break;
					}
					
					showTime(endHour, endMinute, endTimeView);
					drawBlocks();
				}
			}
		}
	};

	/**
	 * One builder is kept and re-shown by both picker listeners; it cannot be cancelled by back or
	 * outside taps, so the user has to press OK, which only dismisses it.
	 */
	private void createErrorDialog() {
		
		errorDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		errorDialog.setCancelable(false);
		errorDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
	}
	
	

	/**
	 * Resets the screen to a single block starting at 00:00 and ending at 01:00, or, for type 202,
	 * at the endHour/endMinute that setupBarWidth sets to 24:00. Blocks 1 to 5 are marked unused
	 * and only the first check is left enabled and selected.
	 */
	private void applyDefaultBlocks() {
		if (moduleType==202) {
			startHour = 0;	startMinute = 0; 
			showTime(startHour, startMinute, startTimeView);
			showTime(endHour, endMinute, endTimeView);
		} else {
			startHour = 0;	startMinute = 0; 
			showTime(startHour, startMinute, startTimeView);
			endHour = 1; endMinute = 0;
			showTime(endHour, endMinute, endTimeView);
		}

		blocks[1].setManual(false);
		blocks[2].setManual(false);
		blocks[3].setManual(false);
		blocks[4].setManual(false);
		blocks[5].setManual(false);
		
		blocks[0].getBlock().setTimes(startHour, startMinute, endHour, endMinute, true);
		updateBlockLabel(blocks[0]);
		drawBlocks();

		setFirstBlockEnabled(true);
	}

	private float barWidth;
	private float pxPerMinute;
	private float pxPerHour;
	private int marginPx;
	private float density;
	
	
	/**
	 * Sizes and colours one image per used block along the bar, stopping at the first unused
	 * block, so only the leading run is shown. With a 480 px bar, pxPerHour is 20; a block from
	 * 06:30 to 08:15 gives 1 h 45 min after the borrow below, so its width is 1 + 20 + 15 = 36 px
	 * and its left edge is marginPx + 130.
	 */
	private void drawBlocks() {
		int[] colors = {
			getResources().getColor(R.color.prog_purple),
			getResources().getColor(R.color.prog_blue),
			getResources().getColor(R.color.prog_green),
			getResources().getColor(R.color.prog_yellow),
			getResources().getColor(R.color.prog_orange),
			getResources().getColor(R.color.prog_maroon)};

		for (int i = 0; i < 6; i++) {
			if (!blocks[i].isManual()) break;
			
			int hourDiffs = blocks[i].block.endHour - blocks[i].block.startHour;
			int minuteDiffs = blocks[i].block.endMinute - blocks[i].block.startMinute;
			
			// Borrows an hour when the end minute is smaller than the start minute, so the
			// difference is always a non-negative count of hours and minutes.
			if (minuteDiffs < 0) {
				minuteDiffs += 60;
				hourDiffs -= 1;
			}
			
			int left = marginPx + (int)(pxPerHour*blocks[i].block.startHour+pxPerMinute*blocks[i].block.startMinute);
			int width = 1 + (int)(pxPerHour*hourDiffs+pxPerMinute*minuteDiffs);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.setMargins(left, marginPx, 0, marginPx);
			
			blocks[i].getIcon().setLayoutParams(lp);
			
			float radioIzquierda = 2 * density;
			float radioDerecha = 2 * density;
			
			// Segments touching either end of the bar get a 5 dp corner radius, inner ones 2 dp.
			if (left <= marginPx) radioIzquierda = 5 * density;
			
			if (left + width - marginPx >= barWidth) radioDerecha = 5 * density;

			int color = colors[i];
			// The gradient runs from the block colour to a 40% white mix and back, top to bottom.
			int blend = ColorUtils.blendARGB(color, 0xffffffff, .4f);
			GradientDrawable grad = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, blend, color});
			
			// GradientDrawable takes the radii as x/y pairs clockwise from top-left, so the left
			// pair goes on the top-left and bottom-left corners.
			float[] radius = new float[] {radioIzquierda,radioIzquierda,radioDerecha,radioDerecha,radioDerecha,radioDerecha,radioIzquierda,radioIzquierda};
			grad.setCornerRadii(radius);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				blocks[i].getIcon().setBackground(grad);
			} else {
				blocks[i].getIcon().setBackgroundDrawable(grad);
			}
		}
	}

	

	/**
	 * Returns the first checked block, or 0 when none is checked, so callers always get a valid
	 * index.
	 */
	private int getSelectedBlockIndex() {
		int index = 0;
		for (int i = 0; i < 6; i++) {
			if (blockChecks[i].isChecked()) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Day 0 is Monday through 5 Saturday; any other value, including 6, gives Sunday.
	 */
	private String getDayName(int d) {
		String dayName;

		switch (d) {
		case 0:
			dayName = getString(R.string.monday);
			break;
		case 1:
			dayName = getString(R.string.tuesday);
			break;
		case 2:
			dayName = getString(R.string.wednesday);
			break;
		case 3:
			dayName = getString(R.string.thursday);
			break;
		case 4:
			dayName = getString(R.string.friday);
			break;
		case 5:
			dayName = getString(R.string.saturday);
			break;
		default:
			dayName = getString(R.string.sunday);
			break;
		}

		return dayName;
	}

	private void readIntentExtras() {
		Intent prevIntent = getIntent();
		// -1 and -5 are sentinels for a missing module type or day.
		moduleType = prevIntent.getIntExtra("ModuleType", -1);
		day = prevIntent.getIntExtra("Day", -5);
		zone = (Zone) prevIntent.getSerializableExtra("zones");

		if (moduleType == -1 || day == -5)  {
			finish();
		}
	}

	/**
	 * Counts only the leading run of used blocks, stopping at the first unused one, the same rule
	 * drawBlocks and the save result use.
	 */
	private int countEnabledBlocks() {
		int active = 0;
		for (int i = 0; i < 6; i++) {
			if (!blocks[i].isManual()) break;
			active++;
		}
		return active;
	}

	/**
	 * When minutesBetween of the next block's start and this block's end is negative, this block's
	 * end is clamped to the next start; if its start then falls at or past that point,
	 * deriveStartFromEnd recomputes it. Returns true when a change was made, so callers keep
	 * cascading backwards, and false to stop them.
	 */
	private boolean pushNextBlockForward(int i) {
		
		int nextStartH = blocks[i+1].block.startHour;
		int nextStartM = blocks[i+1].block.startMinute;

		int curEndH = blocks[i].block.endHour;
		int curEndM = blocks[i].block.endMinute;

		int end = ProgramBlock.minutesBetween(nextStartH, nextStartM, curEndH, curEndM);

		if (end < 0) {
			blocks[i].block.setEnd(nextStartH, nextStartM);

			int start = ProgramBlock.minutesBetween(nextStartH, nextStartM, blocks[i].block.startHour, blocks[i].block.startMinute);

			if (start <=0) {
				blocks[i].block.deriveStartFromEnd();
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Mirror of pushNextBlockForward for the block after an edited end: a positive minutesBetween
	 * of the previous end and this start moves this start to the previous end, and if this end is
	 * then no longer after it, deriveEndFromStart recomputes it. Returns false when nothing moved,
	 * which ends the forward cascade.
	 */
	private boolean pullPrevBlockBack(int i) {

		int prevEndH = blocks[i-1].block.endHour;
		int prevEndM = blocks[i-1].block.endMinute;

		int curStartH = blocks[i].block.startHour;
		int curStartM = blocks[i].block.startMinute;

		int start = ProgramBlock.minutesBetween(prevEndH, prevEndM, curStartH, curStartM);
		if (start > 0) {
			blocks[i].block.setStart(prevEndH, prevEndM);

			int end = ProgramBlock.minutesBetween(prevEndH, prevEndM, blocks[i].block.endHour, blocks[i].block.endMinute);

			if (end >= 0 ) {
				blocks[i].block.deriveEndFromStart();
			}

			return true;
		}
		return false;
	}

	/**
	 * Pads 0 to 9 with a leading zero so times read as HH:MM.
	 */
	private static String twoDigits(int i) {
		return i >= 10 ? String.valueOf(i) : "0" + String.valueOf(i);
	}

	/**
	 * The ProgramBlocks are built with moduleType and blockType, so both must be set before this
	 * runs, as initScreen does.
	 */
	private void bindViews() {
		loadLastButton = (Button) findViewById(R.id.b_load_last_program);
		
		blockChecks[0] = (CheckedTextView) findViewById(R.id.chktv1);
		blockChecks[1] = (CheckedTextView) findViewById(R.id.chktv2);
		blockChecks[2] = (CheckedTextView) findViewById(R.id.chktv3);
		blockChecks[3] = (CheckedTextView) findViewById(R.id.chktv4);
		blockChecks[4] = (CheckedTextView) findViewById(R.id.chktv5);
		blockChecks[5] = (CheckedTextView) findViewById(R.id.chktv6);

		plusButton = (Button) findViewById(R.id.b_prog_adv_menu_plus);
		minusButton = (Button) findViewById(R.id.b_prog_adv_menu_less);
		dayNameView = (TextView) findViewById(R.id.tv_prog_adv_menu_day_name);
		startTimeView = (TextView) findViewById(R.id.tv_prog_adv_start_time);
		endTimeView = (TextView) findViewById(R.id.tv_prog_adv_end_time);
		instructionView = (TextView) findViewById(R.id.tv_prog_adv_instruction);
		tempValueView = (TextView) findViewById(R.id.tv_temp_def_value);
		defaultLegendLayout = (LinearLayout) findViewById(R.id.ll_prog_adv_bottom_default_legend);

		saveButton = (Button) findViewById(R.id.b_prog_adv_save);



		blocks[0] = new ProgramBlockView(new ProgramBlock(0, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block1), (LinearLayout) findViewById(R.id.ll_prog_block1), (TextView) findViewById(R.id.tv_prog_block_legend1));
		blocks[1] = new ProgramBlockView(new ProgramBlock(1, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block2), (LinearLayout) findViewById(R.id.ll_prog_block2), (TextView) findViewById(R.id.tv_prog_block_legend2));
		blocks[2] = new ProgramBlockView(new ProgramBlock(2, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block3), (LinearLayout) findViewById(R.id.ll_prog_block3), (TextView) findViewById(R.id.tv_prog_block_legend3));
		blocks[3] = new ProgramBlockView(new ProgramBlock(3, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block4), (LinearLayout) findViewById(R.id.ll_prog_block4), (TextView) findViewById(R.id.tv_prog_block_legend4));
		blocks[4] = new ProgramBlockView(new ProgramBlock(4, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block5), (LinearLayout) findViewById(R.id.ll_prog_block5), (TextView) findViewById(R.id.tv_prog_block_legend5));
		blocks[5] = new ProgramBlockView(new ProgramBlock(5, moduleType, blockType), (ImageView) findViewById(R.id.tv_prog_color_block6), (LinearLayout) findViewById(R.id.ll_prog_block6), (TextView) findViewById(R.id.tv_prog_block_legend6));

		startTimeView.setBackgroundResource(R.drawable.rounded_corners);
		endTimeView.setBackgroundResource(R.drawable.rounded_corners);
		instructionView.setBackgroundResource(R.drawable.rounded_corners);
	}

	/**
	 * Registered from setupBarWidth, so no button or check responds until the bar has been
	 * measured.
	 */
	private void setListeners() {
		loadLastButton.setOnClickListener(new View.OnClickListener() {

			// Restores the blocks last saved for this module type. Each of the six blocks has
			// three columns, command, start minutes and end minutes, and a negative command marks
			// the end of the list, as written by the save button for unused blocks.
			public void onClick(View v) {
				
				Cursor lastProgram = null;
				
				try {
					String[] programBlockColumns = {
							"block1Command", "block1Init", "block1Finish",
							"block2Command", "block2Init", "block2Finish",
							"block3Command", "block3Init", "block3Finish",
							"block4Command", "block4Init", "block4Finish",
							"block5Command", "block5Init", "block5Finish",
							"block6Command", "block6Init", "block6Finish",
					};
					String table = "LastProgramBlock";
					String where = "programType="+moduleType;
					lastProgram = app.getDatabase().query(table, programBlockColumns, where, null, null, null, "1 ASC");
				
					if (lastProgram.moveToFirst()) {
						
						// For type 201 a saved first block running from 0 to 24*60 minutes, or to
						// 0, is ignored and the current blocks are left untouched.
						if (moduleType == 201) {
							int blockInit = lastProgram.getInt(1);
							int blockFinish= lastProgram.getInt(2);
							
							if (blockInit == 0 && (blockFinish == 24*60 || blockFinish == 0)) {
								return;
							}
						}
						
						
						int blockNumber = 0;
						
						for (int i = 0; i < 6; i++) {
							
							int index = i*3;
							
							int blockCommand = lastProgram.getInt(index);
							
							if (blockCommand < 0) break;
							
							index++;
							int blockInit = lastProgram.getInt(index);
							
							index++;
							int blockFinish = lastProgram.getInt(index);
							
							blocks[i].getBlock().setFromMinutes(blockCommand, blockInit, blockFinish);
							
							blockChecks[i].setEnabled(true);
							blocks[i].setManual(true);
							updateBlockLabel(blocks[i]);
							blockNumber = i + 1;
						}
						
						
						// Slots after the last restored block are cleared and disabled so plus and
						// minus see the right free slot.
						for (int i = blockNumber; i < 6; i++) {
							blockChecks[i].setChecked(false);
							blockChecks[i].setEnabled(false);
							blocks[i].setManual(false);
						}
						
					
						maxBlocksReached = blockNumber == 6;
						if (blockNumber == 0) {
							
							noBlocks = true;
							

							startTimeView.setEnabled(false);
							startTimeView.setText("");
							
							endTimeView.setEnabled(false);
							endTimeView.setText("");
							
							instructionView.setEnabled(false);
							instructionView.setText("");

							setFirstBlockEnabled(false);
						} else {
							noBlocks = false;
							startTimeView.setEnabled(true);
							endTimeView.setEnabled(true);
							instructionView.setEnabled(true);

							blockChecks[0].setEnabled(true);
							
							selectBlockCheck(0);
							startHour = blocks[0].block.startHour;
							startMinute = blocks[0].block.startMinute;
							endHour = blocks[0].block.endHour;
							endMinute = blocks[0].block.endMinute;

							updatePickersFor(blocks[0]);

							updateBlockLabel(blocks[0]);
						}
						drawBlocks();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (lastProgram != null && !lastProgram.isClosed()) lastProgram.close();
				}
			}
		});
		// Appends a block in the first disabled slot, or creates block 0 when there are none.
		// While searching it unchecks every slot it passes, so the new block ends up as the only
		// checked one.
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!noBlocks) {
					if (maxBlocksReached) {
						return;
					}

					for (int i = 0; i < 6; i++) {
						blockChecks[i].setChecked(false);

						if (!blockChecks[i].isEnabled()) {
							blockChecks[i].setEnabled(true);
							blockChecks[i].setChecked(true);
							blocks[i].setManual(true);

							// In type 202 the new block takes 23:00 to 24:00 and earlier blocks
							// are pushed back to make room.
							if (moduleType == 202) {
								blocks[i].getBlock().setValues(blockType,23,0,24,0, true);

								for (int j = i-1; j >= 0; j--) {
									if (!pushNextBlockForward(j)) break;
								}

							} else {
								// Elsewhere the new block starts where the previous one ends and
								// lasts an hour: a previous end of 14:30 gives 14:30 to 15:30. If
								// that end hour is 23 or 24 there is no room, so the new block
								// takes 23:00 to 24:00 and earlier blocks are pushed back instead.
								int ph = blocks[i-1].block.endHour;
								int pm = blocks[i-1].block.endMinute;

								if (ph == 23 || ph == 24) {

									blocks[i].getBlock().setValues(blockType,23,0,24,0, true);

									for (int j = i-1; j >= 0; j--) {
										if (!pushNextBlockForward(j)) break;
									}

								} else {
									blocks[i].getBlock().setValues(blockType,ph,pm,ph+1,pm, true);
								}
							}

							updatePickersFor(blocks[i]);
							updateBlockLabel(blocks[i]);
							drawBlocks();

							if (i == 5) {
								maxBlocksReached = true;
							}
							break;
						}

					}
				} else { // noBlocks
					blockChecks[0].setEnabled(true);
					blockChecks[0].setChecked(true);


					startTimeView.setEnabled(true);

					endTimeView.setEnabled(true);

					instructionView.setEnabled(true);

					if (moduleType == 202) {

						blocks[0].getBlock().setValues(blockType,0,0,24,0, true);
						updatePickers(0, 0, 24, 0);
						updateBlockLabel(blocks[0]);

					} else {

						blocks[0].getBlock().setValues(blockType,0,0,1,0, true);
						updatePickers(0, 0, 1, 0);
						updateBlockLabel(blocks[0]);
					}

					blocks[0].setManual(true);

					drawBlocks();
					noBlocks = false;
				}
			}
		});
		// Removes the highest enabled block and selects the one before it, or switches to the
		// empty state when block 0 is removed.
		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if (!noBlocks) {

					maxBlocksReached = false;

					for (int i = 5; i >= 0; i--) {
						if (blockChecks[i].isEnabled()) {
							blockChecks[i].setEnabled(false);
							blockChecks[i].setChecked(false);
							blocks[i].setManual(false);

							if (i == 0) { // If we are on block 0 (we're deleting it) then there are noblocks
								noBlocks = true;

								startTimeView.setEnabled(false);
								startTimeView.setText("");

								endTimeView.setEnabled(false);
								endTimeView.setText("");

								instructionView.setEnabled(false);
								instructionView.setText("");

							} else {
								// In type 202 the remaining last block is stretched to 24:00 so
								// the day stays covered.
								if (moduleType == 202) {
									blocks[i-1].block.setEnd(24,0);
								} 
								updatePickersFor(blocks[i-1]);
								updateBlockLabel(blocks[i-1]);
								drawBlocks();

								selectBlockCheck(i-1);    
							}
							break;
						}
					}
				}
			}
		});

		// Tapping the already checked block does nothing; tapping another makes it the only
		// checked one and loads its times and label. The other five checks below behave the same
		// way.
		blockChecks[0].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[0];
				
				if (!blockChecks[0].isChecked()) {
					
					selectBlockCheck(0);
					
					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});

		blockChecks[1].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[1];
				
				if (!blockChecks[1].isChecked()) {
					
					selectBlockCheck(1);
					
					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});

		blockChecks[2].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[2];
				
				if (!blockChecks[2].isChecked()) {
					
					selectBlockCheck(2);
					
					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});

		blockChecks[3].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[3];
				
				if (!blockChecks[3].isChecked()) {

					selectBlockCheck(3);

					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});

		blockChecks[4].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[4];

				if (!blockChecks[4].isChecked()) {
					selectBlockCheck(4);

					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});

		blockChecks[5].setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgramBlockView b = blocks[5];
				if (!blockChecks[5].isChecked()) {
					selectBlockCheck(5);

					updatePickersFor(b);
					updateBlockLabel(b);
				}
			}
		});


		// Dialog ids 0 and 1 are mapped back to the prebuilt pickers by onCreateDialog.
		startTimeView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialog(0);
			}
		});


		endTimeView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showDialog(1);
			}
		});


		// Opens the value editor for the selected block with request code 1, handled in
		// onActivityResult.
		instructionView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {


				final int res;
				Intent i;

				if (moduleType != 199) {
					//If the program is not temperature, UI loads the correspondent values.
					res = 1;

					i = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuLoad.class);

					int rawInstruction = blocks[getSelectedBlockIndex()].block.value;
					i.putExtra("Instruction", rawInstruction);

				} else {
					//If the program is temperature, UI loads the correspondent values.
					res = 1;
					i = new Intent(ProgAdvancedMenu.this, ProgAdvancedMenuTemp.class);

					int rawInstruction = blocks[getSelectedBlockIndex()].block.value;
					double dbInstruction = Double.valueOf(rawInstruction);

					// values from 128 up carry an extra half degree
					if (rawInstruction >= 128) {
						dbInstruction = dbInstruction - 128 + 0.5;
					}

					i.putExtra("Instruction", dbInstruction);
				}
				
				startActivityForResult(i, res);
			}
		});

		//Save button listener

		saveButton.setOnClickListener(new View.OnClickListener(){
			// Replaces the stored last program for this module type with the six current blocks,
			// unused ones written as -1,-1,-1 so the loaders stop at them.
			public void onClick(View v) {
				
				//Delete the last saved blocks of this program type
				app.getDatabase().delete("LastProgramBlock", "programType="+moduleType, null);	
				
				
				String values = "";

				for(ProgramBlockView b : blocks){
					// A separator is written before every block whose getIndex() is non-zero.
					if(b.getIndex() != 0){
						values += ",";
					}
					if(b.isManual()){
						values += b.block.value + ",";
						values += b.getBlock().getStartMinutes() + ",";
						values += b.getBlock().getEndMinutes();
					}
					else{
						values += "-1,-1,-1";
					}	    	
				}

				//Last cell must refer to the moduletype.
				values += "," + moduleType +")";

				//Construct DDBB query
				String query = "INSERT INTO LastProgramBlock (block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish, block3Command, block3Init, block3Finish, block4Command, block4Init, block4Finish, block5Command, block5Init, block5Finish, block6Command, block6Init, block6Finish, programType) values (" + values;


				app.getDatabase().execSQL(query);

				Intent intent  = new Intent();

				// Only the leading used blocks are returned, each under its BLOCK_NAMES entry.
				for (int i = 0; i < 6; i++) {
					if (!blocks[i].isManual()) break;
					intent.putExtra(CursorUtils.BLOCK_NAMES[i], blocks[i].getBlock());
				}
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * Keeps exactly one check selected: all are cleared and then the requested one is set.
	 */
	private void selectBlockCheck(int index) {
		for(int i=0; i<6; i++){
			blockChecks[i].setChecked(false);
		}
		blockChecks[index].setChecked(true);
	}

	/**
	 * Fills the blocks from this day's row in the day table of the program found by
	 * loadSavedProgram, using the same three-columns-per-block layout and negative-command stop as
	 * the load-last button. Returns true only when at least one block was read; a missing row, no
	 * blocks or an exception return false, and the caller then falls back to the default blocks.
	 */
	private boolean loadDayFromDb() {
		boolean result = false;

		String table = "ProgramDayDB";
		String where;
			
		if (moduleType==200) {
			where = "dayOfWeek="+day + " AND associatedProgramLoad="+programId;
			table = "ProgramLoadDayDB";
		} else {
			where = "dayOfWeek="+day + " AND associatedProgram="+programId;
		}
		
		Cursor daySync = null;
		
		try {
			String[] columns = {
					"block1Command", "block1Init", "block1Finish",
					"block2Command", "block2Init", "block2Finish",
					"block3Command", "block3Init", "block3Finish",
					"block4Command", "block4Init", "block4Finish",
					"block5Command", "block5Init", "block5Finish",
					"block6Command", "block6Init", "block6Finish",
			};
			daySync = app.getDatabase().query(table, columns, where, null, null, null, "1 ASC");

			if (daySync.moveToFirst()) {

				int blockstodo = 0;

				for (int i = 0; i < 6; i++) {
					int index = i*3;
					int blockCommand = daySync.getInt(index);

					if (blockCommand < 0) break;

					index++;
					int blockInit = daySync.getInt(index);

					index++;
					int blockFinish = daySync.getInt(index);

					blocks[i].getBlock().setFromMinutes(blockCommand, blockInit, blockFinish);

					// Each block is labelled as it is read, and block 0 is labelled again
					// afterwards so the instruction text ends up showing the first block.
					updateBlockLabel(blocks[i]);
					blockstodo = i + 1;
				}

				if (blockstodo == 0) {
					result = false;
				} else {
					blockChecks[0].setChecked(true);
					startHour = blocks[0].block.startHour;
					startMinute = blocks[0].block.startMinute;
					endHour = blocks[0].block.endHour;
					endMinute = blocks[0].block.endMinute;
					showTime(startHour, startMinute, startTimeView);
					showTime(endHour, endMinute, endTimeView);

					updateBlockLabel(blocks[0]);

					drawBlocks();

					for (int i = blockstodo; i < 6; i++) {
						blockChecks[i].setChecked(false);
						blockChecks[i].setEnabled(false);
						blocks[i].setManual(false);
					}
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (daySync != null && !daySync.isClosed()) daySync.close();
		}
		return result;
	}

	/**
	 * For type 199 the same heatingUnits test of 36 or 136 also picks the "41 ºF" legend over "5
	 * ºC" in setupBarWidth.
	 */
	private void computeBlockType() {
		switch (moduleType) {
		case 199:
			if (heatingUnits == 36 || heatingUnits == 136) {
				blockType = 41;
			} else {
				blockType = 5;
			}
			break;
		case 202:
			blockType = 5;
			break;
		case 201:
			blockType = 2;
			break;
		default:
			blockType = 2;
		}
	}

	/**
	 * marginPx is 2 dp less one pixel, e.g. 5 px at density 3, and is taken off both sides of the
	 * background bar. A width of 0 means layout has not happened yet, so setupBarWidth is deferred
	 * to the first global layout pass; the listener removes itself so it runs only once.
	 */
	private void computeLayoutMetrics() {
		density = getResources().getDisplayMetrics().density;
		marginPx = (int)(2 * density) -1;

		final ImageView bar = (ImageView)findViewById(R.id.iv_barra_fondo_id);
		if (bar.getWidth() == 0) {
			bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
					setupBarWidth(bar.getWidth() - marginPx * 2);
				}
			});
		} else {

			setupBarWidth(bar.getWidth() - marginPx * 2);
		}
	}

	/**
	 * Units are read before computeBlockType because the temperature block type depends on them,
	 * and bindViews needs the block type.
	 */
	private void initScreen() {
		if (moduleType == 199) {

			SharedPreferences prefs = IdPreferences.getPrefs(this);
			heatingUnits = prefs.getInt("heating_units", -1);
		}
		computeBlockType();
		bindViews();
		computeLayoutMetrics();
	}

	/**
	 * Turns the usable bar width into pixels per hour and per minute, then finishes setup that
	 * needs these: type 202 hides the end-time row and fixes the end at 24:00 before
	 * applyDefaultBlocks can use it, the legend is set, listeners are registered and the day's
	 * blocks are loaded.
	 */
	private void setupBarWidth(float width) {
		barWidth = width;
		pxPerHour = width / 24f;
		pxPerMinute = pxPerHour / 60f;

		if (202==moduleType) {
			findViewById(R.id.ll_prog_end_hour).setVisibility(View.GONE);
			endHour = 24;
			endMinute = 0;
		}

		if (moduleType!=199) {
			defaultLegendLayout.setVisibility(View.INVISIBLE);
		} else {
			// if is temperature
			if (app.settings.isAeroflow()) {

				tempValueView.setText(getString(R.string.antifrost));

			} else {

				if (heatingUnits == 36 || heatingUnits == 136) {

					tempValueView.setText("41 ºF");

				} else {

					tempValueView.setText("5 ºC");
				}
			}
			
		}

		setListeners();

		if (day >= 0) {
			dayNameView.setText(getDayName(day));
		}

		// Without a zone there is nothing to look up, so defaults are used.
		if (zone!=null) {
			if (!loadSavedProgram()) {
				applyDefaultBlocks();
			} else {
				if (!loadDayFromDb()) {
					applyDefaultBlocks();
				}
			}
		} else {
			applyDefaultBlocks();
		}
		// When the bar is measured after onCreate, the pickers already exist with the times they
		// were created with, so they are set to the first block.
		if (startPicker != null) updatePickersFor(blocks[0]);
	}

	/**
	 * Shows 24:00 as is; only the pickers map it to 00:00.
	 */
	private void showTime(int hour, int min, TextView timeView) {
		timeView.setText(twoDigits(hour) + ":" + twoDigits(min));
	}

	private void updatePickers(int startHour, int startMin, int finishHour, int finishMin) {

		showTime(startHour, startMin, startTimeView);
		showTime(finishHour, finishMin, endTimeView);
		startPicker.updateTime(startHour, startMin);

		// The picker cannot show hour 24, so an end of 24:00 is shown as 00:00; endListener maps
		// 00:00 back to 24.
		if (finishHour>=24) {
			finishHour = 0;
		}

		endPicker.updateTime(finishHour, finishMin);
	}

	private void updatePickersFor(ProgramBlockView b) {
		updatePickers(b.block.startHour, b.block.startMinute, b.block.endHour, b.block.endMinute);
	}

	/**
	 * instructionView shows the text of whichever block was labelled last, so callers label the
	 * selected block last.
	 */
	private void updateBlockLabel(ProgramBlockView b) {
		String label = b.getBlock().formatValue(heatingUnits, app.settings.isAeroflow());
		b.getLabel().setText(label);
		
		instructionView.setText(label);
	}

	/**
	 * Enabling leaves only block 0 usable and selected; disabling leaves no block usable; blocks 1
	 * to 5 are unchecked and disabled in both cases.
	 */
	void setFirstBlockEnabled(boolean enabled) {
		if (enabled) {
			blockChecks[0].setEnabled(true);
			blockChecks[0].setChecked(true);
		} else {
			blockChecks[0].setEnabled(false);
			blockChecks[0].setChecked(false);
		}

		for (int i = 1; i < 6; i++) {
			blockChecks[i].setChecked(false);
			blockChecks[i].setEnabled(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Reverses the half-degree encoding sent by the instruction view: 21.5 gives 21, and the
		// 0.5 remainder adds 128, storing 149. A missing extra gives the -100 or -1 default and
		// leaves the block unchanged.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			int index = getSelectedBlockIndex();
			
			if (moduleType == 199) {
				double dbInstruction = data.getDoubleExtra("Instruction", -100);
				
				int inst = (int) dbInstruction;
				if (inst == -100) return;
				
				double val = dbInstruction - inst;
				if (val > 0.01) inst += 128;
				
				blocks[index].block.value = inst;
				
			} else {
				int inst = data.getIntExtra("Instruction", -1);
				if (inst==-1) return;
				blocks[index].block.value = inst;
			}
			
			updateBlockLabel(blocks[index]);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView; the custom title layout is set
		// afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.programs_advanced_menu);
		
		app = (NexhoApplication)getApplication();
		
		createErrorDialog();
		readIntentExtras();
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);

		Zone.setTitleForType(moduleType, textTitle);
		// When the bar is already measured, initScreen loads the blocks before the pickers below
		// exist, so they are created with the first block's times; otherwise setupBarWidth updates
		// them later.
		initScreen();

		startPicker = new TimePickerDialog(this, startListener, startHour, startMinute, true);

		// For type 202 the end picker is built at 23:59, and these values are written to the
		// endHour and endMinute fields.
		if (moduleType==202) {
			endHour = 23;
			endMinute = 59;
		}
		
		if (endHour==24) {// 24:00 is shown as 00:00 in the picker
			endHour = 0;
			endMinute = 0;
		}
		
		endPicker = new TimePickerDialog(this, endListener, endHour, endMinute, true);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return startPicker;
		case 1:
			return endPicker;
		default:
			return null;
		}
	}
	
	protected void onResume() {
		super.onResume();
		// If the app was sent to the background, the flag is cleared and MainActivity is started
		// as a fresh task instead of resuming this screen.
		if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            
            startActivity(
            	Intent.makeRestartActivityTask(
                new Intent(getApplicationContext(),
                           MainActivity.class)
                .getComponent()
                )
            );
        }
	}
}
