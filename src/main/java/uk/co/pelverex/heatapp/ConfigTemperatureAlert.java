/*
 * Edits a single temperature alert: the launching intent supplies a serialized TimeSlot under
 * "Alert" and a "ModuleType" code, and saving returns a new TimeSlot under "Alert" with RESULT_OK.
 * onCreate reads the display units from shared preferences, loads the current value through
 * showCurrentValue, then wires the plus, minus and save buttons. The temperature, absoluteMode and
 * ignoreSelection fields are shared by the button listeners, the spinner listener and
 * showCurrentValue. A units value of 36 or 136 selects Fahrenheit; any other value, including the
 * -1 default, selects Celsius.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms.zone.TimeSlot;

public class ConfigTemperatureAlert extends Activity {

  /**
   * Incoming alert; its day is copied into the saved slot and its getHour() value is decoded into
   * the starting temperature.
   */
  private TimeSlot alert;

  /**
   * Only checked for presence: a missing extra (-1) ends the activity in onCreate.
   */
  private int moduleType;
  /**
   * Absolute set point in the display unit, 32 as the Fahrenheit OFF value, or +1/-1 in relative
   * mode; toCommand turns it into the saved command.
   */
  private int temperature;
  private int heatingUnits;
  /**
   * Set by showCurrentValue so the next spinner callback is consumed instead of overwriting the
   * loaded value with a mode default.
   */
  private boolean ignoreSelection;
  /**
   * False means the plus and minus buttons only switch between +1 and -1.
   */
  private boolean absoluteMode = true;

  private Spinner modeSpinner;
  private Button saveButton;
  private ImageButton plusButton;
  private ImageButton minusButton;
  private TextView idView;
  private TextView tempView;
  private AlertDialog.Builder dialogBuilder;

  private void buildDialog() {
    dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
    dialogBuilder.setPositiveButton(
        R.string.ok_alertbox, new DialogInterface.OnClickListener() {

          public void onClick(DialogInterface dialog, int which) {
          }
        });
  }

  /**
   * ModeSelectionListener and showCurrentValue treat spinner position 0 as absolute mode and
   * position 1 as relative mode.
   */
  private void initModeSpinner() {
    modeSpinner = findViewById(R.id.spin_command_type);
    ArrayAdapter<CharSequence> adapter =
        ArrayAdapter.createFromResource(this, R.array.command_type,
            android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    modeSpinner.setAdapter(adapter);
    modeSpinner.setOnItemSelectedListener(new ModeSelectionListener());
  }

  private void setupButtons() {
    saveButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Relative steps become commands 3 and 4 and absolute values pass through, e.g. +1 becomes
        // 3 and 21 stays 21.
        int command = toCommand(temperature);
        Intent i = new Intent();
        TimeSlot slot = new TimeSlot(alert.getDay(), command, -1, true);
        i.putExtra("Alert", slot);
        setResult(Activity.RESULT_OK, i);
        finish();
      }
    });
    plusButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Fahrenheit absolute mode climbs by one up to 99, so from OFF (32) the first press shows
        // 33.
        if (heatingUnits == 36 || heatingUnits == 136) {  //FAHRENHEIT MODE
          if (absoluteMode) {
            if (temperature < 99) {
              temperature++;
              tempView.setText(temperature + " \u00BaF");
            }
          } else {
            if (temperature != 1) {
              temperature = 1;
              tempView.setText("+1 \u00BaF");
            }
          }
        } else {  //CELSIUS MODE
          if (absoluteMode) {
            // Capped at 30: 29 goes to 30 and a further press changes nothing.
            if (temperature < 30) {
              // Up from OFF goes to the floor of 5, as 1, 3 and 4 would be saved as steps.
              temperature = Math.max(temperature + 1, 5);
              tempView.setText(temperature + " \u00BaC");
            }
          } else {
            if (temperature != 1) {
              temperature = 1;
              tempView.setText("+1 \u00BaC");
            }
          }
        }

      }
    });

    minusButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        if (heatingUnits == 36 || heatingUnits == 136) {  //FAHRENHEIT MODE
          if (absoluteMode) {
            // From 34 the value drops to 33; from 33 or lower it snaps to 32 and shows OFF, so OFF
            // is the only value below 33.
            if (temperature > 33) {
              temperature--;
              tempView.setText(temperature + " \u00BaF");
            } else {
              temperature = 32;
              tempView.setText("OFF");
            }
          } else {
            if (temperature != -1) {
              temperature = -1;
              tempView.setText("-1 \u00BaF");
            }
          }
        } else {  //CELSIUS MODE
          if (absoluteMode) {
            // Celsius absolute mode stops at 5 with no OFF step: 6 goes to 5 and further presses
            // change nothing.
            if (temperature > 5) {
              temperature--;
              tempView.setText(temperature + " \u00BaC");
            }
          } else {
            if (temperature != -1) {
              temperature = -1;
              tempView.setText("-1 \u00BaC");
            }
          }
        }
      }
    });
  }

  /**
   * Must run after initModeSpinner because it may call modeSpinner.setSelection; setting
   * ignoreSelection first keeps the spinner callback from resetting temperature.
   */
  private void showCurrentValue() {
    ignoreSelection = true;
    idView.setText("( " + alert.getDay() + " )");
    // The switches below treat 1 and -1 from mapModuleCode as relative steps and everything else
    // as an absolute value.
    temperature = TimeSlot.mapModuleCode(alert.getHour(), heatingUnits);
    if (heatingUnits == 36 || heatingUnits == 136) {  //FAHRENHEIT MODE
      switch (temperature) {
        case 1:
          tempView.setText("+1 \u00BaF");
          break;
        case -1:
          tempView.setText("-1 \u00BaF");
          break;
        default:
          if (temperature <= 32) {
            tempView.setText("OFF");
          } else {
            tempView.setText(temperature + " \u00BaF");
          }
          break;
      }
    } else {  //CELSIUS MODE
      switch (temperature) {
        case 1:
          tempView.setText("+1 \u00BaC");
          break;
        case -1:
          tempView.setText("-1 \u00BaC");
          break;
        default:
          if (temperature <= 0) {
            tempView.setText("OFF");
          } else {
            tempView.setText(temperature + " \u00BaC");
          }
          break;
      }
    }

    // A relative step moves the spinner to position 1 so the buttons start in relative mode.
    if (temperature == 1 || temperature == -1) {
      modeSpinner.setSelection(1);
      absoluteMode = false;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature has to come before setContentView; the custom title layout itself is
    // set only after the extras check passes.
    this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.conf_alert_temp_menu);
    buildDialog();

    Intent i = getIntent();
    moduleType = i.getIntExtra("ModuleType", -1);
    alert = (TimeSlot) i.getSerializableExtra("Alert");
    // Either extra missing ends the activity before any view is bound, so the methods below can
    // rely on alert being non-null.
    if (moduleType == -1 || alert == null) {
      finish();
      return;
    }

    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    ((TextView) findViewById(R.id.textTitle)).setText(R.string.temp);

    SharedPreferences prefs = IdPreferences.getPrefs(ConfigTemperatureAlert.this);
    heatingUnits = prefs.getInt("heating_units", -1);

    //Get UI elements
    saveButton = findViewById(R.id.b_alert_temp_made);
    plusButton = findViewById(R.id.ib_alert_plus_temp);
    minusButton = findViewById(R.id.ib_alert_less_temp);
    idView = findViewById(R.id.tv_alert_id);
    tempView = findViewById(R.id.tv_alert_temp);

    idView.setBackgroundResource(R.drawable.rounded_corners);
    tempView.setBackgroundResource(R.drawable.rounded_corners);

    // The spinner must exist before showCurrentValue selects a position on it.
    initModeSpinner();
    showCurrentValue();
    setupButtons();
  }

  public class ModeSelectionListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      if (!ignoreSelection) {
        // Position 0 resets to the absolute default of 41 °F or 5 °C; position 1 starts relative
        // mode at +1.
        if (pos == 0) {
          if (heatingUnits == 36 || heatingUnits == 136) {  //FAHRENHEIT MODE
            temperature = 41;
            tempView.setText("41 \u00BaF");
          } else {  //CELSIUS MODE
            temperature = 5;
            tempView.setText("5 \u00BaC");
          }
          absoluteMode = true;
        } else {
          temperature = 1;
          absoluteMode = false;
          if (heatingUnits == 36 || heatingUnits == 136) {  //FAHRENHEIT MODE
            tempView.setText("+1 \u00BaF");
          } else { //CELSIUS MODE
            tempView.setText("+1 \u00BaC");
          }
        }
      } else {
        // Consumes the one skipped callback so later user choices take effect.
        ignoreSelection = false;
      }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // When the tracker reports a return from the background, the flag is cleared and the task is
    // restarted with MainActivity as its root.
    if (ActivityLifecycleTracker.isInBackground()) {
      ActivityLifecycleTracker.resetBackgroundFlag();

      Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
      Intent mainIntent = Intent.makeRestartActivityTask(restartIntent.getComponent());
      startActivity(mainIntent);
    }
  }

  /**
   * Maps relative steps to command codes, 1 to 3 and -1 to 4; any other value, such as the OFF
   * value 32 or a set point of 20, is returned unchanged.
   */
  protected int toCommand(int i) {
    switch (i) {
      case 1:
        return 3;
      case -1:
        return 4;
      default:
        return i;
    }
  }
}
