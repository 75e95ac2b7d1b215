/*
 * Shows a list of heating zones, reads the room temperature and setpoint of one zone, lets the
 * user step a setpoint up or down, and sends that setpoint to every zone. Work on the network runs
 * in two AsyncTasks. QueryCommTask reads values into fields and returns a code. ModifyTempTask
 * stores favourites and sends the new value. Both tasks write their error text into the shared
 * dialogBuilder, and the code then reaches ActivityHandler, which calls handleUiMessage on the UI
 * thread to update the views or show that dialog. setupBoostDialog must run before any task
 * starts, because the tasks rely on dialogBuilder already existing.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms2.UiUtils;
import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class TemperatureMenu_aeroflow extends ListActivity {
	private ZoneAdapter adapter;
	private List<Zone> zones;
	/**
	 * Set to 199 in onCreate and passed unchanged to every ResponseParser, module count, favourite
	 * and formatting call.
	 */
	private int tempCode;
	private ResponseParser command;
	/**
	 * Module count of zone 0 only, computed once in onCreate and used only in the query error
	 * message; list clicks do not update it.
	 */
	private int moduleCount;
	// handler
	private ActivityHandler handler;
	/**
	 * Shared message dialog that has only an OK button; background code sets its title and message
	 * before a handler code or onPostExecute shows it.
	 */
	private AlertDialog.Builder dialogBuilder;
	// data of module
	private double setpoint;
	/**
	 * Encoded setpoint: the whole degrees, plus 128 when there is a fractional part, so 21.5
	 * becomes 149.
	 */
	private int targetTemp;
	private double roomTemp;
	// 36 and 136 are the Fahrenheit unit codes, anything else is Celsius
	private int heatingUnits;
	private Button modifyButton;
	private Button plusButton;
	private Button lessButton;
	private Button boostButton;
	private Button addBoostTimeButton;
	private Button lessBoostTimeButton;
	/**
	 * Counts steps of five, kept within 1..19 by the dialog buttons, so the text ranges from 5 to
	 * 95.
	 */
	private int boostTime;
	private TextView boostTimeText;
	private String tag = "TemperatureMenu_aeroflow";
	private NexhoApplication app = null;
	private TextView setpointText;
	private TextView roomTempText;
	private AlertDialog alertDialog = null;

	/**
	 * Shows the step count times five, so the default of 6 displays "30".
	 */
	private void updateBoostText() {
		boostTimeText.setText(String.valueOf(boostTime * 5));
	}

	/**
	 * Builds two dialogs: dialogBuilder for generic messages and the boost dialog, whose accept
	 * button sends command type 4 with the current boostTime.
	 */
	private void setupBoostDialog() {
		
		dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.alert_dialog_boost, null);
		builder.setView(layout);

		builder.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new ModifyTempTask().execute(new Integer[] { 4, boostTime });
			}
		});
		boostTimeText = (TextView) layout.findViewById(R.id.tv_boost_time);

		addBoostTimeButton = (Button) layout.findViewById(R.id.b_add_boost_time);
		lessBoostTimeButton = (Button) layout.findViewById(R.id.b_less_boost_time);
		addBoostTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boostTime++;
				// On reaching the limit the value is clamped and the text is left alone, because
				// it already shows the limit: at 19 a press gives 20, which resets to 19, and the
				// text stays "95".
				if (boostTime > 19) {
					boostTime = 19;
				} else {
					updateBoostText();
				}
			}
		});
		lessBoostTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boostTime--;
				// Same clamp at the low end: 1 minus one gives 0, which resets to 1, and the text
				// stays "5".
				if (boostTime < 1) {
					boostTime = 1;
				} else {
					updateBoostText();
				}
			}
		});
		alertDialog = builder.create();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A custom title must be requested before setContentView, and setFeatureInt below can only
		// fill it afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.temp_menu_aeroflow);
		app = (NexhoApplication) getApplication();
		handler = new ActivityHandler(this);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.temp);
		tempCode = 199;

		// setting up error/connection/confirmation dialogs
		setupBoostDialog();

		Intent myIntent = getIntent();
		// The extra must hold a non-empty list, because zones.get(0) is read without a check
		// further down.
		zones = (List<Zone>) myIntent.getSerializableExtra("zones");
		// Gives -1 when the preference is unset, which falls into the Celsius branches everywhere.
		heatingUnits = IdPreferences.getPrefs(this).getInt("heating_units", -1);
		// view configuration
		plusButton = (Button) findViewById(R.id.plus_button_temp);
		lessButton = (Button) findViewById(R.id.less_button_temp);
		boostButton = (Button) findViewById(R.id.boost_button_temp);
		// The boost button is gone, so it and its dialog can't be reached.
		boostButton.setVisibility(View.GONE);
		setpointText = (TextView) findViewById(R.id.tv_module_temp);
		roomTempText = (TextView) findViewById(R.id.tv_room_temp);
		modifyButton = (Button) findViewById(R.id.modify_temp);
		setpointText.setBackgroundResource(R.drawable.rounded_corners);

		// set up default boosttime
		boostTime = 6;
		updateBoostText();
		// button action listeners
		setupButtons();
		// set up list adapter
		adapter = new ZoneAdapter(this, zones);
		setListAdapter(adapter);
		// start checking temp
		command = new ResponseParser(1, zones.get(0), tempCode);
		// query for zone 0
		command.setValue(1);
		// Zone 0 is the one queried first, so its module count feeds the error text of the first
		// query.
		moduleCount = zones.get(0).countModules(app.getDatabase(), tempCode);

		new QueryCommTask().execute(command);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// Reuses the single command object: the value is 1 while the command is built, then
		// becomes the zone's module count, before the zone is queried again.
		Zone zone = (Zone) l.getItemAtPosition(pos);
		// CHANGE ZONE
		command.setDevice(zone);
		command.setValue(1);
		command.buildCommand();
		command.setValue(app.getDatabaseHelper().countModules(tempCode, zone.getIdentifier()));
		new QueryCommTask().execute(command);
	}

	/**
	 * Turns task result codes into UI work: 0 and 2 show dialogBuilder as the tasks set it up, 1
	 * marks the values unknown and shows it, 3 shows the values read, and 4 shows the encoded
	 * target as formatted text.
	 */
	private void handleUiMessage(Message msg) {
		try {
			switch (msg.what) {
				// OK case
				case 0:
					dialogBuilder.show();
				break;
				case 1:
					if (heatingUnits != 36 && heatingUnits != 136) {
						roomTempText.setText("? \u00BAC");
						// The setpoint is only replaced when it reads exactly "?", the text the
						// minus button writes when parsing fails; a real setpoint stays on screen.
						if (setpointText.getText().toString().equals("?"))
						setpointText.setText("? \u00BAC");
					} else {
						roomTempText.setText("? \u00BAF");
						if (setpointText.getText().toString().equals("?"))
						setpointText.setText("? \u00BAF");
					}
					dialogBuilder.show();
				break;
				case 2:
					dialogBuilder.show();
				break;
				case 3:
					String sign = "C";
					if (heatingUnits == 36 || heatingUnits == 136) {
						sign = "F";
					}
					// -1 is the parse failure marker set in QueryCommTask.
					if (this.roomTemp == -1) {
						roomTempText.setText("? \u00BA" + sign);
					} else {
						roomTempText.setText(String.valueOf(roomTemp) + " \u00BA" + sign);
					}
					if (setpoint == -1) {
						setpointText.setText("? \u00BA" + sign);
					} else {
						setpointText.setText(String.valueOf(setpoint) + " \u00BA" + sign);
					}
				break;
				case 4:
					String text = "";
					if (app.settings.isAeroflow()) {
						// The helper used depends on the app settings; both decode the targetTemp
						// encoding set in sendTemperature.
						text = ResponseParser.formatValueDecimal(targetTemp, tempCode, heatingUnits);
					} else {
						text = ResponseParser.formatValue(targetTemp, tempCode, heatingUnits);
					}
					setpointText.setText(text);
				break;
			}

		} catch (WindowManager.BadTokenException e) {
			Log.e(tag, "BadTokenException: " + e.getMessage());
		}
	}

	/**
	 * Sends the setpoint shown in the text field to all zones.
	 */
	private void sendTemperature() {
		// Stays 0 when the text is "OFF", so "OFF" sends 0.
		int targetTemp = 0;
		String text = setpointText.getText().toString();
		if (!text.equalsIgnoreCase("OFF")) {
			try {
				// Reads the number before the first space, so "21.5 ºC" gives 21.5; text with no
				// space, such as "?", makes substring throw and the method returns without
				// sending.
				double temp = Double.parseDouble(text.substring(0, text.indexOf(' ')));

				targetTemp = (int) temp;
				// account for points on the fraction part, if exists
				if ((temp - targetTemp) > 0)
				targetTemp += 128;

				// Values outside 0.5..30 ºC or 32..86 ºF return quietly, and nothing is sent.
				if (heatingUnits != 36 && heatingUnits != 136) {
					if (temp < 0.5 || temp > 30)
					return;
				} else {
					if (temp < 32 || temp > 86)
					return;
				}
			} catch (Exception e) {
				return;
			}
		}
		// Stored in the field before message 4 is posted, because the handler formats the field
		// and not this local.
		this.targetTemp = targetTemp;

		handler.sendEmptyMessage(4);
		new ModifyTempTask().execute(new Integer[] { 0, targetTemp });
	}

	private void setupButtons() {
		boostButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UiUtils.disableClick(boostButton);
				boostTime = 6;
				updateBoostText();
				alertDialog.show();

			}

		});

		plusButton.setOnClickListener(new UiUtils.RepeatClickListener(plusButton) {
			@Override
			public void onRepeat(View view) {
				// add half degree (Celsius) or one degree (Fahrenheit) to current text temp
				String text = setpointText.getText().toString();
				// Celsius steps by 0.5 up to 30: "OFF" becomes 0.5, "20.0 ºC" becomes "20.5 ºC", a
				// value of 30 or more stays unchanged, and unreadable text becomes 0.5.
				if (heatingUnits != 36 && heatingUnits != 136) {
					if (text.equalsIgnoreCase("OFF")) {
						setpointText.setText(0.5 + " \u00BAC");
						return;
					}
					double current = 0.5;
					try {
						double value = Double.parseDouble(text.substring(0, text.indexOf(' ')));
						if (value >= 30)
						return;
						current = value + 0.5;

					} catch (Exception e) {
					}
					// Keeps 0.5 as the lowest value shown, for the case where the sum comes to
					// exactly zero.
					current = (current == 0.0) ? 0.5 : current;
					setpointText.setText(current + " \u00BAC");
				} else {
					// Fahrenheit steps by 1 up to 86: "OFF" becomes 33.0, and unreadable text also
					// becomes 33.0.
					if (text.equalsIgnoreCase("OFF")) {
						setpointText.setText(33.0 + " \u00BAF");
						return;
					}
					double currentF = 33.0;
					try {
						double value = Double.parseDouble(text.substring(0, text.indexOf(' ')));
						if (value >= 86)
						return;
						currentF = value + 1;

					} catch (Exception e) {
					}
					setpointText.setText(currentF + " \u00BAF");
				}

			}

		});
		lessButton.setOnClickListener(new UiUtils.RepeatClickListener(lessButton) {
			@Override
			public void onRepeat(View view) {
				String text = setpointText.getText().toString();
				double current = 0.5;
				// Celsius stops at 0.5: "0.5 ºC" stays as it is, and "1.0 ºC" becomes "0.5 ºC".
				if (heatingUnits != 36 && heatingUnits != 136) {
					if (text.equalsIgnoreCase("OFF")) {
						setpointText.setText(current + " \u00BAC");
						return;
					}
					try {
						double value =
								Double.parseDouble(text.substring(0, text.indexOf(' ')));
						if (value > 0.5)
						current = value - 0.5;
						else
						current = value;
					} catch (Exception e) {
						// Writes the "?" that handler case 1 later replaces with a "? º" unit
						// text.
						setpointText.setText("?");
						return;
					}
					current = (current == 0.0) ? 0.5 : current;
					setpointText.setText(current + " \u00BAC");
				} else {
					// Fahrenheit goes below 33 only by turning "OFF": "34.0 ºF" becomes "33.0 ºF",
					// and the next press shows "OFF"; unreadable text also becomes "OFF".
					if (text.equalsIgnoreCase("OFF"))
					return;

					try {
						current = Double.parseDouble(text.substring(0, text.indexOf(' ')));
						if (current <= 33) {
							setpointText.setText("OFF");
							return;

						}

						current--;
						setpointText.setText(current + " \u00BAF");
					} catch (Exception e) {
						setpointText.setText("OFF");
					}
				}

			}

		});
		modifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTemperature();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the tracker reports a return from the background, the flag is cleared and the task
		// is restarted with MainActivity at its root, which clears this screen.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent mainScreenIntent =
					new Intent(getApplicationContext(), MainActivity.class);
			Intent tempIntent = Intent.makeRestartActivityTask(mainScreenIntent
					.getComponent());
			startActivity(tempIntent);
		}
	}

	/**
	 * Queries the room temperature and the setpoint of the selected zone.
	 */
	private class QueryCommTask extends AsyncTask<ResponseParser, Void, Integer> {
		/**
		 * Created with each task and shown in onPreExecute; onPostExecute dismisses it.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(TemperatureMenu_aeroflow.this, R.style.MyDialogTheme);

		@Override
		protected Integer doInBackground(ResponseParser... params) {
			// query again while the values are out of range, at most twice
			int retries = 2;
			while (retries > 0) {
				ResponseParser command = params[0];
				String response =
						app.getComms().sendCommand(command.getCommand(),
								5,
								5000);
				// No reply gives code 2, and the handler shows the connection message set here.
				if (response == null) {
					// Couldn't get connection
					dialogBuilder.setTitle(R.string.impossible_conn);
					dialogBuilder.setMessage(R.string.check_conn);
					return 2;
				}
				String[] tokens = response.split(",");
				// In an OK_PARAM reply, tokens[1] holds whole degrees, tokens[2] tenths and
				// tokens[3] the encoded setpoint, so "...,21,4,149" gives a room value of 21.4 and
				// a setpoint of 21.5 in Celsius.
				switch (ResponseParser.parseResponse(response)) {
					case ER:
						// The count put into the message is the number of fields after the first
						// one.
						dialogBuilder.setMessage(String.format(getResources()
								.getString(R.string.impossible_to_comm_with),
								tokens.length - 1,
								moduleCount,
								command.getDevice().getName()));
						return 1;
					case OK_PARAM:
						try {
							roomTemp = Integer.valueOf(tokens[1]);
							double tenths = Integer.valueOf(tokens[2]);
							roomTemp += (tenths / 10.0);

						} catch (NumberFormatException ex) {
							roomTemp = -1;
						}
						try {
							setpoint = Integer.valueOf(tokens[3]);

							if (heatingUnits != 36 && heatingUnits != 136) {
								// bit 7 marks an extra half degree
								if (setpoint >= 128) {
									setpoint -= 128;
									setpoint += 0.5;
								}
							} else {
								// Fahrenheit setpoints below 32 are raised to 32.
								if (setpoint < 32)
								setpoint = 32;
							}

						} catch (NumberFormatException ex) {
							setpoint = -1;
						}
						// The -1 markers also pass these upper limits, so unparsed values still
						// return 3 and appear as "?"; only values that are too high lead to a
						// retry.
						if (heatingUnits != 36 && heatingUnits != 136) {
							if (roomTemp <= 60 && setpoint <= 35)
							// values in range: show them
							{
								return 3;
							}
						} else {
							if (roomTemp <= 140 && setpoint <= 86)
							// values in range: show them
							{
								return 3;
							}
						}
					break;
					default:
						dialogBuilder.setTitle(R.string.command_error_title);
						dialogBuilder.setMessage(R.string.command_error_msg);
						return 0;
				}
				retries--;
			}
			// error in communication
			dialogBuilder.setTitle(R.string.command_error_title);
			dialogBuilder.setMessage(R.string.command_error_msg);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (progressDialog.isShowing()) progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(tag, "QueryCommAsyncTask", e);
			}
			// Codes 0 to 3 reach handleUiMessage on the UI thread.
			if (result != null) handler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.checking));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

	}

	private class ModifyTempTask extends
			AsyncTask<Integer, Integer, Integer> {
		private ProgressDialog progressDialog = null;
		private int commandType;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The command type is also kept in a field and published to onProgressUpdate, which
			// opens the progress dialog on the UI thread.
			commandType = params[0];
			switch (commandType) {
				case 0:
					publishProgress(new Integer[] { commandType });
					int targetTemp = params[1];
					// Stays 1 until the first zone that has modules, so the favourites are shifted
					// only once per send.
					int index = 1;
					for (Zone zone : zones) {
						int modulesCount = app.getDatabaseHelper().countModules(tempCode, zone.getIdentifier());
						// A zone with no modules ends the loop with 21, after any earlier zones
						// have already been sent.
						if (modulesCount > 0) {
							// shift the stored favorites once, before the first zone is saved
							if (index == 1) {
								FavoriteEntry.shiftFavoriteNumbers(app.getDatabase(), tempCode);
							}
							// The boolean passed is true only when the list has more than one
							// zone.
							if (zones.size() < 2) {
								FavoriteEntry.saveFavorite(app.getDatabase(), tempCode, targetTemp, false, zone
										.getIdentifier());
							} else {
								FavoriteEntry.saveFavorite(app.getDatabase(), tempCode, targetTemp, true, zone
										.getIdentifier());
							}
							index = 0;
							// Replaces the activity's command field, so a later list click reuses
							// the object from the last send.
							command = new ResponseParser(modulesCount, zone, tempCode, targetTemp);
							String response =
									app.getComms().sendCommand(command.getCommand(),
											5,
											5000);
							if (response == null) return 2;
							// check response
							String[] tokens = response.split(",");
							switch (ResponseParser.parseResponse(response)) {
								case OK:
								break;
								// An error reply posts code 0 so the handler shows the message,
								// and the loop goes on to the next zone.
								case ER:
									dialogBuilder.setMessage(String.format(getResources()
											.getString(R.string.impossible_to_comm_with),
											tokens.length - 1,
											command.getValue(),
											command.getDevice().getName()));
									handler.sendEmptyMessage(0);
								break;
								default:
									dialogBuilder.setTitle(R.string.command_error_title);
									dialogBuilder.setMessage(R.string.command_error_msg);
									return 0;
							}

						} else
						return 21;
					}
					// 21 and 22 are not handled in onPostExecute, so a complete send closes the
					// progress dialog and shows nothing.
					return 22;
				case 4:
					publishProgress(new Integer[] { commandType });
					int hours = params[1];
					for (Zone zone : zones) {
						int modulesCount = app.getDatabaseHelper().countModules(tempCode, zone.getIdentifier());
						if (modulesCount > 0) {
							// send boost for each room
							String cmd = "D#" + zone.getIdentifier() + "#" + modulesCount + "#0#0*SEP#1#22#" + hours + "/";
							String response =
									app.getComms().sendCommand(cmd,
											5,
											5000);
							if (response == null) return 2;
						} else
						return 21;
					}
					return 22;
			}

			// we should not reach this
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// The dialog exists only after onProgressUpdate has run, hence the null check.
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e(tag, "asyncTask", e);
			}
			if (result != null) {
				switch (result) {
					// Code 2 first sets the connection text and then falls through to show it;
					// code 0 shows the text set in the background.
					case 2:
						dialogBuilder.setTitle(R.string.impossible_conn);
						dialogBuilder.setMessage(R.string.check_conn);
						// fall through
					case 0:
						dialogBuilder.show();
					break;
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
				case 0:
				case 4:
					progressDialog = new ProgressDialog(TemperatureMenu_aeroflow.this, R.style.MyDialogTheme);
					progressDialog.setMessage(getString(R.string.sending_consignment));
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(true);
					progressDialog.show();
				break;
			}
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
	}

	private class ZoneViewHolder {
		TextView nameText;
		Zone zone;
	}

	private class ZoneAdapter extends BaseAdapter {
		List<Zone> zones;
		private LayoutInflater mInflater;

		public ZoneAdapter(Context context, List<Zone> entries) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			zones = entries;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			return zones.size();
		}

		@Override
		public Object getItem(int pos) {

			return zones.get(pos);
		}

		@Override
		public long getItemId(int pos) {

			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ZoneViewHolder viewHolder = null;
			// Views with no holder tag are inflated again; otherwise the holder is reused and only
			// its fields are rebound.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.zonesrow_inner_menu, null);
				viewHolder = new ZoneViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.zone_name);
				convertView.setTag(viewHolder);
			} else
			viewHolder = (ZoneViewHolder) convertView.getTag();

			Zone zone = (Zone) getItem(pos);
			viewHolder.zone = zone;
			viewHolder.nameText.setText(zone.getName());
			convertView.setTag(viewHolder);
			return convertView;
		}

	}

	/**
	 * Holds the activity only weakly, so pending messages do not keep it alive; messages that
	 * arrive after it has been collected are dropped.
	 */
	static class ActivityHandler extends Handler {
		private final WeakReference<TemperatureMenu_aeroflow> activityRef;

		ActivityHandler(TemperatureMenu_aeroflow activity) {
			activityRef = new WeakReference<TemperatureMenu_aeroflow>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TemperatureMenu_aeroflow activity = activityRef.get();
			if (activity != null)
			activity.handleUiMessage(msg);
		}
	}

}
