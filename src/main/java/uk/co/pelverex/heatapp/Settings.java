/*
 * Shows the settings menu, whose buttons open the communications, passwords, holidays and Alexa
 * screens. When app.settings.isAeroflow() is true, onCreate runs a StatusTask that sends "OPF/" to
 * the device in the background while a progress dialog is shown. The task's integer result goes
 * through SettingsHandler to handleResult on the UI thread. Result 14 means the task has stored
 * firmwareVersion, so applyFirmwareVersion may reveal the Alexa row and save the number. Results 1
 * and 2 show the shared error dialog. onResume sends the user back to MainActivity when the
 * lifecycle tracker reports the app was in the background.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class Settings extends Activity {

	private NexhoApplication app = null;
	
    private AlertDialog.Builder dialogBuilder;
    
    private List<Zone> devices = new ArrayList<Zone>();
       
    private Button holidaysButton;
    private Button passwordButton;
    private SettingsHandler handler;
    private Button commButton;
    private Button alexaButton;

	/**
	 * Written by StatusTask on its worker thread and read on the UI thread only after result 14
	 * arrives through the handler.
	 */
	private String firmwareVersion = null;
	private LinearLayout alexaLayout;
    
    private void applyFirmwareVersion() {
		try {
			// Keeps only the digits, so "v1.90.515" becomes 190515. A null or digit-free string,
			// or more digits than an int holds, throws here; the empty catch then leaves both the
			// layout and the preferences unchanged.
			Integer ver = Integer.valueOf(firmwareVersion.replaceAll("\\D+", ""));
			
			// Below 190515 the Alexa row stays GONE, as onCreate left it.
			if(ver>=190515) {
				alexaLayout.setVisibility(android.view.View.VISIBLE);
			}
			
			Context mContext = getApplicationContext();
			SharedPreferences shPref = mContext.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = shPref.edit();
			// The parsed number is saved whether or not it passes the threshold above.
			editor.putInt("firmwVersion", ver);
			editor.commit();
			
		} catch (Exception e) {
		}
    }

	private void buildErrorDialog() {
		dialogBuilder = new AlertDialog.Builder(this,R.style.MyDialogTheme);
		dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

    /**
     * Receives result codes posted by StatusTask through SettingsHandler. Each isFinishing() check
     * avoids showing a dialog on an activity that is closing.
     */
    private void handleResult(Message message){
    	 
    	switch(message.what){
    	
	    	case 0:
	    		if(!isFinishing()) dialogBuilder.show();
	    		break;
	    		
	    	case 1: //Command failed
	    		// setTitle and setMessage change the one shared builder, so case 0 shows whatever
	    		// title and message were set last.
	    		dialogBuilder.setTitle(R.string.command_error_title);
	    		dialogBuilder.setMessage(R.string.command_error_msg);
	    		if(!isFinishing()) dialogBuilder.show();
	    		break;
	    		
	    	case 2: //Impossible Connection
	    		dialogBuilder.setTitle(R.string.impossible_conn);
	    		dialogBuilder.setMessage(R.string.check_conn);
	    		if(!isFinishing()) dialogBuilder.show();
				break;
				
			case 14: //Firmware version received
				applyFirmwareVersion();
	    		break;
    	}	
    }
    
    private void bindButtons() {
    	commButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				Intent intent = new Intent(Settings.this, SettingsCommunications.class);
				startActivity(intent);
			}       
	    });
    	
    	passwordButton.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				// Only the passwords screen is blocked while the app is offline; the other buttons
				// always open their screens.
				if ( app.isOffline() ) return;
				Intent intent = new Intent(Settings.this, SettingsPasswords.class);
				startActivity(intent);
			}       
	    });
    	
    	holidaysButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.this, SettingsHolidays.class);
				startActivity(intent);
			}       
		});
    	
    	alexaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Settings.this, SettingsAlexaLogin.class);
				startActivity(intent);
			}       
		});
    }

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings);
        
        buildErrorDialog();  // AlertDialog.Builder for all errors
        
        app = (NexhoApplication) this.getApplication();
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView tv = (TextView) findViewById(R.id.textTitle);
        tv.setText(R.string.configuration_title);
        
        commButton = (Button) findViewById(R.id.b_settings_comm);
        passwordButton = (Button) findViewById(R.id.b_settinsg_pwd);
        holidaysButton = (Button) findViewById(R.id.b_settings_holidays);
        alexaButton = (Button) findViewById(R.id.b_settings_alexa_setup);
        
        bindButtons();    
        
        alexaLayout = (LinearLayout) findViewById(R.id.ll_alexa);
        alexaLayout.setVisibility(android.view.View.GONE);
        
        // The handler is created before the task runs, because onPostExecute posts to it. Outside
        // this branch no query is made.
        if(app.settings.isAeroflow()) {
        	handler = new SettingsHandler(this);
    		StatusTask statusTask = new StatusTask();
			statusTask.execute();
			
			holidaysButton.setVisibility(android.view.View.VISIBLE);
			
			devices = Zone.loadModuleZones(app.getDatabase(), 199);
    	
	    	// Only a null result disables the holidays button; an empty list leaves it enabled.
	    	if(devices==null) {
	    		holidaysButton.setEnabled(false);
	    		holidaysButton.setFocusable(false);
	    	}		

        } else {
        	holidaysButton.setVisibility(android.view.View.GONE);
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		// restart from the main screen when the tracker flag is set
		if ( ActivityLifecycleTracker.isInBackground() ) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			// makeRestartActivityTask clears the current task and starts MainActivity as its root.
			startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class).getComponent()));
		}
	}
    
	private class StatusTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Built when the task is constructed, which happens on the UI thread in onCreate.
		 */
		private ProgressDialog progressDialog = new ProgressDialog(Settings.this,R.style.MyDialogTheme);
		
		@Override
		protected Integer doInBackground(Void... params) {
			String response = app.getComms().queryWithRetries("OPF/", 5, 5000);
			
			// No reply maps to code 2, which shows the connection error.
			if(response==null) {											// null, timeout
				return 2;
			} else {
				
				String opt[] = response.split(",");
				
				switch(ResponseParser.parseResponse(response)) {
				
					case OK_PARAM:
						// A reply with fewer than four comma-separated fields counts as a failure.
						// Otherwise the second field becomes the firmware version.
						if(opt.length<4)		return 1;						
						
						firmwareVersion = opt[1];
						return 14;												
						
					default:
						return 1;
				}		
			}
		}
		
		@Override
		protected void onPostExecute(Integer results) {
			// If the dialog's window is already gone, dismiss can throw IllegalArgumentException,
			// which is logged rather than allowed to crash the activity.
			try {
				if (progressDialog.isShowing()) {
				    progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				Log.e("Settings", "QueryAsyncTask.onPostExecute()", e);
			}		
			
			// Posting the code through the handler makes handleResult run from the main thread's
			// message queue.
			if(results!=null) handler.sendEmptyMessage(results);
			
			super.onPostExecute(results);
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
    
	
    static class SettingsHandler extends Handler {
 		
 		/**
 		 * A weak reference, so a pending message does not keep a destroyed activity alive. If the
 		 * activity has been collected, the message is dropped.
 		 */
 		private final WeakReference<Settings> settingsRef;
 		
 		SettingsHandler(Settings settings) {
 			settingsRef = new WeakReference<Settings>(settings);
 		}
 		
 		@Override
 		public void handleMessage(Message message) {
 			Settings settings = settingsRef.get();
 			
 			if (settings != null) {  
 				settings.handleResult(message);
 			}
 		}
 	 }
}
