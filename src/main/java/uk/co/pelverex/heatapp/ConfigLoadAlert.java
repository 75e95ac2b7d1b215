/*
 * Edits one TimeSlot passed in as the Alert extra and returns it as the Alert result. The slot's
 * hour holds the on/off flag (1 means on) and its minute holds a delay count in 15-minute steps.
 * The hours and minutes fields mirror that count for display. bindViews must run first, then
 * populateFields and attachListeners, since both use the bound views and the mirrored fields.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import uk.co.pelverex.heatapp.comms.zone.TimeSlot;

public class ConfigLoadAlert extends Activity
{
	private Button doneButton;
	private CheckBox enabledCheckBox;
	private ImageButton plusButton;
	private ImageButton minusButton;
	private TextView alertIdText;
	private TextView delayText;
	private TextView actionText;
	private int moduleType;
	private TimeSlot alert;
	/**
	 * Set in populateFields and changed only by the plus and minus buttons. They stay in step with
	 * alert.getMinute() as hours = step / 4.
	 */
	private Integer hours;
	private Integer minutes;
	
	private void attachListeners()
	{
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent();
				
				// The checkbox is read only here. Checked stores 1 and unchecked stores 2 in the
				// hour field.
				if (enabledCheckBox.isChecked())
				{
					alert.setHour(1);
				}
				else
				{
					alert.setHour(2);
				}
				
				i.putExtra("Alert", alert);
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int step = alert.getMinute();
				
				// Step 239 is the ceiling, shown as 59:45 because 239 / 4 is 59 with 3 quarters
				// left.
				if (step < 239)
				{
					// Increment by 15 minutes
					alert.setMinute(++step);
					minutes = minutes + 15;
					
					// For example, going from 00:45 (step 3) to step 4 makes minutes 60, which
					// rolls over to 01:00.
					if (minutes == 60)
					{
						minutes = 0;
						hours++;
					}
					
					delayText.setText(TimeSlot.formatTime(hours, minutes));
				}
			}
		});
		
		minusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				int step = alert.getMinute();
				
				if (step > 0)
				{
					// Decrease by 15 minutes
					alert.setMinute(--step);
					minutes = minutes - 15;
					
					// For example, going from 01:00 (step 4) to step 3 makes minutes -15, which
					// becomes 00:45.
					if (minutes == -15)
					{
						minutes = 45;
						hours--;
					}
					
					delayText.setText(TimeSlot.formatTime(hours, minutes));
				}
			}
		});
		
		enabledCheckBox.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Changes only the label. The stored flag is written when Done is pressed.
				if (((CheckBox)view).isChecked())
				{
					actionText.setText(R.string.on);
				}
				else
				{
					actionText.setText(R.string.off);
				}
			}
		});
	}
	
	private void populateFields()
	{
		alertIdText.setText("( " + alert.getDay() + " )");
		
		// Set the on/off state
		if (alert.getHour() == 1)
		{
			actionText.setText(R.string.on);
			enabledCheckBox.setChecked(true);
		}
		else
		{
			actionText.setText(R.string.off);
			enabledCheckBox.setChecked(false);
		}
		
		int step = alert.getMinute();
		
		// Step 0 is shown directly as 00:00. Otherwise, for example, step 6 gives hours 1 and the
		// minutes that TimeSlot.getMinutesForStep returns for 2.
		if (step == 0)
		{
			hours = 0;
			minutes = 0;
			delayText.setText("00:00");
		}
		else
		{
			hours = step / 4;
			minutes = TimeSlot.getMinutesForStep(step % 4);
			delayText.setText(TimeSlot.formatTime(hours, minutes));
		}

	}
	
	protected void bindViews()
	{
		doneButton = (Button)findViewById(R.id.b_alert_load_made);
		enabledCheckBox = (CheckBox)findViewById(R.id.chkbox_conf_alert_load);
		plusButton = (ImageButton)findViewById(R.id.ib_alert_plus_delay_load);
		minusButton = (ImageButton)findViewById(R.id.ib_alert_less_delay_load);
		alertIdText = (TextView)findViewById(R.id.tv_alert_id_load);
		delayText = (TextView)findViewById(R.id.tv_load_delay);
		actionText = (TextView)findViewById(R.id.tv_alert_load_act);

		alertIdText.setBackgroundResource(R.drawable.rounded_corners);
		delayText.setBackgroundResource(R.drawable.rounded_corners);
		actionText.setBackgroundResource(R.drawable.rounded_corners);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conf_alert_load_menu);
		
		Intent extras = getIntent();
		moduleType = extras.getIntExtra("ModuleType", -1);
		alert = (TimeSlot)extras.getSerializableExtra("Alert");
		
		// Both extras are required, and without either one the screen closes before any view is
		// bound.
		if (moduleType == -1 || alert == null)
		{
			finish();
			return;
		}
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        TextView tvTitle = (TextView) findViewById(R.id.textTitle);
		tvTitle.setText(R.string.others);

		bindViews();
        // populateFields sets hours and minutes before attachListeners wires the buttons that
        // change them.
        populateFields();
        attachListeners();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent = Intent.makeRestartActivityTask(mainIntent.getComponent());
			startActivity(mainIntent);
		}
	}
}
