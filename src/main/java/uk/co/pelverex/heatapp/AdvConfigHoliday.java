/*
 * Lets the user set or clear a holiday period for one zone (a date up to 240 days ahead, an hour
 * and minute, and a temperature) and sends it to the zone's modules as a text command. On start it
 * sends a read command for the zone's current holiday status, fills the screen from the reply, and
 * loads the zone list that ProgramSync2 is started with. Each command runs in CommandTask, whose
 * integer result is posted through MessageHandler to dispatchMessage, which refreshes the views,
 * shows the shared error dialog or closes the screen. The date, time and temperature fields are
 * shared by the pickers, the reply parser and sendHoliday.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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

public class AdvConfigHoliday extends Activity implements View.OnClickListener {
	
	private MessageHandler handler;
	/**
	 * Holds the activity only weakly, so a pending message does not keep a closed screen alive; a
	 * message that arrives after the activity is collected is dropped.
	 */
	static class MessageHandler extends Handler {
	    private final WeakReference<AdvConfigHoliday> reference;

	    MessageHandler(AdvConfigHoliday screen) {
	        reference = new WeakReference<AdvConfigHoliday>(screen);
	    }

	    @Override
	    public void handleMessage(Message msg) {
	        AdvConfigHoliday screen = reference.get();
	        if (screen != null) {
	            screen.dispatchMessage(msg);
	        }
	    }
	}
	
		
	private List<Zone> zones;
	private NexhoApplication application = null;
	private AlertDialog.Builder errorDialogBuilder;
	private boolean finishOnOk = false;

	/**
	 * mode 1 is the status read and mode 2 is the holiday send; the mode picks the progress text
	 * and how CommandTask reads the reply.
	 */
	public final class CommandRequest {
		public int mode;
		public String command;
	}

	
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	private TextView dateView;
	private TextView startTempView;
	private TextView startTimeView;
	private Button okButton;

	/**
	 * 18 is also the value shown when the device reports the holiday-off code 251.
	 */
	private double temperature = 18;
	private int minute = 00;
	private int hour = 12;
	/**
	 * Month is zero-based, as in Calendar, Time and DatePicker; initViews fills these fields
	 * before any picker is built.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;
	
	/**
	 * Lower bound for the time picker: onTimeChanged pulls any earlier time up to
	 * hourLimit:minuteLimit.
	 */
	private int minuteLimit = 0;
	private int hourLimit = 0;
	
	private int moduleType;
	private Zone zone;
	
	private int moduleCount;
	
	private boolean holidayEnabled = false;

	/**
	 * Set only by updateZoneState; in sendHoliday it chooses between sending 251 and sending the
	 * temperature.
	 */
	private boolean zoneActive = false;

	/**
	 * Runs only for messages 42 and 43, so zoneActive stays false until one of them arrives.
	 */
	private void updateZoneState()
	{
		loadProgramState();
		
		// The temperature actions show only while the program is not active, since an active
		// program sends the off code instead of a temperature.
		if (zone.getProgramState() == ProgramStatus.ACTIVE)
	    	zoneActive = true;
	    else
	    	zoneActive = false;
		 
		if (!zoneActive)
			tempActionsLayout.setVisibility(View.VISIBLE);
		else
			tempActionsLayout.setVisibility(View.GONE);
	}
	
	private void refreshViews() {
		updateTimeText();
		updateTempText();
		updateDateText();
		// The listener calls refreshViews again, but setChecked with an unchanged value does not
		// notify, so this does not recurse.
		dateToggle.setChecked(holidayEnabled);
		
		if(holidayEnabled) {
			zoneActionsLayout.setVisibility(LinearLayout.VISIBLE);
		} else {
			zoneActionsLayout.setVisibility(LinearLayout.GONE);
		}
	}

	/**
	 * Clears the time of day and formats the date in the default locale's date style.
	 */
	private void updateDateText() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		calendar.set(Calendar.HOUR_OF_DAY,0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String date = DateFormat.getDateInstance().format(calendar.getTimeInMillis());
		dateView.setText(date);
	}
	
	private void updateTempText() {
		String temp;
		// The temperature screen is given 0.0 as its off value, so choosing off shows "OFF" here.
		if (temperature <=0) {
			temp = "OFF";
		} else {
			temp = String.valueOf(temperature) + " \u00baC";
		}
		startTempView.setText(temp);
	}
	
	private void updateTimeText() {
		// Only the minute is padded: hour 9 and minute 5 show as "9:05".
		startTimeView.setText(String.valueOf(hour) + ":" + twoDigits(minute));
	}
	
	
	private LinearLayout zoneActionsLayout;
	private LinearLayout tempActionsLayout;
	
	private ToggleButton dateToggle;
	/**
	 * Binds the views, sets default values, builds both pickers and then starts the status read.
	 */
	private void initViews() {
		
		dateView = (TextView) findViewById(R.id.tv_conf_holiday_date);
				
		startTimeView = (TextView) findViewById(R.id.tv_conf_holiday_start_time);
		
		startTempView = (TextView) findViewById(R.id.tv_conf_holiday_start_temp);
		
		okButton = (Button) findViewById(R.id.b_conf_holiday_ok);
		
		dateToggle = (ToggleButton) findViewById(R.id.tb_conf_holiday_date_state);

		zoneActionsLayout = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions);
		tempActionsLayout = (LinearLayout) findViewById(R.id.ll_aconf_holiday_actions_temp);
		
		dateToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holidayEnabled = isChecked;
				refreshViews();
			}
		});
		
		dateView.setOnClickListener(this);
		startTempView.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		Time now = new Time();
		now.setToNow();
		// Defaults are five minutes from now, so at 23:58 the date moves to tomorrow and the time
		// to 00:03.
		now.set(now.toMillis(true) + 5 * 60 * 1000);
		year = now.year;
		month = now.month;
		day = now.monthDay;
		
		hour = now.hour;
		minute = now.minute;
		

		refreshViews();
		
		// Reset to the real current moment so the picker's minimum is not five minutes ahead.
		now.setToNow();
		// date picker
		datePickerDialog = new DatePickerDialog(this, 
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view,
							int year, int monthOfYear, int dayOfMonth) {
						
						AdvConfigHoliday.this.year = year;
						AdvConfigHoliday.this.month = monthOfYear;
						AdvConfigHoliday.this.day = dayOfMonth;
						updateDateText();
			
					}
		}, year, month, day); 
		
		
		datePickerDialog.getDatePicker().setMinDate(now.toMillis(true));
		// 240 days matches the limit above which a status reply is treated as no holiday.
		datePickerDialog.getDatePicker().setMaxDate(now.toMillis(true) + 240L * 24L * 60L * 60L * 1000L);
		
		
		
		timePickerDialog = new TimePickerDialog(this, 
				new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
						hour = hourOfDay;
						minute = minuteOfHour;
						updateTimeText();
							
					}
		}, hour, minute, true) {
			
			// The fields follow the wheel as it moves, before onTimeSet updates the text; an
			// earlier hour snaps to the limit, and in the limit hour a smaller minute snaps to
			// minuteLimit.
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,
					int minute) {
	
				if (hourOfDay < hourLimit) {
					AdvConfigHoliday.this.minute = minuteLimit;
					AdvConfigHoliday.this.hour = hourLimit;
					this.updateTime(hourLimit, minuteLimit);
					
				} else if (hourOfDay == hourLimit) {
					if(minute < minuteLimit) {
						AdvConfigHoliday.this.hour = hourOfDay;
						AdvConfigHoliday.this.minute = minuteLimit;
						this.updateTime(hourOfDay,minuteLimit);
						
					} else {
						AdvConfigHoliday.this.hour = hourOfDay;
						AdvConfigHoliday.this.minute = minute;
					}
				} else {
					AdvConfigHoliday.this.hour = hourOfDay;
					AdvConfigHoliday.this.minute = minute;
				}
			}
		};
		// Status read: the reply goes to the mode 1 branch of doInBackground, which may overwrite
		// the defaults set above.
		CommandRequest cr = new CommandRequest();
		//Read zone holiday status cmd
		cr.command = "R#" + zone.getIdentifier() + "#1" + "#0" + "#0*?RH/";
		cr.mode = 1;
		
		new CommandTask().execute(cr);
		
		// Must run before onCreate passes zones to ProgramSync2.start.
		loadZones();
	}
	
	
	
	//====================================================
	// ACTIVITY LIFECYCLE METHODS
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 comes from the temperature screen; -100 means the result had no
		// temperature extra.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				double temp = data.getDoubleExtra("temperature", -100);
				if (temp == -100) {
					return;
				}
				this.temperature = temp;
				updateTempText();
				break;
			}
		}   
		super.onActivityResult(requestCode, resultCode, data);
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(  Window.FEATURE_CUSTOM_TITLE  );
        setContentView(R.layout.adv_config_holiday);
        application = (NexhoApplication) getApplication();
        
        handler = new MessageHandler(this);
       
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		 
		 
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		    textTitle.setText(R.string.advanced_settings);
		
		final Intent intent = getIntent();
		// -1 marks a missing extra, and the screen closes at once.
		moduleType = intent.getIntExtra("ModuleType", -1);
 
		if (moduleType == -1) {
			finish();
			return;
		}
		
		zone = (Zone) intent.getSerializableExtra("Zone");
		
		// Used as the module count in every send command; zero or fewer leaves nothing to
		// configure.
		moduleCount = application.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());
		 
		if (moduleCount <= 0) {
			finish();
			return;
		}
			
		// The error builder must exist before initViews starts a CommandTask, which writes its
		// title and message.
		createErrorDialog();
		initViews();
		ProgramSync2.start(this, handler, zones);
    }
    
    
    private void createErrorDialog() {
    	// A single builder is reused: each error path sets its title and message before the
    	// handler shows it.
    	errorDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		errorDialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Only results 1 and 2 set finishOnOk, so OK closes the screen when the zone or
				// connection failed.
				if (finishOnOk) {
					AdvConfigHoliday.this.finish();
				}
				
			}
		});
    }
    
    @Override
    public void onClick(View view) {
		int id = view.getId();

		switch (id) {
		case R.id.tv_conf_holiday_date:
			
			// Syncs the picker with the fields, which the status reply may have changed since the
			// dialog was built.
			datePickerDialog.updateDate(year, month, day);
				
			showDialog(1);
			
			break;
			
		case R.id.tv_conf_holiday_start_temp:
			
			// Requests 0.5 degree steps from 0 to 35, with 0 meaning off; the value returns
			// through onActivityResult with request code 1.
			Intent temperatureIntent = new Intent(this,
					AdvConfigGetTemp.class);

			temperatureIntent.putExtra("temperature", temperature);
			temperatureIntent.putExtra("decimals", 1);
			temperatureIntent.putExtra("increments", 0.5);
			temperatureIntent.putExtra("max", 35.0);
			temperatureIntent.putExtra("min", 0.0);
			temperatureIntent.putExtra("off", 0.0);
			temperatureIntent.putExtra("subtitle", getString(R.string.temp));
			temperatureIntent.putExtra("description", getString(R.string.confirm_data));
			
			
			startActivityForResult(temperatureIntent, 1);
			break;
			
		case R.id.tv_conf_holiday_start_time:
			showDialog(0);
			break;
			
		case R.id.b_conf_holiday_ok:
			
			sendHoliday();
			
			break;
		}
	}
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
		
    	
		// Id 1 is the date picker and id 0 the time picker, matching the showDialog calls in
		// onClick.
		Dialog dialog = null;
		
		switch (id) {
		case 1:
			dialog = datePickerDialog;
			break;
		case 0:
			dialog = timePickerDialog;
			break;
		}
		return dialog;
	}
    
    
    /**
     * Builds a mode 2 command holding days left, hour, minute and a temperature code; a successful
     * reply ends with result 22, which closes the screen.
     */
    private void sendHoliday() {
    	
    	CommandRequest commandRequest = new CommandRequest();
		commandRequest.mode = 2;
		
		// With holiday off, days, hour and minute are all sent as 0.
		if (!dateToggle.isChecked()) {
			commandRequest.command = "D#" + zone.getIdentifier() + "#" + moduleCount 
					+ "#0" + "#0*RH#0#0#0#251/"; //251 holiday off temp code
		} else {
			Time now = new Time();
			now.setToNow();
			// Moves now to midnight today.
			now.set(now.monthDay, now.month, now.year);
			Calendar calendar = Calendar.getInstance();
			// The calendar keeps the current time of day, so a date three days ahead gives 3 days
			// plus some hours, which the division truncates to 3; today gives 0.
			calendar.set(year, month, day);
			long daysLeft = (calendar.getTimeInMillis() - now.toMillis(true)) / (1000L * 60L * 60L * 24L);
			
			if (zoneActive) {

				commandRequest.command = "D#" + zone.getIdentifier() + "#" + moduleCount
						+ "#0" + "#0*RH#" + String.valueOf(daysLeft) +  "#" + String.valueOf(hour) + "#" + String.valueOf(minute)  + "#251/"; //251 holiday off temp code
			
			} else {
				// The cast drops the fraction, which is 0 or 0.5 with the picker's half-degree
				// steps.
				int temp = (int) temperature;
				
				// a half degree is sent as the whole part plus 128
				if (temperature - (double) temp > 0) {
					temp = temp + 0x80;
				}
				commandRequest.command = "D#" + zone.getIdentifier() + "#" + moduleCount + "#0" + "#0*RH#" + String.valueOf(daysLeft) + "#" + String.valueOf(hour) + "#" + String.valueOf(minute) + "#"
						+ String.valueOf(temp) + "/";
				
			}
		}
		(new CommandTask()).execute(commandRequest);
    }
    
    
    /**
     * Sends one command off the UI thread with a progress dialog, and hands an integer result code
     * to the handler.
     */
    private class CommandTask extends AsyncTask<CommandRequest, String, Integer> {
		
		private ProgressDialog progressDialog = new ProgressDialog(AdvConfigHoliday.this, R.style.MyDialogTheme);
		
		private String lastResponse = "";
		
		@Override
		protected void onPreExecute() {
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			
			progressDialog.show();
			
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(CommandRequest... params) {

			String text = "";
			
			// Any mode other than 1 or 2 publishes an empty progress text.
			switch (params[0].mode) {
			case 1:
				text = getString(R.string.checking);
				break;
			case 2:
				text = getString(R.string.sending_consignment);
				break;
			}
			publishProgress(text);
			
			lastResponse = application.getComms().sendCommand(params[0].command, 5, 5000);
			
			// A null reply is treated as no connection and gives result 2.
			if (lastResponse == null) {
				errorDialogBuilder.setTitle(R.string.impossible_conn);
				errorDialogBuilder.setMessage(R.string.check_conn);
				return 2;
			}
			
			String[] responseParts = lastResponse.split(",");
			
			switch (ResponseParser.parseResponse(lastResponse)) {
			// In mode 1 an OK reply falls through to the OK_PARAM branch.
			case OK:
				if (params[0].mode == 2) {
					return 22;
				}
				
			case OK_PARAM:
				
				
				if (params[0].mode == 1) {
				
					
					// Fields 10 to 13 of the comma-split reply hold days left, hour, minute and
					// temperature code.
					int daysLeft = Integer.valueOf(responseParts[10]);
					
					// More than 240 days left is read as no holiday set.
					if (daysLeft <= 240) {
					
						holidayEnabled = true;
						
						Time now = new Time();
						now.setToNow();
						Calendar calendar = Calendar.getInstance();
						// Today plus daysLeft: on the 10th, 3 days left gives the 13th.
						calendar.set(now.year, now.month, now.monthDay);
						calendar.add(Calendar.DAY_OF_MONTH, daysLeft);
						Date date = new Date(calendar.getTimeInMillis());
						year = date.getYear() + 1900;
						month = date.getMonth();
						day = date.getDate();
						hour = Integer.valueOf(responseParts[11]);
						minute = Integer.valueOf(responseParts[12]);
						int iTemp = Integer.valueOf(responseParts[13]);
						
						// 251 is the holiday-off code and is shown as the 18 degree default. From
						// 128 the half-degree flag is removed, so 146 becomes 18.5.
						if (iTemp == 251) {
							temperature = 18;
						} else if (iTemp >= 128) {
							temperature = Double.valueOf(iTemp) - 128.0 + 0.5;
						} else {
							temperature = Double.valueOf(iTemp);
						}
					
					} else {
						holidayEnabled = false;
					}
					
					// -1 makes dispatchMessage sync the date picker and refresh the views.
					return -1;
				
				} else {
					// A parameter reply to a send command is treated as a command error.
					errorDialogBuilder.setTitle(R.string.command_error_title);
					errorDialogBuilder.setMessage(R.string.command_error_msg);
					return 0;
				}
				
			case ER:
				// Reports the number of reply parts minus one against moduleCount; no title is set
				// here, so any earlier title stays.
				errorDialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), responseParts.length - 1, moduleCount, zone.getName()));
				return 1;
			default:
				errorDialogBuilder.setTitle(R.string.command_error_title);
				errorDialogBuilder.setMessage(R.string.command_error_msg);
				return 0;
			}
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
        	progressDialog.setMessage(values[0]);
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			try {
				// Dismissing after the window has gone throws IllegalArgumentException, which is
				// only logged.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e("AdvConfigHoliday", "QueryAsyncTask", e);
			}
			if (result != null) {
				handler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}
	}
    
    
    
    // UTIL METHODS
    // ===============================================
    
	private static String twoDigits(int n) {
		return (n < 10) ? "0" + String.valueOf(n) : String.valueOf(n);
	}
    
	
   	/**
   	 * Reads status and zone columns of the Program rows for this module type, and applies the
   	 * status code of any row whose zone matches this screen's zone.
   	 */
   	private void loadProgramState() {
   		SQLiteDatabase sqliteDatabase = application.getDatabase();
		
		Cursor cursor = sqliteDatabase.query("Program", new String[] { "status", "associatedZone" }, "programType = " + moduleType, null, null, null, "1 ASC");
    
    	List<Integer> zoneIds = CursorUtils.readIntColumn(cursor, 1, true);
    	List<Integer>  statusCodes = CursorUtils.readIntColumn(cursor, 0, false);
    	    
    	if (zoneIds != null) {
    	
	    	for (int i = 0; i < zoneIds.size(); i++) {
	    		
	    		if (zone.getIdentifier() == zoneIds.get(i).intValue()) {
	    			zone.setProgramStateFromCode(statusCodes.get(i));
	    		}
	    	}
    	}
    } 
    

    @Override
    protected void onResume() {
    	super.onResume();
    	// After the app was in the background, restarts the task at MainActivity and clears the
    	// flag.
    	if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            // Go back to MainActivity
            startActivity(Intent.makeRestartActivityTask(
                new Intent(this.getApplicationContext(), MainActivity.class).getComponent()));
        }
    }
    
    
    /**
     * Builds the zone list from module rows of this type, naming each zone from its zone table.
     */
    private void loadZones() {
		
		String table = "ModuleLoad";
		String filedWithIds = "associatedZone";
		
		Cursor cursor = null;
		String[] zoneColumns = {"name"};
		SQLiteDatabase sqliteDb = application.getDatabase();
		zones = new ArrayList<Zone>();
		
		try {
			// Type 200 first reads ModuleLoad and ZoneLoad.
			if(moduleType == 200) {
				cursor = sqliteDb.query(table, new String[] { "id", filedWithIds},
						"moduleType = " + moduleType,
						null, null, null, "1 ASC");
						List<Integer> modulesIds = CursorUtils.readIntColumn(cursor, 1, true);
				
						if (modulesIds != null) {
							zones = new ArrayList<Zone>();
							table = "ZoneLoad";
							for (int zoneId : modulesIds) {
								cursor.close();
								cursor = sqliteDb.query(table, zoneColumns, "identifier = " + zoneId,
										null, null, null, null); 
								cursor.moveToFirst();
								zones.add(new Zone(zoneId, cursor.getString(0)));
							}
						}
				cursor.close();
			}
			
			// This query runs for every type; when it returns a list, that list replaces any zones
			// built above.
			cursor = sqliteDb.query("Module", new String[] { "id", filedWithIds},
				"moduleType = " + moduleType,
				null, null, null, "1 ASC");
		
				List<Integer> modulesIds = CursorUtils.readIntColumn(cursor, 1, true);
		
				if (modulesIds != null) {
					zones = new ArrayList<Zone>();
					table = "Zone";
					for (int zoneId : modulesIds) {
						cursor.close();
						cursor = sqliteDb.query(table, zoneColumns, "identifier = " + zoneId,
								null, null, null, null); 
						// A zone id with no row throws here; the catch keeps the zones added so
						// far.
						cursor.moveToFirst();
						zones.add(new Zone(zoneId, cursor.getString(0)));
					}
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally { 
			// Each cursor is closed before the next is assigned, so only the last is left here.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}
    
    
	// -1: status read, 0: command error, 1: zone not reachable,
	// 2: no connection, 22: holiday sent, 42/43: program state changed
	private void dispatchMessage(Message msg) {
		try {
	    	switch(msg.what) {
	    	case -1:
	    		datePickerDialog.updateDate(year, month, day);
	    		refreshViews();
	    		
	    		break;
	    	case 0:
	    		// Shows the title and message that CommandTask wrote to the builder before
	    		// returning.
	    		errorDialogBuilder.show();
	    		break;
	    	case 1:
	    		finishOnOk = true;
	    		errorDialogBuilder.show();
	    		
	    		break;
	    	case 2:
	    		finishOnOk = true;
				errorDialogBuilder.show();
				break;
				
	    	case 22:
	    		finish();
	    		break;
	    		
	    	case 42:
	    	case 43:
	    		updateZoneState();
	    		break;
	    	}
		} catch (WindowManager.BadTokenException e) {
			Log.e("AdvConfigHoliday", "BadTokenException: " + e.getMessage());
		}
	}
}
