/*
 * Creates a new heating zone or edits an existing one, and adds, associates or clears the modules
 * in it. It sends text commands to the controller through the app's comms client and mirrors the
 * results in the local SQLite database. A new zone starts when a name is confirmed: SyncCheckTask
 * compares the server synchronization id with the local one, and on a match it posts code 15 to
 * UiHandler, which starts AddZoneTask to reserve an address, register the zone remotely and insert
 * it locally. Module work runs in CommandTask, which dispatches on a Command to the send methods
 * and shows the outcome on the UI thread. The tasks share activity fields (zone, moduleCount,
 * newZoneAddress, assocResponse, alertBuilder), so background code prepares alert text and the UI
 * side shows it.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.lang.ref.WeakReference;
import java.util.Locale;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.CursorUtils.SyncResult;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.dialog.PowerInputDialog;

/**
 * Implements PowerInputListener so the heater power dialog opened by showPowerInputDialog reports
 * back through onPositiveClick and onNegativeClick on this activity.
 */
public class ConfigZone extends FragmentActivity implements PowerInputDialog.PowerInputListener {
	
	private NexhoApplication app = null;
	private Button addModuleButton;
	private Zone zone;
	private EditText nameInput;
	/**
	 * True when the launching intent carried no Zone extra; it decides between creating a zone
	 * (sync check, then AddZoneTask) and locating an existing zone by its identifier in
	 * sendConfigRequests.
	 */
	private boolean isNewZone;
	
	/**
	 * Module count shown in moduleCountView and sent in the OPZA and OPZI commands; it is read
	 * from the database for an existing zone, incremented by sendAddModule, and reset to 0 by
	 * sendConfigRequests and after a zone is created.
	 */
	private int moduleCount = 0;
	/**
	 * Taken from the "ModuleType" extra; per the code's own comments 199 is a heater
	 * (climatization) zone and 200 a load zone, and the value selects tables, address bases,
	 * labels and command formats.
	 */
	private int moduleType;
	
	private TextView moduleCountView;
	
	private ImageView zoneIcon;

    /**
     * Written by CommandTask.doInBackground and read again in its onPostExecute to choose which
     * message or view update follows the result.
     */
    private Command currentCommand;
	/**
	 * One builder shared by every task: background code sets title and message, and the UI thread
	 * later shows it when a task reports code 0 or an error result.
	 */
	private AlertDialog.Builder alertBuilder;
	private String zoneName=null;
	/**
	 * Becomes true only after AddZoneTask succeeds; until then the add module button asks for a
	 * name, and a confirmed name triggers a sync check instead of a rename.
	 */
	private boolean zoneNameSet = false;
	
	/**
	 * Starts true and is set false by SyncCheckTask when the ids differ; while false, the add
	 * module button on a new zone only shows the resynchronization alert.
	 */
	private boolean syncOk = true;
	
	private AlertDialog.Builder deleteDialogBuilder;
	
	/**
	 * assocResponse keeps the OPZA reply passed to ConfigAssocActList; assocMsg keeps the message
	 * that activity returns, which is sent as-is as the end command.
	 */
	private String assocResponse, assocMsg;
	
	/**
	 * Computed by AddZoneTask and reused by sendConfigRequests as the base address while isNewZone
	 * is true, since the new zone cannot yet be found by an OPS query.
	 */
	private int newZoneAddress;
	
	private Button assocButton, delAllButton, advancedButton;

	//Handler.
	private UiHandler handler;
			
	/**
	 * Holds the activity weakly, so a message arriving after the activity is gone is dropped in
	 * handleMessage instead of keeping the activity alive; codes are interpreted by
	 * handleUiMessage.
	 */
	static class UiHandler extends Handler {
		 
		private final WeakReference<ConfigZone> activityRef;
		
		UiHandler(ConfigZone activity) {
			activityRef = new WeakReference<ConfigZone>(activity);
		}
		 
		@Override
		public void handleMessage(Message msg) {
			ConfigZone activity = activityRef.get();
			if (activity != null) {
				activity.handleUiMessage(msg);
			}
		}
	};
	
	/**
	 * Operation selected for one CommandTask run; doInBackground switches on it to pick the send
	 * method, and onPostExecute uses it to pick the follow-up.
	 */
	private enum Command {
		ADD_ZONE,
		ADD_MODULE,
		ASSOC_ACT_START,
		ASSOC_ACT_END,
		DEL_ALL_MOD
	}
	
   /**
    * Result codes meant for handleUiMessage: 2 means no reply, 0 means show the alert prepared
    * here, 15 means the ids match and the zone can be added, and 21 means a database problem,
    * which the handler's default branch ignores.
    */
   private class SyncCheckTask extends AsyncTask <Void, Void, Integer> {
	    	
