/*
 * Lets the user define a time slot for each entry of an association and returns the result as an
 * OPZA command string. onCreate parses the comma-separated "AssocResp" extra into fields and
 * builds one TimeSlot for each alert. Tapping a row opens a per-type editor with request code 1.
 * onActivityResult writes the returned slot into the shared alerts list and marks the association
 * defined. The made button returns the command only once a slot is defined, and cancel closes
 * without a result; for response code 215 with type 199, a single preset slot is returned at once.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms.zone.TimeSlot;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.UiUtils;

public class ConfigAssocActList extends ListActivity {
	
	/**
	 * Reused for every message dialog; each caller sets its own title and message before show(),
	 * and initDialog fixes the OK button.
	 */
	private AlertDialog.Builder dialogBuilder;
	private AlertAdapter adapter;
	/**
	 * Becomes true after the first slot comes back from an editor; until then the made button only
	 * shows a warning.
	 */
	private boolean defined = false;
	/**
	 * Set only when the incoming response is malformed, and it makes the dialog's OK button close
	 * the screen.
	 */
	private boolean errorShown = false;
	/**
	 * The first visible row and its pixel offset are saved in onPause and restored in onResume, so
	 * the list keeps its scroll position.
	 */
	private int savedPosition = 0;
	private int savedOffset = 0;
	private int responseCode;
	private int moduleType;
	private int groupId;
	private int subId;
	/**
	 * Read from preferences only for type 199; it is -1 when the preference is missing, which
	 * getView renders as Celsius.
	 */
	private int heatingUnits;
	private String assocInfo;
	private int alertCount;
	private int iconResource;
	private Button cancelButton;
	private Button madeButton;
	List<TimeSlot> alerts;
	
	private void initDialog() {
		dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// After the malformed-response error OK closes the screen; for the not-defined
				// warning it only dismisses the dialog.
				if (errorShown)
					ConfigAssocActList.this.finishFromChild(ConfigAssocActList.this);
			}
		});
	}
	
	/**
	 * After the header (type, group, subId, a fixed 2, response code, association info, alert
	 * count) comes one hour,minute pair per slot in list order, then a slash. A disabled slot
	 * sends ",253,253", and an enabled slot with minute 0 or less sends its hour then 253. For
	 * example, hour 5 minute 0 adds ",5,253" and hour 5 minute 7 adds ",5,7".
	 */
	private String buildResponse() {
		String response = "OPZA" + moduleType + "," + groupId + "," + subId + ",2," +
			responseCode + "," + assocInfo + "," + alertCount;
		for (TimeSlot alert : alerts) {
			if (alert.isEnabled()) {
				if (alert.getMinute() <= 0)
					response += "," + alert.getHour() + ",253"; 
				else response += "," + alert.getHour() + "," + alert.getMinute();
			} else response += ",253,253";
		}
		response += "/";
		return response;
	}
	
	private int getIconResource() {
		if (moduleType == 199)
			return R.drawable.ic_temperature;
		return R.drawable.ic_other;
	}
	
	private void setupButtons() {
		madeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!defined) {
					dialogBuilder.setTitle(R.string.assoc_not_def);
					dialogBuilder.setMessage(R.string.define_assoc);
					dialogBuilder.show();
				} else {
					// The command goes back to the caller in the "Msg" extra with RESULT_OK.
					String response = buildResponse();
					Intent intent = new Intent();
					intent.putExtra("Msg", response);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConfigAssocActList.this.finishFromChild(ConfigAssocActList.this);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the editor launched in onListItemClick; a cancelled editor leaves
		// the list unchanged.
		if (resultCode == RESULT_OK && requestCode == 1) {
			TimeSlot alert = (TimeSlot) data.getSerializableExtra("Alert");
			if (alert == null) {
				finish(); return;
			}
			// getDay() is taken as 1-based, so day 1 replaces the first row; the slot is stored
			// enabled, which makes it count in buildResponse.
			alerts.get(alert.getDay() - 1).setTime(alert.getHour(), alert.getMinute(), true);
			defined = true;
			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_assoc_act_list);
		initDialog();
		String savedState = getIntent().getStringExtra("AssocResp");
		if (savedState == null)
			return;
		// parts[0] is not read; fields 1 to 6 give response code, type, group, subId, association
		// info and alert count.
		String[] parts = savedState.split(",");
		// Any field count other than seven shows the command error, and that dialog's OK then
		// closes the screen.
		if (parts.length != 7) {
			errorShown = true;
			dialogBuilder.setTitle(R.string.command_error_title);
			dialogBuilder.setMessage(R.string.command_error_msg);
			dialogBuilder.show(); return;
		}
		responseCode = Integer.valueOf(parts[1]);
		moduleType = Integer.valueOf(parts[2]);
		groupId = Integer.valueOf(parts[3]);
		subId = Integer.valueOf(parts[4]);
		assocInfo = parts[5];
		alertCount = Integer.valueOf(parts[6]);
		// Response code 215 for type 199 skips user input: one preset slot is encoded and returned
		// straight away.
		if (responseCode == 215 && moduleType == 199) {
			alerts = new ArrayList<TimeSlot>();
			alerts.add(new TimeSlot(1, 21, 0, true));
			String response = buildResponse();
			Intent intent = new Intent();
			intent.putExtra("Msg", response);
			setResult(RESULT_OK, intent);
			finish();
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		Zone.setTitleForType(moduleType, titleText);
		if (moduleType == 199) {
			heatingUnits = IdPreferences.getPrefs(this).getInt("heating_units", -1);
		}
		iconResource = getIconResource();
		cancelButton = (Button) findViewById(R.id.b_associate_cancel);
		madeButton = (Button) findViewById(R.id.b_associate_made);
		setupButtons();
		// With an alert count of 0 no list or adapter is built, so no slot can be defined and the
		// made button keeps warning.
		if (alertCount > 0) {
			alerts = new ArrayList<TimeSlot>();
			// Each slot is built from its 1-based row number, the same numbering onActivityResult
			// uses to find a row.
			for (int i = 1; i <= alertCount; i++)
				alerts.add(new TimeSlot(i));
			adapter = new AlertAdapter(this, alerts);
			setListAdapter(adapter);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		TimeSlot alert = (TimeSlot) l.getItemAtPosition(position);
		Intent intent;
		// Type 200 edits with ConfigLoadAlert and every other type with ConfigTemperatureAlert;
		// the slot itself goes out as the "Alert" extra.
		if (moduleType == 200) 
			intent = new Intent(this, ConfigLoadAlert.class);
		else intent = new Intent(this, ConfigTemperatureAlert.class);
		intent.putExtra("ModuleType", moduleType);
		intent.putExtra("Alert", alert);
		startActivityForResult(intent, 1);
	}
	
    @Override
    protected void onPause() {
        savedPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // With no row laid out yet, the offset falls back to 0.
        savedOffset = (v == null) ? 0 : (v.getTop());
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        getListView().setSelectionFromTop(savedPosition, savedOffset);
        super.onResume();
		// If the app had been sent to the background, the flag is cleared and the task restarts at
		// MainActivity.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			Intent sIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
			startActivity(sIntent);
		}
    }

	/**
	 * Kept in the row view's tag so a reused row can skip the findViewById calls.
	 */
	private class AlertRowHolder {
		TimeSlot alert;
		TextView text;
		ImageView icon;
	}
	
	private class AlertAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		List<TimeSlot> alerts;
		
		public AlertAdapter(Context c, List<TimeSlot> alerts) {
			this.alerts = alerts;
			inflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() {
			return alerts.size();
		}

		@Override
		public Object getItem(int location) {
			return alerts.get(location);
		} 

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AlertRowHolder holder;
			// A recycled view without a holder tag is treated as new and is inflated again.
			if (convertView == null || convertView.getTag() == null) {
				holder = new AlertRowHolder();
				convertView = inflater.inflate(R.layout.conf_assoc_act_list_row, null);
				holder.text = (TextView) convertView.findViewById(R.id.tv_action);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				convertView.setTag(holder);
			} else holder = (AlertRowHolder) convertView.getTag();
			holder.alert = (TimeSlot) getItem(position);
			if (holder.alert.isEnabled()) {
				String text;
				TimeSlot slot = holder.alert;
				int minute = slot.getMinute();
				int hour = slot.getHour();
				// Each type decodes hour and minute in its own way; disabled slots skip this and
				// show the not-defined label.
				switch (moduleType) {
				// Hour 3 is a fixed +1 step and 0 or 32 both read OFF; any other hour is converted
				// by mapModuleCode using the unit setting.
				case 199:
					// Unit codes 0x88 and 0x24 are shown in Fahrenheit
					if (hour == 3) {
						if (heatingUnits == 0x88 || heatingUnits == 0x24)
							text = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 \u00baF");
						else text = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "+1 \u00baC");
					} else if (hour == 0 || hour == 32) {
						text = String.format(getResources().getString(R.string.temp_to_string_value_no_c), "OFF");
					} else {
					    if (heatingUnits == 0x88 || heatingUnits == 0x24)
					        text = getResources().getString(R.string.temp_to_string_value_no_c) + " \u00baF";
					    else text = getResources().getString(R.string.temp_to_string_value_no_c) + " \u00baC";
					    text = String.format(text, String.valueOf(TimeSlot.mapModuleCode(hour, heatingUnits)));
					}
					break;
				// Hour 1 reads on and any other hour off; minute keeps a step index in its low two
				// bits and a count above them, so minute 9 gives formatTime(2,
				// getMinutesForStep(1)).
				case 200:
					if (hour == 1)
						text = getString(R.string.on);
					else text = getString(R.string.off);
					int time = TimeSlot.getMinutesForStep(minute % 4);
					text += " - " + TimeSlot.formatTime(minute / 4, time); 
					break;
				case 201:
					// Hours 3 and 4 are fixed ten-percent steps up and down, and other hours use
					// the shared status text; a negative minute leaves out the time suffix.
					if (hour == 3) {
						text = String.format(getResources().getString(R.string.ligths_to_string_value), "+10 %");
					} else if (hour == 4) {
						text = String.format(getResources().getString(R.string.ligths_to_string_value), "-10 %");
					} else {
						UiUtils uiUtils = new UiUtils(ConfigAssocActList.this);
						text = uiUtils.formatStatusText(moduleType, hour, 0);
					}
					if (minute >= 0) {
						int timeL = TimeSlot.getMinutesForStep(minute % 4);
						text += " - " + TimeSlot.formatTime(minute / 4, timeL); 
					}
					break;
				case 202:
					UiUtils uiUtils2 = new UiUtils(ConfigAssocActList.this);
					String status = uiUtils2.formatStatusText(moduleType, hour, 0);
					int timeF = TimeSlot.getMinutesForStep(minute % 4);
					text = status + " - " + TimeSlot.formatTime(minute / 4, timeF); 
					break;
				// Unknown types are decoded the same way as type 200.
				default:
					if (slot.getHour() == 1)
						text = getString(R.string.on);
					else text = getString(R.string.off);
					int time2 = TimeSlot.getMinutesForStep(minute % 4);
					text += " - " + TimeSlot.formatTime(minute / 4, time2); 
				}
				holder.text.setText(holder.alert.getDay() + " -> " + text);
			} else holder.text.setText(holder.alert.getDay() + " -> (" + getString(R.string.not_defined) + ")");
			holder.icon.setImageResource(iconResource);
			convertView.setTag(holder);
			return convertView;
		}
		
	}
	
}
