/*
 * Screen that switches holiday mode on or off for every zone of one module type, with an end date,
 * a start time and a temperature. On creation it reads the zones from the local database and
 * starts a program sync. When the handler gets message 42 or 43, it checks which zones have active
 * programs and runs HolidayCommandTask to read each zone's current holiday setting back. The OK
 * button runs the same task to write the holiday command to every zone. The task reports only
 * through message codes on HolidayHandler, after setting the date, time, temperature and state
 * fields and the shared alert builder that the handler then shows.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.CursorUtils.ProgramStatus;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.programs.ProgramSync2;

public class SettingsHolidays extends Activity implements View.OnClickListener {

	/**
	 * Shared error dialog: the background task fills in its title and message, and dispatchMessage
	 * shows it.
	 */
	private AlertDialog.Builder builder = null;
	private NexhoApplication app = null;
	/**
	 * Set by codes 1 and 2 so the error dialog's OK button also closes the screen; nothing shown
	 * resets it.
	 */
	private boolean l_finish_on_ok = false;
	/**
	 * Module type whose zones, modules and programs are read; onCreate sets it to 199, so the
	 * branch in loadZones guarded by 200 is not taken.
	 */
	private int i_ModuleType;
	private HolidayHandler mHandler;

	// Store variables
	private double temperature = 18;
	private int minute = 0;
	private int hour = 12;
	/**
	 * Holiday end date, with a zero-based month as DatePicker and Time use, so values pass between
	 * them unchanged.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	/**
	 * Lower bound for the time picker; at 0:00 no selection is ever clamped.
	 */
	private int minMinute = 0;
	private int minHour = 0;
	/**
	 * Mirrors the toggle: its listener copies the state here, refreshViews copies it back, and the
	 * read-back task sets it from the zones' replies.
	 */
	private boolean holidayEnabled = false;

	/**
	 * Built once in initViews and handed to the managed dialog system by onCreateDialog, so its
	 * date must be reset before each show.
	 */
	private DatePickerDialog datePicker = null;
	private TimePickerDialog timePicker = null;

	private TextView textViewDate;
	private TextView textViewStartTime;
	private TextView textViewTemperature;
	private Button buttonOk;

	private ToggleButton toggleButtonDateState;

	private LinearLayout linearLayoutActions;
	private LinearLayout linearLayoutActionsTemperature;

	/**
	 * Filled by loadZones and passed to ProgramSync2; both task commands and checkProgrammedZones
	 * walk it in this order.
	 */
	private List<Zone> zones;

	/**
	 * Only the OK button is set here; HolidayCommandTask sets title and message before each show,
	 * so one builder serves every error.
	 */
	private void createAlertDialog() {
		builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		builder.setPositiveButton(R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						if (l_finish_on_ok) {
							SettingsHolidays.this.finish();
						}
					}
				});

	}

	/**
	 * Builds the zone list from the module tables: each module row's associated zone is looked up
	 * for its name.
	 */
	private void loadZones() {

		SQLiteDatabase db = app.getDatabase();
		Cursor mCursor = null;

		String[] from;

		zones = new ArrayList<Zone>();

		try {

			// Load modules are read from the load tables first
			if (i_ModuleType == 200) {

				from = new String[] { "id", "associatedZone" };
				// Ordering by 1 sorts on the first selected column, id.
				mCursor = db.query("ModuleLoad", from, "moduleType" + " = "
						+ i_ModuleType, null, null, null, "1 ASC");

				List<Integer> mapped_zones = CursorUtils.readIntColumn(mCursor, 1, true);

				if (mapped_zones != null) {

					String[] ne_from = { "name" };
					zones = new ArrayList<Zone>();

					for (int zone : mapped_zones) {

						// Closing before each query releases the previous cursor, including the
						// module cursor on the first pass; the finally block closes whichever is
						// left.
						mCursor.close();
						// iterate through mappedZones
						mCursor = db.query("ZoneLoad",
								ne_from, "identifier = " + (zone), null, null,
								null, null);
						// Each mapped zone is expected to have a row; without one, getString
						// throws and the catch leaves the list as filled so far.
						mCursor.moveToFirst();

						zones.add(new Zone(zone, 
								mCursor.getString(0)));
					}
				}
			}

			// Get the room configured in the actual module
			from = new String[] { "id", "associatedZone" };
			// This result replaces the list built above whenever it yields mapped zones.
			mCursor = db.query("Module", from, "moduleType" + " = "
					+ i_ModuleType, null, null, null, "1 ASC");

			List<Integer> mapped_zones = CursorUtils.readIntColumn(mCursor, 1, true);

			if (mapped_zones != null) {

				String[] ne_from = { "name" };
				zones = new ArrayList<Zone>();

				for (int zone : mapped_zones) {
					mCursor.close();
					// iterate through mappedZones
					mCursor = db.query("Zone", ne_from,
							"identifier = " + zone, null, null, null,
							null);
					mCursor.moveToFirst();
					zones.add(new Zone(zone, mCursor.getString(0)));
				}
			}

		} catch (Exception e) {
			// Errors are only logged, so zones can come out empty or partly filled, and later
			// steps run on whatever it holds.
			e.printStackTrace();
		} finally {
			if (mCursor != null && mCursor.isClosed() == false)
				mCursor.close();
		}
	}

	/**
	 * Codes 0, 1 and 2 come from task failures and show the prepared builder, and 1 and 2 also
	 * close the screen on OK. 22 is a holiday written to every zone, 42 and 43 end the program sync,
	 * and -1 is one consistent holiday state read back from the zones.
	 */
	private void dispatchMessage(Message msg) {
		try {

			switch (msg.what) {

			case 0:
				builder.show();
				break;
			case 1:
				l_finish_on_ok = true;
				builder.show();
				break;
			case 2:
				l_finish_on_ok = true;
				builder.show();
				break;

			case 22:
				finish();
				break;
			case 43:
			case 42:
				// Ended sending all values.
				checkProgrammedZones();
				// The program states loaded here decide, when the holiday is written, which zones
				// are sent 251 instead of the temperature.
				new HolidayCommandTask().execute(2);
				break;
			case -1:
				// The task set year, month and day on its worker thread; the cached picker keeps
				// its own date, so it is updated here before refreshViews redraws labels and
				// toggle.
				datePicker.updateDate(year, month, day);
				refreshViews();
				break;
			}

		} catch (WindowManager.BadTokenException e) {
			// Showing a dialog after the window is gone throws this; the message is then dropped.
			Log.e("SettingsHolidays", "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a closed screen in memory; messages
	 * arriving after it is collected are ignored.
	 */
	static class HolidayHandler extends Handler {
		private final WeakReference<SettingsHolidays> mActivity;

		HolidayHandler(SettingsHolidays activity) {
			mActivity = new WeakReference<SettingsHolidays>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			SettingsHolidays activity = mActivity.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	/**
	 * Pads 0 to 9 with a leading zero: 5 gives "05", 12 stays "12".
	 */
	private static String padTwoDigits(int value) {
		if (value >= 10)
			return String.valueOf(value);
		else
			return "0" + String.valueOf(value);

	}

	/**
	 * Sets each zone's program state from the Program rows of this module type, matched on
	 * associated zone.
	 */
	private void loadProgramStatus() {
		// Get program status

		String[] from = { "status", "associatedZone" };
		SQLiteDatabase db = app.getDatabase();
		Cursor mCursor = db.query("Program", from, "programType" + " = "
				+ i_ModuleType, null, null, null, "1 ASC");

		List<Integer> mapped_zones = CursorUtils.readIntColumn(mCursor, 1, true);
		// Both lists come from the same cursor and are paired by row index, so row j's status
		// belongs to row j's zone.
		List<Integer> from_db_modulestatus = CursorUtils.readIntColumn(mCursor, 0, false);
		mCursor.close();

		// With no mapped rows the zones keep whatever state they had.
		if (mapped_zones != null) {
			for (int i = 0; i < zones.size(); i++) {
				int zoneid = zones.get(i).getIdentifier();
				for (int j = 0; j < mapped_zones.size(); j++) {
					// If several rows map to one zone, the last one decides its state.
					if (zoneid == mapped_zones.get(j)) {
						// Found match
						int moduleStatus = from_db_modulestatus.get(j);
						zones.get(i).setProgramStateFromCode(moduleStatus);
					}
				}
			}
		}
	}

	private void initViews() {
		textViewDate = (TextView) findViewById(R.id.tv_conf_holiday_date);
		textViewStartTime = (TextView) findViewById(R.id.tv_conf_holiday_start_time);
		textViewTemperature = (TextView) findViewById(R.id.tv_conf_holiday_start_temp);
		buttonOk = (Button) findViewById(R.id.b_conf_holiday_ok);

		toggleButtonDateState = (ToggleButton) findViewById(R.id.tb_conf_holiday_date_state);

		linearLayoutActions = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions);

		linearLayoutActionsTemperature = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions_temp);

		toggleButtonDateState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				holidayEnabled = isChecked;

				refreshViews();
			}
		});

		textViewDate.setOnClickListener(this);
		textViewTemperature.setOnClickListener(this);
		textViewStartTime.setOnClickListener(this);

		buttonOk.setOnClickListener(this);

		Time t = new Time();
		t.setToNow();

		// Date and time start at the current moment and stay so until the read-back task replaces
		// them.
		year = t.year;
		month = t.month;
		day = t.monthDay;

		hour = t.hour;
		minute = t.minute;
		// Runs before the pickers exist, which is fine since refreshViews touches only labels, the
		// toggle and the action layout.
		refreshViews();

		t.setToNow();

		datePicker = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int newyear,
							int monthOfYear, int dayOfMonth) {

						year = newyear;
						month = monthOfYear;
						day = dayOfMonth;

						updateDateLabel();

					}
				}, year, month, day);

		// The minimum is now and the maximum 240 days later; the L suffix keeps the product long,
		// since 86,400,000 ms times 240 is 20,736,000,000, beyond int range.
		datePicker.getDatePicker().setMinDate(t.toMillis(true));

		// Allow dates up to 240 days ahead.
		datePicker.getDatePicker().setMaxDate(
				t.toMillis(true) + (60 * 60 * 24 * 1000L * 240));

		timePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int newhour,
							int newminute) {
						hour = newhour;
						minute = newminute;

						updateTimeLabel();
					}
				}, hour, minute, true) {

			// Writes hour and minute as the wheels move, not only on OK, clamping anything before
			// minHour:minMinute; with a minimum of 8:30, picking 8:15 or 7:50 both become 8:30.
			@Override
			public void onTimeChanged(TimePicker view, int topicker_hour,
					int topicker_minute) {

				/*
				 * Keep the selected time from going below the minimum time.
				 */
				if (topicker_hour < minHour) {
					minute = minMinute;
					hour = minHour;

					updateTime(minHour, minMinute);
				} else if (topicker_hour == minHour && topicker_minute < minMinute) {
					hour = topicker_hour;
					minute = minMinute;

					updateTime(topicker_hour, minMinute);
				} else {
					hour = topicker_hour;
					minute = topicker_minute;
				}
			}

		};

		// Load zone definitions
		loadZones();
		// Synchronise the zone programs
		ProgramSync2.start(
				SettingsHolidays.this, mHandler,
				zones);

	}

	// Warns the user when not every zone has an active program.
	private void checkProgrammedZones() {

		// Program states must be fresh here, since the holiday write later picks 251 or the
		// temperature per zone from them.
		loadProgramStatus();

		// Zones in neither state are counted in neither.
		int countActiveZones = 0, countInactiveZones = 0;

		for (int i = 0; i < zones.size(); i++) {

			Zone zoneit = zones.get(i);

			if (zoneit.getProgramState() == ProgramStatus.ACTIVE) {
				countActiveZones++;
			}
			if (zoneit.getProgramState() == ProgramStatus.INACTIVE) {
				countInactiveZones++;
			}

		}

		// An empty zone list lands here too. Example: three zones with two ACTIVE and one INACTIVE
		// show dialog 3; three ACTIVE hide the temperature row, since every zone would be sent 251
		// instead.
		if (countActiveZones == 0 && countInactiveZones == 0) {
			showDialog(2);
		} else if (countActiveZones == zones.size()) {
			// All zones have active programs
			linearLayoutActionsTemperature.setVisibility(View.GONE);
		} else {
			// Not all zones have an active program
			showDialog(3);

		}
	}

	/**
	 * Setting the toggle fires its listener only when the state changes; the listener calls back
	 * here once, and that second call finds the state unchanged, ending the recursion.
	 */
	private void refreshViews() {
		updateTimeLabel();
		updateTemperatureLabel();
		updateDateLabel();

		toggleButtonDateState.setChecked(holidayEnabled);

		if (holidayEnabled) {
			linearLayoutActions.setVisibility(View.VISIBLE);
		} else {
			linearLayoutActions.setVisibility(View.GONE);
		}
	}

	private void updateDateLabel() {

		// The time fields are zeroed so only the date is formatted, in the default locale's medium
		// date style.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 00);
		cal.set(Calendar.MILLISECOND, 0);

		String date = DateFormat.getDateInstance().format(cal.getTimeInMillis());

		textViewDate.setText(date);
	}

	private void updateTemperatureLabel() {

		// 0 is the "off" value given to the temperature picker, so 0 or below shows OFF.
		String label = temperature <= 0 ? "OFF" : String.valueOf(temperature)
				+ " \u00baC";

		textViewTemperature.setText(label);
	}

	private void updateTimeLabel() {
		// Only the minute is padded, so nine minutes past five shows 5:09.
		textViewStartTime.setText("" + hour + ":" + padTwoDigits(minute));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the temperature picker started in onClick; -100 marks a missing extra
		// and keeps the old temperature.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				double targetTemp = data.getDoubleExtra("temperature", -100);
				if (targetTemp == -100)
					return; // No temperature returned

				temperature = targetTemp;
				updateTemperatureLabel();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		Intent advConfigIntent;

		switch (view.getId()) {
		// Writes the holiday settings to every zone in the background; code 22 on success closes
		// the screen.
		case R.id.b_conf_holiday_ok:

			new HolidayCommandTask().execute(1);

			break;

		case R.id.tv_conf_holiday_date:

			// Managed dialogs are created once and reused, so the cached picker is reset to the
			// current fields before each show.
			datePicker.updateDate(year, month, day);

			showDialog(1);
			break;

		case R.id.tv_conf_holiday_start_temp:

			// The picker offers 0 to 35 in 0.5 steps with one decimal and 0 as off, matching the
			// half-degree flag and the OFF label.
			advConfigIntent = new Intent(this, AdvConfigGetTemp.class);
			advConfigIntent.putExtra("temperature", temperature);
			advConfigIntent.putExtra("decimals", 1);
			advConfigIntent.putExtra("increments", 0.5);
			advConfigIntent.putExtra("max", 35.0);
			advConfigIntent.putExtra("min", 0.0);

			advConfigIntent.putExtra("off", 0.0);
			advConfigIntent.putExtra("subtitle", getString(R.string.temp));
			advConfigIntent.putExtra("description",
					getString(R.string.confirm_data));

			startActivityForResult(advConfigIntent, 1);

			break;

		case R.id.tv_conf_holiday_start_time:
			showDialog(0);
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_holidays);

		app = (NexhoApplication) getApplication();
		// Created before initViews, which hands it to ProgramSync2.
		mHandler = new HolidayHandler(this);

		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.temp);

		Intent i = getIntent();
		i_ModuleType = 199;

		if (i_ModuleType == -1) {
			finish();

		} else {
			// The builder must exist before initViews starts the sync, since later messages can
			// show it.
			createAlertDialog();

			// Init graphic components
			initViews();

		}
	}

	/**
	 * Runs one zone-by-zone command off the main thread: 1 writes the holiday, 2 reads it back.
	 * Progress 1 or 2 opens a dialog sized to the zone count and 100 advances it by one; the
	 * result is a handler message code, or null to send nothing.
	 */
	private class HolidayCommandTask extends
			AsyncTask<Integer, Integer, Integer> {

		private String last_response = "";
		private ProgressDialog progressDialog;

		@Override
		protected void onProgressUpdate(Integer... id) {
			switch (id[0]) {
			case 1:
				progressDialog = new ProgressDialog(SettingsHolidays.this,
						R.style.MyDialogTheme);

				progressDialog.setMessage(getString(R.string.synchronizing));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(zones.size());
				progressDialog.show();

				break;
			case 100:
				// Progress updates arrive in publish order, so the dialog opened by 1 or 2 exists
				// before any 100.
				progressDialog.incrementProgressBy(1);
				break;
			case 2:
				progressDialog = new ProgressDialog(SettingsHolidays.this,
						R.style.MyDialogTheme);

				progressDialog
						.setMessage(getString(R.string.holidays_checking_actual_state));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(false);
				progressDialog
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setMax(zones.size());
				progressDialog.show();
				break;
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {

			try {

				// The window may be detached when the task ends; dismissing then throws
				// IllegalArgumentException, which is only logged.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e("SettingsHolidays", "QueryAsyncTask", e);

			}

			// A null result sends no message, so nothing is shown or refreshed.
			if (result != null) {
				mHandler.sendEmptyMessage(result);
			}

			super.onPostExecute(result);
		}

		@Override
		protected Integer doInBackground(Integer... id) {

			Integer value_to_return = null;
			String msg;
			int cod;

			switch (id[0]) {
			case 1: {
				this.publishProgress(1);

				int endTemp = 0;

				// With the toggle off every zone gets the same cancel command with zero days, hour
				// and minute.
				if (!toggleButtonDateState.isChecked()) {

					// Finish
					msg = "#0#0*RH#0#0#0#251/"; // 251
				} else {

					Time t = new Time();
					t.setToNow();

					// delta time.

					t.set(t.monthDay, t.month, t.year);

					// t is now today's midnight while endtime keeps the current time of day; the
					// division truncates, so three days ahead at 14:00 gives 3 days 14 hours,
					// which is 3.
					Calendar endtime = Calendar.getInstance();
					endtime.set(year, month, day);

					long deltadays = (endtime.getTimeInMillis() - t
							.toMillis(true)) / (1000 * 60 * 60 * 24);

					// Ends with '#' so each zone's temperature or 251 and the closing '/' can
					// follow. For 20.5 degrees endTemp becomes 20 + 128 = 148; 20.0 gives 20 and
					// OFF gives 0.
					msg = "#0#0*RH#" + deltadays + "#" + hour + "#" + minute
							+ "#";

					// TEMPERATURES
					endTemp = (int) temperature;

					// Half degrees are flagged by adding 128.
					endTemp = (temperature - endTemp) > 0 ? 128 + endTemp
							: endTemp;
				}

				for (int j = 0; j < zones.size(); j++) {

					Zone zone = zones.get(j);

					int zoneid = zone.getIdentifier();
					// This zone's module count goes in the command and in the ER error text.
					cod = app.getDatabaseHelper().countModules(i_ModuleType,
							zoneid);

					// Advanced before the query, so a failing zone still counts as one step.
					this.publishProgress(100);

					if (!toggleButtonDateState.isChecked()) {

						last_response = app.getComms().query("D#"
								+ zoneid + "#" + cod + msg);
					} else {

						// Zones with an active program get the active
						// command, the others the numeric value.

						if (zone.getProgramState() == ProgramStatus.ACTIVE) {
							last_response = app.getComms().query("D#"
									+ zoneid + "#" + cod + msg + "251/");
						} else {
							last_response = app.getComms().query("D#"
									+ zoneid + "#" + cod + msg + endTemp
									+ "/");
						}

					}

					// A null reply stops the loop with code 2, whose dialog also closes the
					// screen.
					if (last_response == null) {
						// broken response
						builder.setTitle(R.string.impossible_conn);
						builder.setMessage(R.string.check_conn);
						value_to_return = 2;
						break;
					}

					String resp[] = last_response.split(",");

					switch (ResponseParser.parseResponse(last_response)) {

					// The message names the reply's comma field count minus one, the module count
					// and the zone name.
					case ER:
						// The register was not accepted
						builder.setMessage(String.format(getResources()
								.getString(R.string.impossible_to_comm_with),
								resp.length - 1, cod, zone.getName()));
						value_to_return = 1;
						break;

					case OK:
						break;
					default:
						builder.setTitle(R.string.command_error_title);
						builder.setMessage(R.string.command_error_msg);
						value_to_return = 0;
						break;
					}

					// Any error code ends the loop; zones after the failing one are sent nothing.
					if (value_to_return != null) {
						break;
					}

				}

				// 22 only when every zone answered OK, or when there are no zones.
				if (value_to_return == null) {
					value_to_return = 22;
				}

				break;
			}
			case 2: {
				this.publishProgress(2);

				// tempone stays 251 unless a zone reports a numeric temperature; first marks the
				// zone whose schedule the rest must match, firsttempo whether a temperature is
				// recorded yet.
				int tempone = 251;
				int starttimehour = 0, starttimemin = 0, days = 0;

				boolean first = true;
				boolean firsttempo = true;

				for (int j = 0; j < zones.size(); j++) {

					Zone zone = zones.get(j);

					int zoneid = zone.getIdentifier();
					cod = 1;

					// Every zone is queried with code 1, unlike the holiday write, which looks
					// up each zone's code. In the reply, fields 10 to 13 hold days, hour, minute
					// and temperature or mode.
					msg = "R#" + zoneid + "#" + cod + "#0#0*?RH/";

					last_response = app.getComms().query(msg);

					if (last_response == null) {
						builder.setTitle(R.string.impossible_conn);
						builder.setMessage(R.string.check_conn);
						value_to_return = 2;
						break;
					}

					String[] response = last_response.split(",");

					switch (ResponseParser.parseResponse(last_response)) {
					case ER:
						builder.setMessage(R.string.impossible_conn);
						holidayEnabled = false;
						value_to_return = 1;
						break;

					case OK_PARAM:

						// Holiday mode off.
						if (Integer.valueOf(response[10]) == 253) {
							// One zone with holiday off ends the read with a null result: no
							// message is sent, and the labels and picker keep their values.
							holidayEnabled = false;
							return value_to_return;
						}

						// 251 marks a zone in active-program mode, which carries no temperature,
						// so only its schedule is compared.
						int tempMode = Integer.valueOf(response[13]);

						// Check if mode active.
						if (tempMode == 251) {
							if (first) {
								first = false;
								days = Integer.valueOf(response[10]);
								starttimehour = Integer.valueOf(response[11]);
								starttimemin = Integer.valueOf(response[12]);
							} else {
								if (!(Integer.valueOf(response[10]) == days
										&& Integer.valueOf(response[11]) == starttimehour && Integer
											.valueOf(response[12]) == starttimemin)) {
									// Values are different from the
									// first one.
									holidayEnabled = false;
									return value_to_return;
								}
							}
						} else {
							// A temperature zone first in the list sets schedule and temperature
							// together.
							if (first) {
								// get start value

								first = false;
								days = Integer.valueOf(response[10]);
								starttimehour = Integer.valueOf(response[11]);
								starttimemin = Integer.valueOf(response[12]);
								tempone = Integer.valueOf(response[13]);

								firsttempo = false;

							} else {

								// The first temperature zone after 251 zones records the
								// temperature and checks only the schedule; later ones must match
								// it too. Example: zone A 5,8,0,251 then zone B 5,8,0,148 agree
								// and give 20.5 degrees.
								if (firsttempo) {
									// Save value
									tempone = Integer.valueOf(response[13]);
									firsttempo = false;
									if (!(Integer.valueOf(response[10]) == days
											&&

											Integer.valueOf(response[11]) == starttimehour
											&& Integer.valueOf(response[12]) == starttimemin)) {
										holidayEnabled = false;
										// Different values
										return value_to_return;
									}

								} else {
									if (!(Integer.valueOf(response[10]) == days
											&&

											Integer.valueOf(response[11]) == starttimehour
											&& Integer.valueOf(response[12]) == starttimemin
											&& Integer.valueOf(response[13]) == tempone )) {
										holidayEnabled = false;
										// Different values
										return value_to_return;
									}
								}

							}
						}
						// Counts only zones whose reply passed the checks.
						this.publishProgress(100);

						break;
					default:
						builder.setTitle(R.string.command_error_title);
						builder.setMessage(R.string.command_error_msg);
						value_to_return = 0;

						break;
					}

					if (value_to_return != null) {
						break;
					}
				}

				// Reached when every zone agrees; with no zones the loop never runs and the screen
				// shows today at 0:00 and 18 degrees with holiday enabled.
				if (value_to_return == null) {
					// Correct values.
					// Convert the day offset to a real date.

					holidayEnabled = true;

					Date dataact = new Date();
					Time timeact = new Time();
					timeact.setToNow();

					Calendar cal = Calendar.getInstance();
					// Only the date is set here; adding the day count rolls month and year as
					// needed, so 5 days from 29 January gives 3 February.
					cal.set(timeact.year, timeact.month, timeact.monthDay);

					cal.add(Calendar.DAY_OF_MONTH, days);

					dataact.setTime(cal.getTimeInMillis());

					// Date counts years from 1900 and months from 0, matching the picker fields.
					year = dataact.getYear() + 1900;
					month = dataact.getMonth(); // january = 00.
					day = dataact.getDate(); // Day of month
					hour = starttimehour;
					minute = starttimemin;

					if (tempone == 251) {
						// Default When active.
						temperature = 18;

					} else {
						// Undoes the half-degree flag: 148 gives 148 - 128 + 0.5 = 20.5.
						if (tempone >= 128) {
							temperature = Double.valueOf(tempone)
									- Double.valueOf(128.0) + 0.5;
						} else {
							temperature = Double.valueOf(tempone) ;
						}
					}

					// -1 tells the handler to push the loaded fields into the picker and views.
					value_to_return = -1;
				}

				break;
			}
			// Any other command id yields the generic command error.
			default:

				builder.setTitle(R.string.command_error_title);
				builder.setMessage(R.string.command_error_msg);
				value_to_return = 0;

			}

			return value_to_return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After the app has been in the background, the flag is cleared and MainActivity is
		// relaunched as the root of a fresh task, clearing this screen from the stack.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent restartApp = new Intent(getApplicationContext(),
					MainActivity.class);
			ComponentName mainActivity = restartApp.getComponent();
			Intent restartMainActivity = Intent
					.makeRestartActivityTask(mainActivity);
			startActivity(restartMainActivity);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 0 and 1 return the pickers built in initViews; 2 and 3 are warnings from
		// checkProgrammedZones whose button only closes them; any other id yields null.
		switch (id) {
		case 0:
			return timePicker;
		case 1:
			return datePicker;
		case 2:
			return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.holiday_mode)
					.setMessage(R.string.holidays_none_programmed_zones)
					.setPositiveButton(R.string.yes_alertbox, null).create();

		case 3:
			return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(true)
					.setTitle(R.string.holiday_mode)
					.setMessage(R.string.holidays_no_all_programmed_zones)
					.setPositiveButton(R.string.yes_alertbox, null).create();
		}
		return null;
	}

}