	    	private ProgressDialog syncProgressDialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
	    	
	        
	        protected Integer doInBackground(Void... nulls) {
	        	String command, response;
	        	String[] respFields;
	        	Cursor cursor = null;
	        	int serverSyncId;
				
	        	
				command = "OPS1/";
				response = app.getComms().queryWithRetries(command, 5, 5000);
				if (response == null) return 2;
				
				// The fields are split before the prefix check so index 2 holds the server id,
				// e.g. "OPOK,OPS1,37" gives respFields[2] = "37".
				respFields = response.split(",");

				if (!response.startsWith("OPOK,OPS1,")) {
					alertBuilder.setTitle(R.string.command_error_title);
					alertBuilder.setMessage(R.string.command_error_msg);
					app.setLoggedIn(true);
					return 0;
				}
				
				// Only an OK_PARAM parse result goes on to the id comparison; any other outcome
				// prepares the generic command error alert.
				switch (ResponseParser.parseResponse(response)) {
					case OK_PARAM:
						serverSyncId = Integer.parseInt(respFields[2]);
						try {
							// Reads the local synchronizationId from the first row of General; an
							// empty table returns 21.
							cursor = app.getDatabase().query("General", new String[]{"synchronizationId"}, null, null, null, null, null);
							
							if (!cursor.moveToFirst())
								return 21;
							
							//App and server synchronization id are not the same; server data synchronization needed.
							if (cursor.getInt(0) != serverSyncId) {
								//Show the dialog and return.
								syncOk = false;
								alertBuilder.setTitle(R.string.resynchronization_title);
								alertBuilder.setMessage(R.string.resynchronization_msg);
								return 0;
							}
							else {
								//Data synchronization unneeded; continue adding zone.
								syncOk = true;
								return 15;
							}
						
						} catch (Exception e) {
							e.printStackTrace();
							return 21;
						}
						finally {
							if (cursor != null && !cursor.isClosed())
								cursor.close();
						}
						
					default:
						alertBuilder.setTitle(R.string.command_error_title);
						alertBuilder.setMessage(R.string.command_error_msg);
						return 0;
				}
			}
	        
	        protected void onPreExecute() {
	        	syncProgressDialog.setMessage(getString(R.string.connecting_activity));
	        	syncProgressDialog.setCancelable(false);
				syncProgressDialog.setIndeterminate(true);
	        	syncProgressDialog.show();
				super.onPreExecute();
	        }
	        
	        /**
	         * A failure to dismiss is only logged so the result code is still posted to the
	         * handler.
	         */
	        protected void onPostExecute(Integer result) {
				try {
					if(syncProgressDialog.isShowing())
						syncProgressDialog.dismiss();
				}
				catch(Exception e) {
					Log.e("ConfigZone", "ChecSyncAsyncTask.onPostExecute()", e);
				}
				
				if (result != null)
					handler.sendEmptyMessage(result);

	        	super.onPostExecute(result);
			}
	    } 
   
   /**
    * param[0] is the confirmed zone name; it returns null on success so onPostExecute resets the
    * counter, and a non-null code goes to handleUiMessage.
    */
   private class AddZoneTask extends AsyncTask <String, Void, Integer> {
	    	
	    	private ProgressDialog addZoneProgressDialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
	    	
	        protected Integer doInBackground(String... param) {
	        	int zoneIndex, freeZoneIndex;
	        	String name = param[0];
	        	String command, response;
				int incSync;
				
				//First need to obtain the address, that is, the index of the zone.
				zoneIndex = Zone.countZones(moduleType, app.getDatabase());
				// countZones gives the number of zones of this type; a negative value is treated
				// as a database failure and reported as 21.
				if (zoneIndex < 0) return 21;
				
				// The existing count doubles as the next index, so 120 or more zones leaves no
				// room and the maximum-zones alert is prepared.
				if (zoneIndex >= 120) {
					//Can't add another zone.
					alertBuilder.setTitle(R.string.max_number_of_zones_title);
					alertBuilder.setMessage(R.string.max_number_of_zones_msg);
					return 0;
				}
				
				//Set the zone address: add 489 to the number of zones for a load zone, 9 otherwise.
				if (moduleType == 200) newZoneAddress = zoneIndex + 489;
				else newZoneAddress = zoneIndex + 9;
				
				//Get the id for the new zone as the lowest available one.
				freeZoneIndex = findFreeZoneId();
				// findFreeZoneId returns 0 on a database error, so only identifiers from 1 to 120
				// are accepted.
				if(freeZoneIndex <= 0 || freeZoneIndex > 120) {
					Log.e("ConfigZone", "Error al obtener el id de la nueva zona a añadir");
					return 21;
				}
				
				// The command pairs the new address with the free identifier, e.g. "OPMW12,4" for
				// address 12 and identifier 4.
				command = "OPMW" + newZoneAddress +"," + freeZoneIndex;
				response = app.getComms().queryWithRetries(command, 5, 5000);
				if (response==null) return 2;
				if (!isOkResponse(response)) {
					alertBuilder.setTitle(R.string.op_err);
					alertBuilder.setMessage(R.string.op_err);
					return 0;
				}
				
				// zone is assigned before insertZone because insertZone reads its identifier from
				// this field.
				zone = new Zone(freeZoneIndex, name);
				if (!insertZone(name)) {
					alertBuilder.setTitle(R.string.op_err);
					alertBuilder.setMessage(R.string.op_err);
					return 0;
				}
				
				//Increase synchronization ID: by 2 for a load zone, by 4 otherwise.
				if (moduleType == 200) incSync = 2;
				else incSync = 4;
				// The local id is raised only after both the remote write and the local insert
				// succeeded, by 2 for a load zone and 4 otherwise.
				app.getDatabase().execSQL("UPDATE General SET synchronizationId = synchronizationId + " + incSync);
				
				//Autoconfigure zone.
				sendConfigRequests(true);			
				
				// The task returns null whatever sendConfigRequests reports, so onPostExecute
				// treats the zone as created once the steps above passed.
				return null;
					
    		}

