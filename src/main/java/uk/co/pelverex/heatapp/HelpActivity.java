/*
 * Shows the app version, web links, the current connection's address and port, and firmware
 * details read from the controller. onCreate binds the views, then shows an alert if the app is
 * offline or logged in; otherwise it shows the connection info and starts FirmwareQueryTask. The
 * task sends "OPF/", stores the reply fields in activity fields, and posts a result code to
 * HelpHandler. HelpHandler calls showMessage on the UI thread: 14 fills the views and saves the
 * firmware number in preferences, while 1 and 2 show error alerts.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import uk.co.pelverex.heatapp.comms.ServerConfig;
import uk.co.pelverex.heatapp.comms.UdpClient.ConnectionType;
import uk.co.pelverex.heatapp.comms2.ResponseParser;

public class HelpActivity extends Activity {

	
	private NexhoApplication app = null;
	private String logTag = "HelpActivity";
	
	private TextView privacyLink;
	private TextView firmwareView;
	private TextView instIdView;
	private TextView ipView;
	private TextView portView;
	private TextView iduView;
	/**
	 * firmware, instId and idu are written by FirmwareQueryTask in the background and read in
	 * showMessage case 14, after the handler message.
	 */
	private String firmware;
	private String instId;
	private String idu;
	
	private HelpHandler handler;
	private AlertDialog.Builder alertBuilder;

	
	private void buildDialog() {
		this.alertBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		
		this.alertBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
	}
	
	/**
	 * Each case checks isFinishing, so no alert is shown on an activity that is closing.
	 */
	private void showMessage(Message msg) {
		switch(msg.what) {
		case 0:
			// Case 0 shows the builder with whatever title and message it already holds.
			if(!isFinishing())
				alertBuilder.show();
			break;
			
		case 1: // error response to the query
			alertBuilder.setTitle(R.string.command_error_title);
			alertBuilder.setMessage(R.string.command_error_msg);
			if(!isFinishing())
				alertBuilder.show();
			break;
			
		case 2: // no answer to the query
			alertBuilder.setTitle(R.string.impossible_conn);
			alertBuilder.setMessage(R.string.check_conn);
			if(!isFinishing())
				alertBuilder.show();
			break;
			
		case 14: // data read correctly -> update UI
			try {
				// Strips every non-digit, so "v1.23" becomes 123. If no digits are left, or the
				// number overflows an int, the exception is swallowed and the views below are
				// still filled.
				int currentFirmvVersion = Integer.valueOf(firmware.replaceAll("\\D+",""));
				Context context = getApplicationContext();
				// Mode 0 is a private preferences file.
				SharedPreferences appPrefs = context.getSharedPreferences("ShPrefIDs", 0);
				SharedPreferences.Editor editor = appPrefs.edit();
				editor.putInt("firmwVersion", currentFirmvVersion);
				editor.commit();
			}
			catch(Exception e) { }
			
			firmwareView.setText(firmware);
			// The installation view shows instId and idu joined by a slash, and idu also has a
			// view of its own.
			instIdView.setText(instId+"/"+idu);
			iduView.setText(idu);
			break;
		}
	}
	
	
	/**
	 * The two company links open fixed web addresses, and the privacy link opens the address in a
	 * string resource, each through an ACTION_VIEW intent.
	 */
	private void setLinkListeners() {
		findViewById(R.id.tv_web_link1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.firstcompany.example"); 
				startActivity( new Intent(Intent.ACTION_VIEW, uri) );
			}
		});
		
		findViewById(R.id.tv_web_link2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("http://www.secondcompany.example"); 
				startActivity( new Intent(Intent.ACTION_VIEW, uri) );
			}
		});
		
		privacyLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.url_privacy_policy)); 
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		});
	}
	
	
	/** Shows the address and port of the current connection type. */
	private void showConnectionInfo() {
		String address = null;
		// Fallback port; it stays in place when reading the LAN or REMOTE port throws.
		int port = 6653;

		if(app.getComms().getMode() == ConnectionType.LAN) {
			try {
				address = app.getComms().getAddress()+" [L]";
				port = app.getComms().getPort();
			} catch (Exception e) {
				e.printStackTrace();
				// On failure only the mode marker is shown.
				address = "[L]";
			}
		}
		else if(app.getComms().getMode() == ConnectionType.REMOTE) {
			try {
				address = app.getComms().getAddress()+" [PF]";
				port = app.getComms().getPort();
			} catch (Exception e) {
				e.printStackTrace();
				address = "[PF]";
			}
		}
		
		else if(app.getComms().getMode() == ConnectionType.GATEWAY_NODE_JS) {
			// In gateway mode app.getPort() selects a server number from 1 to 5. The displayed
			// port is then replaced by the gateway server's port.
			port = app.getPort();
			switch(port) {
			case 1:
				address = "Server 1 [H1]";
				break;
			case 2:
				address = "Server 2 [O1]";
				break;
			case 3:
				address = "Server 3 [O2]";
				break;
			case 4:
				address = "Server 4 [OP*]";
				break;
			case 5:
				address = "Server 5 [OT*]";
				break;
			default:
				// Any selector outside 1 to 5 is shown as unknown, yet the gateway server port is
				// still used.
				address = "Unknown [?]";
			}
			port = ServerConfig.serverPort;
		}
		
		else {
			address = "? [?]";
		}
		
		// A zero port or an empty address leaves the layout's text in place.
		if(port != 0)
			this.portView.setText(String.valueOf(port));
		if(address != null && !address.equalsIgnoreCase(""))
			this.ipView.setText(address);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.help_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView)this.findViewById(R.id.textTitle)).setText(R.string.help_title);
		
		this.app = (NexhoApplication) this.getApplication();
		this.handler = new HelpHandler(this);
		this.buildDialog();
		this.privacyLink = (TextView)findViewById(R.id.tv_web_link_privacy_policy);
		this.firmwareView = (TextView)findViewById(R.id.tv_help_firmware);
		this.instIdView = (TextView)findViewById(R.id.tv_help_inst_id);
		this.ipView = (TextView)findViewById(R.id.tv_help_ip);
		this.portView = (TextView)findViewById(R.id.tv_help_port);
		this.iduView = (TextView)findViewById(R.id.tv_help_idu);
		
		// On failure, the version view keeps the layout's text.
		try {
			TextView tv = (TextView) findViewById(R.id.tv_version_name);
			tv.setText("v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setLinkListeners();
		
		// The firmware query runs only when the app is neither offline nor logged in; in the other
		// two cases an alert is shown instead.
		if(this.app.isOffline()) {
			this.alertBuilder.setTitle(R.string.resynchronization_title);
			this.alertBuilder.setMessage(R.string.resynchronization_msg);
			this.alertBuilder.show();
		}
		else if(this.app.isLoggedIn()) {
			this.alertBuilder.setTitle(R.string.wrong_installation_title);
			this.alertBuilder.setMessage(R.string.wrong_installation_msg);
			alertBuilder.show();
		}
		else {
			showConnectionInfo();
			new FirmwareQueryTask().execute();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the background restarts the app at MainActivity as a new task.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent intent = Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
		}
	}


	/**
	 * Maps the reply to a handler code: 2 for no reply, 14 for a parameter reply with at least
	 * four fields, and 1 for anything else.
	 */
	private class FirmwareQueryTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog progressDialog;
		
		FirmwareQueryTask() {
			this.progressDialog = new ProgressDialog(HelpActivity.this, R.style.MyDialogTheme);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// Sent with the same arguments as the favorites commands, 5 and 5000.
			String response = app.getComms().queryWithRetries("OPF/", 5, 5000);
	
			if(response == null)
				return 2;
		
			String responseParts[] = response.split(",");
			
			switch(ResponseParser.parseResponse(response)) {
			case OK_PARAM:
				// Fields 1 to 3 are taken and any extra fields are ignored; a reply with fewer
				// than four fields counts as an error.
				if(responseParts.length < 4)
					return 1;
				else {
					firmware = responseParts[1];
					instId = responseParts[2];
					idu = responseParts[3];
					return 14;
				}
				
			case OK:
			case ER:
			default:
				return 1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// The window may already be detached, in which case dismiss throws; the error is
				// logged.
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			} catch(IllegalArgumentException e) {
				Log.e(logTag, "QueryAsyncTask.onPostExecute()", e);
			}
			
			if(result != null)
				handler.sendEmptyMessage(result);
			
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
	
	
	/**
	 * Holds the activity weakly, so a late result from the task is dropped once the activity has
	 * been collected.
	 */
	static class HelpHandler extends Handler
	{
	    private final WeakReference<HelpActivity> activityRef;

	    HelpHandler(HelpActivity activity)
	    {
	    	this.activityRef = new WeakReference<HelpActivity>(activity);
	    }

	    @Override
	    public void handleMessage(Message msg)
	    {
			final HelpActivity thisActivity = activityRef.get();

			if(thisActivity == null)
				return;
			
			thisActivity.showMessage(msg);
	    }
	}
}
