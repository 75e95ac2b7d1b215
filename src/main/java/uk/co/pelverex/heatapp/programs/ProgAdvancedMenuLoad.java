/*
 * Lets the user switch a load program on or off and hands the choice back to the activity that
 * started this one. onCreate reads the current state from the "Instruction" int extra, where 1
 * checks the toggle and any other value except -1 leaves it unchecked, and then wires the two
 * buttons. Confirm returns 1 or 2 in the same extra with RESULT_OK. Cancel closes without a
 * result.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.R;

public class ProgAdvancedMenuLoad extends Activity {
	
	private AlertDialog.Builder alertbox;
	private ToggleButton toggleLoad;
	private Button bMade;
	private Button bCancel;
	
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
		bMade.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The -1 start value is always overwritten: checked gives 1 and unchecked gives 2,
				// the same encoding onCreate reads.
				int load = -1;
				
				if (toggleLoad.isChecked())
					load = 1;
				else
					load = 2;
				
				//Envío información del switch en el toggle
	    		Intent intent = new Intent();
	    		intent.putExtra("Instruction", load);
	    		setResult(RESULT_OK, intent);
	    		finish();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing without setResult leaves the caller with RESULT_CANCELED and no data.
				finish();
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        setContentView(R.layout.prog_load_menu);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        
        TextView title = (TextView) this.findViewById(R.id.textTitle);
        title.setText("");
         
        //Configuración de los diálogos del menú
        createAlerts();
        
        // -1 is the default when the extra is absent. Returning right after finish() matters,
        // because finish() only schedules closing and the view lookups and listener setup below
        // would still run.
        int load = getIntent().getIntExtra("Instruction", -1);
        
        //Si el toggle viene con un valor erróneo se cierra la actividad
        if (load == -1){
        	finish();
        	return;
        }
        
        toggleLoad = this.findViewById(R.id.tb_prog_load);
        bMade = this.findViewById(R.id.b_prog_load_made);
        bCancel = this.findViewById(R.id.b_prog_load_cancel);
        
        if (load == 1){
        	// Load is active already
        	toggleLoad.setChecked(true);
        }
        else{
        	// Load is deactivated
        	toggleLoad.setChecked(false);
        }
        
        setButtons();
    }
    @Override
	protected void onResume() {
		super.onResume();
        // The flag is reset before restarting so that later resumes do not restart again.
        // makeRestartActivityTask clears the task and starts MainActivity as its root.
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