	        protected void onPreExecute() {
				addZoneProgressDialog.setMessage(getString(R.string.creating_zone));
				addZoneProgressDialog.setCancelable(false);
				addZoneProgressDialog.setIndeterminate(true);
				addZoneProgressDialog.show();
				super.onPreExecute();
	        }
	        
	        protected void onPostExecute(Integer result) {
				try {
					if(addZoneProgressDialog.isShowing())
						addZoneProgressDialog.dismiss();
				}
				catch(Exception e) {
					Log.e("ConfigZone", "AddZoneAzyncTask.onPostExecute()", e);
				}
				
				// A non-null code is handled by handleUiMessage; null means success, so the screen
				// starts the new zone with zero modules and marks the name as set.
				if (result != null)
					handler.sendEmptyMessage(result);
				else {
					moduleCount = 0; //Start from 0 modules when adding a new zone.
					zoneNameSet = true;
					moduleCountView.setText("0");
				}
	        	super.onPostExecute(result);
			}
	    }
   
    /**
     * Takes one Command and returns a SyncResult; thermOutput must be set through setThermOutput
     * before execute, because doInBackground reads it.
     */
    private class CommandTask extends AsyncTask<Command, Command, SyncResult> {
    	
    	private ProgressDialog progressDialog = new ProgressDialog(ConfigZone.this, R.style.MyDialogTheme);
    	private int thermOutput = 0;
    	
 
        protected SyncResult doInBackground(Command... commands) {
        	
        	currentCommand = commands[0];
           
            switch(currentCommand) {    
            case ADD_MODULE:
            	return sendAddModule(thermOutput);
            	
            case ASSOC_ACT_START:
            	return sendAssocStart();
            	
            case ASSOC_ACT_END:
            	return sendAssocEnd(assocMsg);
            	
            case DEL_ALL_MOD:
        		// Reuses sendConfigRequests(false), which writes 0 at this type's module address.
        		// Then the count is reset, the local sync id is bumped by 1 and the zone's local
        		// data is cleared; a local failure turns OPOK into OPER.
        		SyncResult res = sendConfigRequests(false);
        		if(res == SyncResult.OPOK) {
        			//Set the module count to 0, since no modules are there after correctly deleting all.
        			moduleCount = 0;
        			
            		//Set data not synchronized.
            		app.getDatabase().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");

        			if(!zone.clearAssociatedData(app.getDatabase(), moduleType)) {
	    				return SyncResult.OPER;
	    			}
        		}
        		return res;
			default: 
				break;
            }

            return null;
        }


