/*
 * Lets the user pick a program setpoint temperature with repeating plus and minus buttons, and
 * returns it as a double "Instruction" extra. onCreate picks the number format from app.settings,
 * reads the start value and closes if it is missing. It then reads heating_units from the
 * preferences, which choose the range and unit: 36 or 136 clamp to 32–99 and show ºF, and any
 * other value clamps to 0–30 and shows ºC. The bottom of each range is displayed as OFF. Confirm
 * returns the value with RESULT_OK, and cancel finishes with no result.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.UiUtils;

public class ProgAdvancedMenuTemp extends Activity {

	private NexhoApplication app = null;
	
	private TextView tvValue;
	private Button bPlus;
	private Button bLess;
	private Button bMade;
	private Button bCancel;

	/**
	 * Current setpoint, shared by the button listeners and updateDisplay. It is clamped after each
	 * plus or minus step, but not when first read.
	 */
	private double temp;
	/**
	 * -1 when the preference is missing, which falls into the Celsius branch in every check.
	 */
	private int heatingUnits;
	private double step;
	private String printType;
	private AlertDialog.Builder alertbox;
	

	private void createAlerts(){
		alertbox = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alertbox.setPositiveButton(
				R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
	}
	
	private void setButtons(){
		bPlus.setOnClickListener(new UiUtils.RepeatClickListener(bPlus) {
			
			@Override
			public void onRepeat(View v) {
				// With step 1, 29.5 in Celsius becomes 30.5 and is clamped to 30. With units 36 or
				// 136, 98.5 becomes 99.5 and is clamped to 99.
				temp = temp + step;
				if(heatingUnits == 36 ||
						   heatingUnits == 136)
				   {
					if(temp >= 99){
						temp = 99;
					}
				   }
				else
				{
				if (temp >= 30){
					temp = 30;
				}
				}
				updateDisplay();
			}
		});
		
		bLess.setOnClickListener(new UiUtils.RepeatClickListener(bLess) {
			
			@Override
			public void onRepeat(View v) {
				// 0.5 in Celsius becomes -0.5, is clamped to 0 and then shows as OFF. In the
				// Fahrenheit branch the floor is 32.
				temp = temp - step;
				if(heatingUnits == 36 ||
						   heatingUnits == 136)
				   {
					if(temp <= 32)
					{
						temp = 32;
					}
				   }
				else
				{
				if (temp <= 0){
					temp = 0;
				}				
				}
				updateDisplay();
			}
		});
		
		bMade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	    		Intent intent = new Intent();
	    		// Stored as a double, so the caller must read it with getDoubleExtra.
	    		intent.putExtra("Instruction", temp);
	    		setResult(RESULT_OK, intent);
	    		finish();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Actualiza los valores del programa en la pantalla
	 */
	private void updateDisplay(){
		String value;
		
				//Si la temperatura es el mínimo pone OFF
		if(heatingUnits == 36
				|| heatingUnits == 136)
		{			
			// Uses <= rather than ==, so a start value below the floor also shows OFF. For
			// example, 20 with units 36 stays OFF until plus raises it above 32.
			if(temp <= 32){
				value = "OFF";
			} else
			{
				value = String.format(printType, temp) + " ºF";
			}
		}				
		else
		{
		if (temp <= 0){
			value = "OFF";
		} else
		{
			// String.format uses the default locale. For 21.0, "%.0f" gives "21 ºC" and "%.1f"
			// gives "21.0 ºC", possibly with a comma as the separator.
			value = String.format(printType, temp) + " " + "ºC";
		}	
		}
		
		// Actualización el texto
		tvValue.setText(value);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.prog_temp_menu);
        
				// Get the global application state
		app = (NexhoApplication)getApplication();
        //Configuración de los diálogos del menú
        createAlerts();
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        TextView title = (TextView) this.findViewById(R.id.textTitle);
        title.setText("");
        
        bPlus = (Button) this.findViewById(R.id.b_prog_plus_temp);
        bLess = (Button) this.findViewById(R.id.b_prog_less_temp);
        tvValue = (TextView) this.findViewById(R.id.tv_prog_menu_temp);
        bMade = (Button) this.findViewById(R.id.b_prog_made_temp);
        bCancel = (Button) this.findViewById(R.id.b_prog_cancel_temp);
        tvValue.setBackgroundResource(R.drawable.rounded_corners);
        
        Intent intent = getIntent();
        // Only the number format depends on aeroflow firmware. The step is 1 either way.
        if (app.settings.isAeroflow())
        {
        	printType = "%.1f";
        	step = 1;
        }
        else
        {
        	printType = "%.0f";
        	step = 1;
        }
        
        //Recoge el valor de la temperatura con el que se ha empezado
        temp = intent.getDoubleExtra("Instruction", -1);
     		  		
        //Si el intent viene dañado se cierra la actividad
        if (temp == -1){
        	finish();
        	return;
        }
        setButtons();
        
		//Get the heating units from the preferences
		SharedPreferences config = IdPreferences.getPrefs(this);
		// Read only after the early return, so a closing activity never touches the preferences.
		heatingUnits = config.getInt("heating_units", -1);
        updateDisplay();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Same restart path as the other program menus: the flag is cleared first, so only one
        // resume triggers the restart.
        if(ActivityLifecycleTracker.isInBackground())
        {
        	ActivityLifecycleTracker.resetBackgroundFlag();
			 //Reinicio la aplicaciï¿œn desde MainActivity
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName cn = i.getComponent();
            Intent restart = Intent.makeRestartActivityTask(cn);
            startActivity(restart);

        }
	}
	
}
