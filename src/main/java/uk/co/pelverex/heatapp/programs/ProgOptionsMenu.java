/*
 * Shows program options for one or more zones of one module type. From here the user can activate
 * or deactivate the program, edit it, associate a timetable or resync. onCreate reads moduleType
 * and the zones list from the intent, shows the zone names and wires the buttons. Edit, timetable
 * and day sync each open ProgDaySelection with the same extras plus a flag. Activate and
 * deactivate run SendProgramTask on a worker thread, which sends one command per programmed zone,
 * updates the stored status and reports back through UiHandler message codes. Status text is shown
 * only when exactly one zone is selected.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class ProgOptionsMenu extends Activity {
	private NexhoApplication app = null;
	
	/**
	 * Filled from the "zones" serializable extra and passed on unchanged to ProgDaySelection and
	 * ProgramSync. If it is null, onCreate stops early.
	 */
	private List<Zone> zones;
	private int moduleType = -1; //Tipo de módulo que viene del programs menu
	/**
	 * Created in onCreate before any button can start work. SendProgramTask posts codes to it from
	 * the worker thread and from onPostExecute.
	 */
	private UiHandler uiHandler;
	
	//Textos de ayuda
	private TextView tvZonesToBeProg;
	private TextView tvZoneIsProg;
	
	//Botones de activar y desactivar y el resto
	private Button bActivate;
	private Button bDeactivate;
	private Button bEdit;
	private Button bAssocTimetable;
	private ImageView bUpdate;
	private ImageView bUpdateDays;
	
	/**
	 * Shared builder: SendProgramTask sets its title and message before posting code 0 or
	 * returning 2, and handleUiMessage then shows it.
	 */
	private AlertDialog.Builder alertbuilder;
	
	
	/**
	 * Handler to handle the UI Messages.
	 *
	 */
	static class UiHandler extends Handler // Static inner class
	{
		private final WeakReference<ProgOptionsMenu> menuRef; // Weak reference so the activity is not leaked

		UiHandler(ProgOptionsMenu menu) // Set inside constructor via the input parameter
		{
			this.menuRef = new WeakReference<>(menu);
		}

	    @Override
		public void handleMessage(Message msg){
			// Messages that arrive after the activity has been garbage-collected are dropped
			// silently.
			ProgOptionsMenu menu = menuRef.get();
			if (menu != null)
				menu.handleUiMessage(msg);
		}
	}
	
	private void createAlertDialog(){

		alertbuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alertbuilder.setPositiveButton(
			R.string.ok_alertbox,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
		});	
	}
	
	/**
	 * Reads the status column of the first matching row. moduleType 200 queries ProgramLoad by
	 * associatedZoneLoad, and every other type queries Program by zone and programType. Returns
	 * the label for the stored value, or the NOT_PROGRAMMED text when there is no row or the query
	 * throws.
	 */
	private String getProgramStatus(int idZone){
		String table, where;
		
		if (moduleType == 200 ){
			table = "ProgramLoad";
			where =  "associatedZoneLoad=" + idZone;
		}
		else{
			table = "Program";
			where =  "associatedZone=" + idZone + " AND programType=" + moduleType;
		}
		Cursor cursor = null;	
		try {
			cursor = app.getDatabase().query(table, new String[] { "status" }, where, null, null, null, null);
            if (cursor.moveToFirst()) {
                return Zone.getProgramStatusLabel(this, cursor.getInt(0));
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
           // Runs on every path, including the early return from inside the try.
           if(cursor != null && !cursor.isClosed()) {
        	   cursor.close();
           }
		}
		return Zone.getProgramStatusText(this, CursorUtils.ProgramStatus.NOT_PROGRAMMED);
	}
	
	/**
	 * Codes 0 and 2 show the alert prepared by the sender. Codes 7 and 8 come from SendProgramTask
	 * after a status row changed. Codes 42 and 43 are handled the same way. Any other code is
	 * ignored.
	 */
	private void handleUiMessage(Message msg) {
		switch (msg.what) {
			case 0: { //Mensaje de error
				alertbuilder.show();
				break;
			}
			case 2: {
				alertbuilder.show();
				break;
			}
			case 7: { //Ordenes ejecutadas correctamente - Programa activo
				// With several zones the status line is left as it is, because one label cannot
				// describe them all.
				if (zones.size() == 1){
					tvZoneIsProg.setText(getString(R.string.prog_active));
				}
				break;
			}
			case 8: { //Ordenes ejecutadas correctamente - Programa desactivo
				if (zones.size() == 1){
					tvZoneIsProg.setText(getString(R.string.prog_inactive));
				}
				break;
			}
			case 43:
			case 42:{
				// Clears the pressed look set on ACTION_DOWN before rereading the stored status.
				bUpdate.setSelected(false);
				updateStatusText();
				break;
			}
			default:
				break;
		}
	}
	
	private void setupButtons(){
		bActivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendProgramTask task = new SendProgramTask();
				task.execute(1);
			}
		});
		
		bDeactivate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendProgramTask task = new SendProgramTask();
				task.execute(2);				
			}
		});
		
		bEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				intent.putExtra("ModuleType", moduleType);
				intent.putExtra("zones", (Serializable) zones);
				startActivity(intent);
			}
		});
		
		bAssocTimetable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				intent.putExtra("AssocTimetable", true);
				intent.putExtra("ModuleType", moduleType);
				intent.putExtra("zones", (Serializable) zones);
				startActivity(intent);
			}
		});

		// Returning true consumes the touch, so the click comes only from performClick on
		// ACTION_UP. ACTION_DOWN marks the image as selected for a pressed look, which is cleared
		// by code 42/43 or in onResume.
		bUpdate.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_UP)
				{
					bUpdate.performClick();
				}
				else if(action==MotionEvent.ACTION_DOWN)
				{
					bUpdate.setSelected(true);
				}
				return true;
			}
		});

		bUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProgramSync.syncProgramsSilently(ProgOptionsMenu.this, uiHandler, moduleType, zones);
			}
		});

		// Same touch handling as bUpdate. Here the selected state is cleared only in onResume,
		// after coming back from ProgDaySelection.
		bUpdateDays.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action == MotionEvent.ACTION_UP)
				{
					bUpdateDays.performClick();
				}
				else if(action==MotionEvent.ACTION_DOWN)
				{
					bUpdateDays.setSelected(true);
				}
				return true;
			}
		});
		bUpdateDays.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ProgOptionsMenu.this, ProgDaySelection.class);
				intent.putExtra("ModuleType", moduleType);
				intent.putExtra("zones", (Serializable) zones);
				intent.putExtra("SyncProg", true);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Only a single zone gets a status line. The label comes from the local database, not from the
	 * device.
	 */
	private void updateStatusText(){
		if (zones.size() == 1){
			String status = getProgramStatus(zones.get(0).getIdentifier());
			tvZoneIsProg.setText(status);
		}
	}
	
   	/**
   	 * finish() only schedules closing, so callers must check the fields and return themselves, as
   	 * onCreate does for zones.
   	 */
   	protected void readIntentExtras(){
    	//Obtención del tipo de info que se desea atender (tipo de módulo)
		Intent intent = getIntent();
        moduleType = intent.getIntExtra("ModuleType", -1);
        zones = (List<Zone>) intent.getSerializableExtra("zones");
        
        if (moduleType == -1 || zones == null){ 
        	finish(); //Error
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.programs_options);
		
		//Handler for communication between threads and the UI Thread
		uiHandler = new UiHandler(this);
		
		// Get the global application state
		app = (NexhoApplication)getApplication();
		
		createAlertDialog();
		
		//Obtención del tipo de info que se desea atender (tipo de módulo)
		readIntentExtras();		
		// Stops before any view lookups when the extras were missing.
		if (zones == null) return;
		
		/** Definición del Título */
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		TextView title = (TextView) this.findViewById(R.id.textTitle);
		
		Zone.setTitleForType(moduleType, title);
			
		tvZonesToBeProg = (TextView) this.findViewById(R.id.tv_zones_to_be_prog);
		tvZoneIsProg = (TextView) this.findViewById(R.id.tv_zone_is_prog);
		bActivate = (Button) this.findViewById(R.id.b_prog_activate);
		bDeactivate = (Button) this.findViewById(R.id.b_prog_deactivate);
		bEdit = (Button) this.findViewById(R.id.b_prog_edit);
		bAssocTimetable = (Button) this.findViewById(R.id.b_prog_assoc_timetable);
		bUpdate = (ImageView) this.findViewById(R.id.iv_prog_update);
		bUpdateDays = (ImageView) this.findViewById(R.id.iv_prog_update_days);
		
		bUpdate.setImageResource(R.drawable.ic_prog_update);
		bUpdateDays.setImageResource(R.drawable.ic_prog_update_days);

		// Aeroflow firmware hides both sync buttons.
		if (app.settings.isAeroflow()){
			bUpdateDays.setVisibility(View.GONE);
			bUpdate.setVisibility(View.GONE);
		}
		
        setupButtons();
        // Builds a comma-separated list. For example, zones "Hall" and "Kitchen" give "Hall,
        // Kitchen", and an empty list gives an empty line.
        String info = "";
        boolean first = true;
        
        for (Zone zone : zones){
        	if (first){
        		info += zone.getName();
        		first = false;
        	}
        	else
        		info += ", "+ zone.getName();
        }
        tvZonesToBeProg.setText(info);
        // The timetable button is kept only for moduleType 201.
        if (moduleType != 201)
        	bAssocTimetable.setVisibility(View.GONE);
	}

	@Override
    protected void onResume() {
        super.onResume();
        bUpdate.setSelected(false);
        bUpdateDays.setSelected(false);
        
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
    
    @Override
    protected void onStart(){
    	// Rereads the stored status each time the activity becomes visible, for example after
    	// returning from ProgDaySelection.
    	updateStatusText();
    	super.onStart();
    }
	
   	/**
	 * Asynchronous task to activate or deactivate the programs
	 */
	private class SendProgramTask extends AsyncTask<Integer, Void, Integer>{
		
		/**
		 * Created together with the task. It is shown in onPreExecute and dismissed in
		 * onPostExecute, and is not cancelable while commands run.
		 */
		private ProgressDialog pd = new ProgressDialog(ProgOptionsMenu.this, R.style.MyDialogTheme);
		
		@Override
		protected Integer doInBackground(Integer... params) {
			String table, where;
			String cons;

			long status = 0;

			boolean executedAtLeastOne = false;
			
			// 1 activates and 2 deactivates, as passed by bActivate and bDeactivate.
			int activateOrDeactivate = params[0];

			for (Zone zone : zones){

				if (moduleType == 200 ){
					table = "ProgramLoad";
					where =  "associatedZoneLoad=" + zone.getIdentifier();
				}
				else{
					table = "Program";
					where =  "programType=" + moduleType + " AND associatedZone =" + zone.getIdentifier();
				}

				String[] resultColumn = new String[] { "status" };
				Cursor cursor = app.getDatabase().query(table, resultColumn, where, null, null, null, null);

				// A missing row reads as status 0, and zones with status 0 are skipped without
				// sending anything.
				status = (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
				if (cursor != null) cursor.close();

				if (status != 0){
					cons = "";

					// Returning here abandons the remaining zones and skips the final sync step.
					int modulesNumber = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());

					if (modulesNumber <= 0){
						return 21;
					}
					
					// Example: moduleType 201, zone 5, 3 modules and activate give
					// "D#201#5#3#0#0*ON/". moduleType 199 leaves out the type and gives
					// "D#5#3#0#0*ON/".
					if (moduleType != 199)
						cons += "D#"+ moduleType + "#";
					else
						cons += "D#";
					
					switch(activateOrDeactivate){
						case 1:{
							cons += zone.getIdentifier() + "#" + modulesNumber + "#0#0*ON/";
							break;
						}
						case 2:{
							cons += zone.getIdentifier() + "#" + modulesNumber + "#0#0*OFF/";
						}
						default:
							break;
					}
					
					// Blocking call made on the worker thread. A null reply is treated as a lost
					// connection and ends the task with code 2.
					final String response = app.getComms().sendCommand(cons, 5, 5000);
					
					// No response received
					if (response == null) {
						alertbuilder.setTitle(R.string.impossible_conn);
						alertbuilder.setMessage(R.string.check_conn);
						return 2;
					}
					
					String[] dataArray = response.split(",");
					switch (ResponseParser.parseResponse(response)) {
						case OK: {
							// Chooses by the command's suffix. ON stores status 2 and posts 7, and
							// OFF stores status 1 and posts 8. A message is posted only if a row
							// was actually updated.
							if (cons.endsWith("ON/")) {
								//Cambio el estado en la BD
								ContentValues update = new ContentValues();
								update.put("status", 2);
								int rowsUpdated = app.getDatabase().update(table, update, where, null);
								//Se informa a la actividad principal de lo que ha pasado
								if (rowsUpdated > 0)
									uiHandler.sendEmptyMessage(7);
							} else {
								//Cambio el estado en la BD
								ContentValues update = new ContentValues();
								update.put("status", 1);
								int rowsUpdated = app.getDatabase().update(table, update, where, null);
								//Se informa a la actividad principal de lo que ha pasado
								if (rowsUpdated > 0)
									uiHandler.sendEmptyMessage(8);
							}
							executedAtLeastOne = true;
							break;
						}
						case ER: {
							// dataArray.length - 1 counts the fields after the first, e.g.
							// "ER,a,b" gives 2, reported against modulesNumber. The loop continues
							// with the next zone.
							String text;
							
							if (moduleType != 199)
								text = String.format(
											ProgOptionsMenu.this.getResources().getString(R.string.impossible_to_comm_with), 
													dataArray.length - 1, modulesNumber, zone.getName());
							else
								text = String.format(
										ProgOptionsMenu.this.getResources().getString(R.string.impossible_to_comm_with_heaters), 
												dataArray.length - 1, modulesNumber, zone.getName());
							
							alertbuilder.setMessage(text);
							uiHandler.sendEmptyMessage(0);
							executedAtLeastOne = true;
							break;
						}
						default:
							alertbuilder.setTitle(R.string.command_error_title);
							alertbuilder.setMessage(R.string.command_error_msg);
							return 2; 
					}
				}
			}
			// Runs if any zone got an OK or ER reply. The reply must start with "OPOK,OPS1", and
			// then the comma field chosen by moduleType is parsed and written to the matching
			// General column. The index is 3 for 199, 6 for 200, 4 for 201 and 5 for 202.
			if (executedAtLeastOne){
				String command = "OPS1/";
				final String response = app.getComms().sendCommand(command, 5, 5000);
				
				if (response == null) {
					alertbuilder.setTitle(R.string.impossible_conn);
					alertbuilder.setMessage(R.string.check_conn);
					return 2;
				}
				
				if (!response.startsWith("OPOK,OPS1")) {					
					alertbuilder.setTitle(R.string.command_error_title);
					alertbuilder.setMessage(R.string.command_error_msg);
					return 2;
				}

				String[] dataArray = response.split(",");
				int climaResponse = 0, loadResponse = 0, lightResponse = 0, shutterResponse = 0;
				String field = "programsClimaSyncId";
				switch(moduleType){
					case 199:
						field = "programsClimaSyncId";
						climaResponse = Integer.parseInt(dataArray[3]);
						break;
					case 200:
						field = "programsCargasSyncId";
						loadResponse = Integer.parseInt(dataArray[6]);
						break;
					case 201:
						field = "programsLucesSyncId";
						lightResponse = Integer.parseInt(dataArray[4]);
						break;
					case 202:
						field = "programsPersianasSyncId";
						shutterResponse = Integer.parseInt(dataArray[5]);
						break;
				}
				// Only one summand is non-zero, so the sum is that single field. For example, the
				// reply "OPOK,OPS1,7,12,9,4,3" with moduleType 199 stores 12 in
				// programsClimaSyncId. Any other type writes 0 to programsClimaSyncId.
				String sql = "UPDATE General SET " + field + " = " + (climaResponse + loadResponse + lightResponse + shutterResponse);
				app.getDatabase().execSQL(sql);
			}
			// null means finished with nothing more to post. onPostExecute forwards only non-null
			// codes, so 2 shows the alert set above.
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result){
			try{
				// Guarded because dismissing can throw IllegalArgumentException if the dialog's
				// window is already gone.
				if (pd.isShowing()){
					pd.dismiss();
				}
			} catch(IllegalArgumentException e){
				Log.e("ProgOptionsMenu", "OrderAsyncTask", e);
			}
			if (result != null)
				uiHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute(){
            pd.setMessage(getString(R.string.sending_consignment));
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            pd.show();
            super.onPreExecute();
        }
	}
}