		/**
		 * CONN_ERR and OPER build and show their own alert here; OPOK updates views or starts the
		 * association screen; any other result shows the builder as it was last prepared.
		 */
		protected void onPostExecute(SyncResult result) {
			//Show message dialogs depending on success status.
			try {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch(IllegalArgumentException ex) {
				Log.e("ConfigZone", "ServerCommAsyncTask.onPostExecute()", ex);
			}
			
			try {
				// Showing a dialog for a window that is no longer valid throws BadTokenException,
				// which is only logged.
				switch (result) {
					
					case CONN_ERR:
						alertBuilder.setTitle(R.string.impossible_conn);
						alertBuilder.setMessage(R.string.check_conn);
						alertBuilder.show();
						break;
						
					case OPER:
						alertBuilder.setTitle(R.string.op_err);
						switch(currentCommand) {
							case ADD_MODULE:
								alertBuilder.setMessage(R.string.impossible_add_mod);
								alertBuilder.show();
								break;
								
							case ASSOC_ACT_END:
								alertBuilder.setMessage(R.string.assoc_err);
								alertBuilder.show();
								break;
								
							default:
								alertBuilder.setMessage(R.string.op_err);
								alertBuilder.show();
								break;
						}
						break;
					
					case OPOK:
						switch(currentCommand) {
							case ADD_MODULE:
								moduleCountView.setText(String.valueOf(moduleCount));
								// The first module added enables the association, delete-all and
								// advanced buttons.
								if(moduleCount==1)
									setButtonsEnabled(true);					
								break;
								
							case ASSOC_ACT_START:
								//Start the activity where the actuator readings will be made and pass as the extra the response obtained from
								//the configuration request.
								Intent intent = new Intent(ConfigZone.this, ConfigAssocActList.class);
								intent.putExtra("AssocResp", assocResponse);
								// Request code 1 is the one onActivityResult checks before sending
								// the association end command.
								startActivityForResult(intent, 1);
								break;
								
							case DEL_ALL_MOD:
				        		moduleCountView.setText(String.valueOf(moduleCount));
				        		// After a successful delete the count is 0, so only the add module
				        		// button stays usable.
				        		if(moduleCount==0){
				        			addModuleButton.setEnabled(true);
				        			addModuleButton.setFocusable(true);
				        			setButtonsEnabled(false);
				        		}
								break;
								
							default:
								break;
						}
						break;
						
					default:
						alertBuilder.show();
						break;
					}
			}
			catch (WindowManager.BadTokenException ex) {
				Log.e("ConfigZone", "BadTokenException: " + ex.getMessage());
			}
			
			super.onPostExecute(result);
	    }
		
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.waiting_for_module));
        	progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
        	progressDialog.show();
        	super.onPreExecute();
        }
		
		public void setThermOutput(int power) {
			thermOutput = power;
		}
     }
    
    /**
     * Only type 199 gets the climatization icon; every other type shows the generic equipment
     * icon.
     */
    private void updateIcon() {
    	switch(moduleType) {
    	
    	//Heater (climatization) zone.
    	case 199:
    		zoneIcon.setImageResource(R.drawable.img_climatizacion);
    		break;
    		
    	default:
    		zoneIcon.setImageResource(R.drawable.img_otrosequipos);
    		break;
    	}
    }
    
    /**
     * Dialog texts and the numeric input type travel as Bundle arguments, and the entered power
     * returns through this activity's listener methods; any failure while building the fragment is
     * only printed.
     */
    private void showPowerInputDialog() {
		try {		
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			PowerInputDialog powerInputDialog= new  PowerInputDialog();
			powerInputDialog.setListener(this);
			powerInputDialog.setCancelable(true);
			
	        Bundle b = new Bundle();
	        b.putInt("title",R.string.dialog_introduce_power_title);
	        b.putInt("msg",R.string.dialog_introduce_power_msg);
	        b.putInt("positiveButton",R.string.accept);
	        b.putInt("negativeButton",R.string.dialog_button_discard);
	        b.putInt("inputType", InputType.TYPE_CLASS_NUMBER);

	        powerInputDialog.setArguments(b);
			
	        //Add the dialog fragment to the activity.
			ft.add(powerInputDialog, "input_power");
			ft.commit();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
    }
    
    //Handles the result codes sent by the background tasks.
    private void handleUiMessage(Message msg) {
    	// Code 0 shows the prepared alert, code 2 shows a connection error, and code 15 starts
    	// AddZoneTask with the confirmed zoneName; other codes such as 21 do nothing. isFinishing
    	// guards against showing a dialog on a closing activity.
    	switch (msg.what) {
    	case 0:
    		//Show the already prepared alert.
    		if (!isFinishing())
    			alertBuilder.show();
    		break;
    		
    	case 2:
    		//Connection error.
    		alertBuilder.setTitle(R.string.impossible_conn);
    		alertBuilder.setMessage(R.string.check_conn);
    		if (!isFinishing())
    			alertBuilder.show();
    		break;
    		
    	case 15:
    		//Data synchronized; add the zone.
    		new AddZoneTask().execute(zoneName);
    		break;
    		
    	default:
    		break;
    	}
    }
    
    private boolean isOkResponse (String response) {
    	// Only the prefix is tested, so any reply starting with "OPOK" counts as success whatever
    	// follows.
    	if (response.startsWith("OPOK"))
    		return true;
    	else
    		return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if activity result is as ok and its request code is the one related to assoc activity.
    	if ((resultCode == RESULT_OK) && (requestCode == 1)) {

    		//Get the result data "message".
    		assocMsg = data.getStringExtra("Msg");
    		
    		//Send end of association mode command.
    		new CommandTask().execute(Command.ASSOC_ACT_END);
        }
    	
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Covers the three buttons other than add module; they are enabled only while the zone has at
     * least one module.
     */
    private void setButtonsEnabled(boolean accessible) {
		assocButton.setEnabled(accessible);
		assocButton.setFocusable(accessible);
		
		delAllButton.setEnabled(accessible);
		delAllButton.setFocusable(accessible);
		
		advancedButton.setEnabled(accessible);
		advancedButton.setFocusable(accessible);
    }
    
    /**
     * Must run after onCreate has looked up the views, since every listener is attached to a field
     * set there.
     */
    private void setupListeners() {
    	
    	//Add module button listener.....................................
		addModuleButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Checks run in order: a failed sync check first, then a missing name, then heater
				// zones (199) ask for a power value before adding, while other types add straight
				// away.
				if(isNewZone && !syncOk) {
					alertBuilder.setTitle(R.string.resynchronization_title);
					alertBuilder.setMessage(R.string.resynchronization_msg);
					alertBuilder.show();
					return;
				}
								
				if(!zoneNameSet && isNewZone){
					alertBuilder.setTitle(R.string.check_name);
					alertBuilder.setMessage(R.string.please_first_name);
					alertBuilder.show();
				}
				else
					if (moduleType == 199) {
						showPowerInputDialog();
					}
					else {
						new CommandTask().execute(Command.ADD_MODULE);
					}
			}
		});
		
		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {	
			
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				
				// Any editor action disables add module, and it is enabled again only once a valid
				// name has been confirmed below.
				addModuleButton.setEnabled(false);
				addModuleButton.setFocusable(false);
				
				//Only the key up of the enter key is handled, otherwise two events are captured (key down and key up).
	    		if(actionId == EditorInfo.IME_ACTION_DONE || (event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == 16) && event.getAction() == KeyEvent.ACTION_UP) )
	    		{
	    			//Hide keyboard.
	    			inputManager.hideSoftInputFromWindow(nameInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    			//Set name.
	    			zoneName = nameInput.getText().toString();
	    			
	    			//Name check: not empty, not "".
	    			if(zoneName==null || ((zoneName=zoneName.trim()).equals(""))) {
	    				alertBuilder.setTitle(R.string.check_name);
    					alertBuilder.setMessage(R.string.please_first_name);
    					alertBuilder.show();
    					return false;
	    			}
	    			
	    			//Forbidden characters: , < > &.
	    			zoneName = zoneName.replace(',', ' ');
	    			zoneName = zoneName.replace('<', ' ');
	    			zoneName = zoneName.replace('>', ' ');
	    			zoneName = zoneName.replace('&', ' ');
	    			
	    			// The cleaned name is written back and the cursor is placed at its end.
	    			nameInput.setText(zoneName);
	    			nameInput.setSelection(nameInput.getText().length());
	    			addModuleButton.setEnabled(true);
					addModuleButton.setFocusable(true);
	    			
	    			// The first confirmed name of a new zone starts the sync check; later
	    			// confirmations, once zoneNameSet is true, rename the zone.
	    			if(isNewZone && !zoneNameSet){
	    				//Before adding a new zone, a data synchronization check has to be done. This has to be done here because, in case the data is not synchronized,
	    				//the add zone task should not be invoked.
	    				new SyncCheckTask().execute();
	    			}
	    			else{
	    				//Rename the zone if the name has changed.
	    				if(zone.getName().compareTo(zoneName) != 0) {
	    					// The rename happens only when the text differs from the current name,
	    					// and it changes the local database only.
	    					renameZone(zoneName);
    	    			}
	    			}
	    			
	    			return true;
			    }
	    		return true;
	    	}
		});
		
		assocButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new CommandTask().execute(Command.ASSOC_ACT_START);
			}
		});
		
		delAllButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!isFinishing()) {
					deleteDialogBuilder.show();
				}
			}
		});
		
		advancedButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The advanced screen receives the module type and the current zone object as
				// extras.
				Intent intent = new Intent (ConfigZone.this, AdvancedConfiguration.class);
	    		intent.putExtra("ModuleType", moduleType);
	    		intent.putExtra("Zone", zone);
	    		startActivity(intent);
			}
		});
    }
    
    
    @Override
    public void onNegativeClick(DialogInterface dialog, String key) {
    	try{
			dialog.dismiss();
		}
		catch(Exception e){
			Log.e("ConfigZone", "Exception: " + e.getMessage());
		}
    }

	@Override
	public void onPositiveClick(DialogInterface dialog, EditText input, String key) {
		int powerValue = 0;
        String powerText = input.getText().toString();

        if (powerText != null) {
        	//Check that the value entered is numeric and fits in an integer.
        	try {
        		powerValue = Integer.parseInt(powerText);
        	}
        	catch(Exception ex) {
        		powerValue = 0;
        	}
        	
        	//Close the dialog.
        	try{
    			dialog.dismiss();
    		}
    		catch(Exception e){
    		}
        	
        	CommandTask task = new CommandTask();
        	// thermOutput is handed to sendAddModule as the heater power. Non-heater adds leave it
        	// at 0.
        	task.setThermOutput(powerValue);
        	task.execute(Command.ADD_MODULE);
		}
        else {
        	//Invalid value.
        	Toast.makeText(this, "Error en el valor introducido", Toast.LENGTH_SHORT).show();
        }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
       	setContentView(R.layout.conf_zone);
       	
       	//Get application.
    	app = (NexhoApplication) getApplication();
    	
    	//Initialize handler.
    	handler = new UiHandler(this);
		
		//Init dialogs.
		initDialogs();
		   
    	//Get the extra data sent by the module screen.
    	Intent intent = getIntent();
    	// A missing ModuleType extra yields -1 and the activity closes at once.
    	moduleType = intent.getIntExtra("ModuleType", -1);
    	if (moduleType == -1) {
    		//Close this activity.
    		this.finish();
    		return;
    	}
    	
    	zone = (Zone) intent.getSerializableExtra("Zone");
    	// An absent Zone extra means a new zone is being created.
    	if (zone==null) isNewZone = true;
    	else isNewZone = false;
    	    	
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView textView = (TextView) findViewById(R.id.textTitle);
        setEditTitle(moduleType, textView);
        
        //Get the views.............................................
        zoneIcon = (ImageView) findViewById(R.id.iv_conf_add_zone_icon);
        nameInput = (EditText) findViewById(R.id.et_zone_name);
        moduleCountView = (TextView) findViewById(R.id.tv_n_inst_mod);
        addModuleButton = (Button) findViewById(R.id.b_add_mod);
        assocButton = (Button) findViewById(R.id.b_assoc_act);
        delAllButton = (Button) findViewById(R.id.b_del_all_mod);
        advancedButton = (Button) findViewById(R.id.b_advanced_settings);
        
        // The advanced settings button is shown only when the application settings report
        // isAeroflow.
        if(app.settings.isAeroflow())
        	advancedButton.setVisibility(View.VISIBLE);
        else
        	advancedButton.setVisibility(View.GONE);
        
        updateIcon();
        
        setupListeners();
        
        configureHeaterLabels();
      	
      	// A new zone has no modules, so only add module stays usable.
      	if(isNewZone)
      		setButtonsEnabled(false);
      	
      	else {
      		//Open an already created zone.
      		setButtonsEnabled(true);
      		nameInput.setText(zone.getName());
	
      		//Count the number of associated modules.
      		moduleCount = zone.countModules(app.getDatabase(), moduleType);
      		if (moduleCount < 0) {
      			//Error occurred, close activity.
      			this.finish();
      			return;
      		}
      		moduleCountView.setText(moduleCount+"");
      		
      		//If there are no modules, enable the module add button only.
      		if(moduleCount == 0)
      			setButtonsEnabled(false);
      	}
      	
	}
	
	/**
	 * Heater zones (199) relabel the add button, the delete button and the count caption to refer
	 * to heaters.
	 */
	private void configureHeaterLabels() {
		if(moduleType == 199) {
			addModuleButton.setText(R.string.add_heater);
			delAllButton.setText(R.string.del_all_heaters);
			TextView infoText = (TextView) findViewById(R.id.tv_inst_mod);
			infoText.setText(R.string.number_of_heaters_inst);
		}
	}
	
	/**
	 * Every module type gets the same edit-zone title.
	 */
	private void setEditTitle(int moduleType, TextView textView) {
    	textView.setText(R.string.edit_zone);
	}
	
	/**
	 * Finds the zone's base address and writes 0 at addresses spaced 120 apart. A new zone uses
	 * newZoneAddress, while an existing zone is located in an OPS6 (load) or OPS2 (other) list.
	 * autoConfig writes a whole set of offsets, otherwise one offset chosen by type. moduleCount
	 * is reset on success.
	 */
	private CursorUtils.SyncResult sendConfigRequests(boolean autoConfig) {
		
		int zonePosition=1;
		int moduleAddress;
		String command;
		String response;
		String [] respFields;
		UdpClient comms = app.getComms();
		
		switch(moduleType) {
			case 200:
				if(isNewZone) {
					moduleAddress = newZoneAddress;
				}
				else {				
					command = "OPS6/";
					response = comms.queryWithRetries(command, 5, 5000);
					
					if(response == null)
						return CursorUtils.SyncResult.CONN_ERR;
					if(!isOkResponse(response))
						return CursorUtils.SyncResult.OPER;
					if(!response.startsWith("OPOK,OPS6,"))
						return CursorUtils.SyncResult.OPER;
					
					//FIND ZONE IDENTIFIER
					respFields = response.substring("OPOK,OPS6,".length()).split(",");
					//Zone identifier is 1 based.
					while(zonePosition<=respFields.length && !(Integer.parseInt(respFields[zonePosition-1])==zone.getIdentifier()))
						zonePosition++;
					
					if(zonePosition>respFields.length)
						return CursorUtils.SyncResult.OPER;
					
					moduleAddress = zonePosition + 488;
				}
				
				// A load zone always writes a single address one step of 120 above its base.
				command = "OPMW" + (moduleAddress+120) + ",0";
				response = comms.queryWithRetries(command, 5, 5000);
				if (response==null) return CursorUtils.SyncResult.CONN_ERR;
				if (!isOkResponse(response)) return CursorUtils.SyncResult.OPER;
				
				break;
				
			default:
				if(isNewZone) {
					moduleAddress = newZoneAddress;
					command = "";
				}
				else {
					command = "OPS2/";
					response = comms.queryWithRetries(command, 5, 5000);
					
					if(response == null)
						return CursorUtils.SyncResult.CONN_ERR;
					if(!isOkResponse(response))
						return CursorUtils.SyncResult.OPER;
					if(!response.startsWith("OPOK,OPS2,"))
						return CursorUtils.SyncResult.OPER;
					
					//WE SEARCH FOR THE ZONE IDENTIFIER
					//FIRST WE GET THE FIELDS
					respFields = response.substring("OPOK,OPS2,".length()).split(",");
					//Zone identifier is 1 based.
					while(zonePosition<=respFields.length && !(Integer.parseInt(respFields[zonePosition-1])==zone.getIdentifier()))
						zonePosition++;
					
					if(zonePosition>respFields.length)
						return CursorUtils.SyncResult.OPER;
					
					moduleAddress = zonePosition + 8;
				}
				
				if(autoConfig) {
					//AUTOCONFIG WAS REQUESTED; SEND MODULE 2-4.
					for(int i=1;i<=3;i++){
						command = "OPMW" + (moduleAddress + i*120) + ",0";
						response = app.getComms().queryWithRetries(command, 5, 5000);
						if (response==null) return CursorUtils.SyncResult.CONN_ERR;
						if (!isOkResponse(response)) return CursorUtils.SyncResult.OPER;
					}
					
					//AND THE LOADS 1-10.
					for(int i=1;i<=10;i++){
						command = "OPMW" + (moduleAddress + 5*120 + i*120) + ",0";
						response = app.getComms().queryWithRetries(command, 5, 5000);
						if (response==null) return CursorUtils.SyncResult.CONN_ERR;
						if (!isOkResponse(response)) return CursorUtils.SyncResult.OPER;
					}
				} else {
					//The address offset depends on the module type.
					if(moduleType == 199)
						command = "OPMW" + (moduleAddress + 120) + ",0";
					else if(moduleType == 201)
						command = "OPMW" + (moduleAddress + 2*120) + ",0";
					else if(moduleType == 202)
						command = "OPMW" + (moduleAddress + 3*120) + ",0";
					
					response = comms.queryWithRetries(command, 5, 5000);
					if (response==null) return CursorUtils.SyncResult.CONN_ERR;
					if (!isOkResponse(response)) return CursorUtils.SyncResult.OPER;
				}
				
				break;
			}
		//Reset the module count.
		moduleCount = 0;
		
		return CursorUtils.SyncResult.OPOK;
	}
	
	 /**
	  * Builds "OPZA" with type, identifier, current count and 1, e.g. "OPZA199,4,2,1/"; the call
	  * passes 45000 where the other queries pass 5000, and the reply is kept for the association
	  * screen.
	  */
	 private CursorUtils.SyncResult sendAssocStart() {
	    	String command, response;
			int zoneId;
	    	
	    	//First of all, get the zone identifier.
			zoneId = zone.getIdentifier();

			command = "OPZA" + moduleType + "," + zoneId + "," + moduleCount + "," + 1 + "/";
			response = app.getComms().queryWithRetries(command, 5, 45000);

			if(response==null) return CursorUtils.SyncResult.CONN_ERR;
			if (!isOkResponse(response)) return CursorUtils.SyncResult.OPER;
			
			//A valid response has been received; keep it for the association screen.
			assocResponse = response;
			
			return CursorUtils.SyncResult.OPOK;
	    }
	 
	 
	 /**
	  * Sends the count the zone will have after the add, e.g. a heater with identifier 4, two
	  * modules and power 1500 sends "OPZI199,4,3,1500/"; this uses sendCommand rather than
	  * queryWithRetries.
	  */
	 private CursorUtils.SyncResult sendAddModule(int thermOutput) {
		 	String command, response;
		 	String unitsText;
			int zoneId;
			int newModuleCount;
			
			//First of all, get the zone identifier.
			zoneId = zone.getIdentifier();
    		newModuleCount = moduleCount + 1;
    		
			if(moduleType == 199)
				command = "OPZI" + moduleType + "," + zoneId + "," + newModuleCount + "," + thermOutput + "/";
			else
				command = "OPZI" + moduleType + "," + zoneId + "," + newModuleCount + "/";
			
			response = app.getComms().sendCommand(command, 44, 2000);
			if(response==null) return CursorUtils.SyncResult.CONN_ERR;
			
			
			if(!isOkResponse(response)) return CursorUtils.SyncResult.OPER;

			if(moduleType == 199)
			{
				// %04d pads the power to four digits, e.g. 75 becomes "0075", giving
				// "R#4#3#0#0*UG0075/"; the reply is not checked.
				command = "R#"+zoneId+"#"+newModuleCount+"#0#0*UG"+String.format(Locale.UK, "%04d",thermOutput)+"/";
				app.getComms().queryWithRetries(command, 5, 5000);
			}
			
			//Update the module count.
			moduleCount = newModuleCount;
    		
    		//Also add module to the database.
    		if(!insertModule()) {
    			//We cannot continue; close the activity.
    			finish();
    		}
    		
    		if(moduleType == 199){
    			//Get the heating units from the heater.
    			SharedPreferences sharedPref = IdPreferences.getPrefs(ConfigZone.this);
    			
    			// heating_units is queried only while the preference is absent (-1); 39 is kept
    			// when there is no reply or the number cannot be parsed, and it is stored either
    			// way.
    			if(sharedPref.getInt("heating_units", -1) == -1) { //Only needed at the first heater added, since the response will be the same for all heating modules.
	    			int heatingUnitValue = 39;
	    			
	    			command = "R#"+zone.getIdentifier()+"#"+moduleCount+"#0#0*?E#1#224" +"/";
	    			String heatingUnitsResp = app.getComms().queryWithRetries(command, 5, 5000);
	    			
	    			if(heatingUnitsResp != null) {
	    				SyncResult syncResult = ResponseParser.parseResponse(heatingUnitsResp);    				
	    				switch(syncResult) {
							case OK_PARAM:
								// Takes the text after the first "OK,", e.g. a reply containing
								// "OK,2" yields 2.
								unitsText = heatingUnitsResp.substring(heatingUnitsResp.indexOf("OK,") + 3);
								try{
									heatingUnitValue = Integer.parseInt(unitsText);
								}
								catch(NumberFormatException e){
									Log.e("ConfigZone", "Error al parsear el entero que indica el tipo de unidades de clima", e);
								}
								
								break;
							default:
								break;
	    				}
	    			}
	    			
	    			SharedPreferences.Editor editor = sharedPref.edit();
					editor.putInt("heating_units", heatingUnitValue);
					editor.commit();
    			}
    		}
    		
    		//Increase the synchronization ID to tell the app that the data has changed.
    		app.getDatabase().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
    		
    		// For heaters the climatization programs sync id in General is set to 0.
    		if (moduleType == 199) {
    			ContentValues gv= new ContentValues();
				gv.put("programsClimaSyncId",0);
				app.getDatabase().update("General", gv,null, null);
    		}
    		
						
			return CursorUtils.SyncResult.OPOK;
		}
	 
	 /**
	  * Sends the message returned by the association screen as-is, and only an "OPOK" prefix
	  * counts as success.
	  */
	 private CursorUtils.SyncResult sendAssocEnd(String msg) {
	    	String response;
	    	
			response = app.getComms().queryWithRetries(msg, 5, 5000);
			if(response==null) return CursorUtils.SyncResult.CONN_ERR;
			
			if(!response.startsWith("OPOK")) return CursorUtils.SyncResult.OPER;
			
			return CursorUtils.SyncResult.OPOK;
	    }
	 
	 /**
	  * Load zones (200) store modules in ModuleLoad and every other type in Module, one row with
	  * the type and the zone identifier.
	  */
	 private boolean insertModule() {
		 	String command, table;
			int zoneId;
			
			//Set the table where to insert the module to.
			if (moduleType == 200) table="ModuleLoad";
			else table="Module";
			
			//First of all, get the zone identifier.
			zoneId = zone.getIdentifier();
			
			
			try {
				//Execute insertion sentence.
				command = "INSERT INTO " + table + " (moduleType, associatedZone) values ( " + moduleType + ", " + zoneId + ")";
				app.getDatabase().execSQL(command);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
				return false;
			}
			
			return true;
	}
	 
	 /**
	  * insertOrThrow raises SQLiteException on a failed insert, for example a constraint
	  * violation, which is turned into false.
	  */
	 private boolean insertZone(String name) {
			String table;
			
			//Set the table where to insert the zone to.
			if (moduleType == 200) table="ZoneLoad";
			else table="Zone";
			
			try {
				ContentValues cv = new ContentValues();
				cv.put("identifier", zone.getIdentifier());
				cv.put("name", name);
				app.getDatabase().insertOrThrow(table, null, cv);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
				return false;
			}
			
			return true;
	}
	
	/**
	 * Walks the identifiers in ascending order to find the first gap. Examples: 1,2,4 gives 3;
	 * 1,2,3 gives 4; an empty table gives 1; duplicates such as 1,1,2 give 3 because values below
	 * idx are skipped; an exception gives 0.
	 */
	private int findFreeZoneId() {
		int idx = 1; //This is the identifiers' base: they are 1-based.
		int nColumnIdentifier; 
		Cursor cursor = null;
		String cName;
		String table;
		
		if(moduleType == 200)
			table = "ZoneLoad";
		else
			table = "Zone";
		
		try {
			cName = "identifier";
			cursor = app.getDatabase().query(table, new String[] { cName }, null, null, null, null, cName + " ASC");
						
			if(cursor == null)
				return 1;
			
			nColumnIdentifier = 0;
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					if(cursor.getInt(nColumnIdentifier) == idx)
						idx++;
					else if(cursor.getInt(nColumnIdentifier) > idx)
						return idx;
					
					cursor.moveToNext();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		finally {
			if (cursor!=null && !cursor.isClosed())
				cursor.close();
		}
		
		//If there are no more zones. return base identifier.
		return idx;
	}
	 
	//Renames a zone in the local DB.
	private void renameZone(String name) {
		// The in-memory zone is renamed only after the database update succeeds; on failure the
		// error is printed and the old name stays.
		String table;
		ContentValues cv;
		int identifier;
		
		if (moduleType == 200) table="ZoneLoad";
		else table="Zone";
		
		//Get zone identifier.
		identifier = zone.getIdentifier();
		
		try {
			cv = new ContentValues();
			cv.put("name", name);
			app.getDatabase().update(table, cv, "identifier=" + identifier, null);
			zone.setName(name);
		}
		//Catch exception.
		catch (SQLiteException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Both builders are reused for every display; the delete dialog's yes button starts the
	 * DEL_ALL_MOD task and its no button does nothing.
	 */
	private void initDialogs() {		
		//Init general alert builder.
		alertBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		alertBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		
		
		//Init delete dialog.
		deleteDialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		deleteDialogBuilder.setTitle(R.string.delete);
		deleteDialogBuilder.setMessage(R.string.want_to_delete);
		deleteDialogBuilder.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		deleteDialogBuilder.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				new CommandTask().execute(Command.DEL_ALL_MOD);
			}
		});
	}
	
	/**
	 * Every pause stores the current zone as the result, so the caller receives the created or
	 * renamed zone however the screen is left.
	 */
	@Override
	protected void onPause() {
		Intent intent = new Intent();
		intent.putExtra("Zone", zone);
		setResult(RESULT_OK, intent);
		super.onPause();
	}
	
    @Override
    protected void onResume() {

    	// A new zone asks for the keyboard on the name field; an existing zone keeps it hidden.
    	if(isNewZone) {
    		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		inputManager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
    	}
    	else {
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    		//Go with the edittext cursor to the end.
    		nameInput.setSelection(nameInput.getText().length());
    	}
    	
    	super.onResume();
    	
    	//Restart from the main activity when coming back from background.
        if (ActivityLifecycleTracker.isInBackground()) {
        	// After the app returns from the background, the tracker flag is cleared and
        	// makeRestartActivityTask clears the task so MainActivity starts fresh.
        	ActivityLifecycleTracker.resetBackgroundFlag();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
            startActivity(mainIntent);
        }
    }
}
