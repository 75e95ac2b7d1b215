/*
 * Lists the stored zones of one module type and deletes the chosen zone on the device and in the
 * local database. A tap stores the zone in selectedZone and asks for confirmation. DeleteZoneTask
 * then runs deleteZone off the UI thread, which finds the zone's position in the device's
 * identifier list, sends an OPMW command derived from that position, bumps synchronizationId and
 * clears the zone's local data. Errors are posted through ZoneHandler as dialog ids so the dialogs
 * are shown on the UI thread, and the command-error dialog's OK retries the deletion.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class ConfigDeleteZone extends ListActivity {
	
	private int moduleType;
	/**
	 * Reloaded from the database on every resume; the adapter shares this list, so a removal shows
	 * after notifyDataSetChanged.
	 */
	private List<Zone> zones;
	/**
	 * The zone chosen in the list; the confirmation dialog, the retry dialog and the task all act
	 * on it.
	 */
	private Zone selectedZone;
	private ZoneAdapter zoneAdapter;
	private ZoneHandler handler;
	private NexhoApplication app = null;
	
	// Handler messages: what 0 shows dialog arg1 (3 connection error, 2 command error)
	private boolean sendDeletion(Zone zone) {
		// The 1-based position of the zone in the device's reply; it ends one past the list length
		// when the identifier is absent.
		int zonePos = 0;
		int startPos = 0;
		UdpClient comms = app.getComms();
		if (moduleType == 200) {
			// Type 200 looks up its zones with OPS6 and every other type uses OPS2, each query
			// with 5 tries and a 5000 wait.
			String response = comms.queryWithRetries("OPS6/", 5, 5000);
			if (response == null) {
				// A null reply posts dialog 3; a reply that is not OPOK or has the wrong prefix
				// posts dialog 2.
				handler.obtainMessage(0, 3, 0).sendToTarget();
				return false;
			}
			if (!isOkResponse(response) || !response.startsWith("OPOK,OPS6,")) {
				handler.obtainMessage(0, 2, 0).sendToTarget();
				return false;
			}
			// The first 10 characters are the fixed "OPOK,OPS6," prefix, and the rest is a
			// comma-separated identifier list.
			String[] available = response.substring(10).split(",");
			for (zonePos = 1; zonePos <= available.length; zonePos++) {
				if (Integer.parseInt(available[zonePos - 1]) == zone.getIdentifier())
					break;
			}
			if (zonePos > available.length) {
				handler.obtainMessage(0, 2, 0).sendToTarget();
				return false;
			}
			// Type 200 numbers start from 488, so with the shared +120 below, zonePos 3 sends
			// "OPMW611,0".
			startPos = 488 + zonePos;
		} else {
		    String response = comms.queryWithRetries("OPS2/", 5, 5000);
            if (response == null) {
                handler.obtainMessage(0, 3, 0).sendToTarget();
                return false;
            }
            if (!isOkResponse(response) || !response.startsWith("OPOK,OPS2,")) {
				handler.obtainMessage(0, 2, 0).sendToTarget();
				return false;
            }
            String[] available = response.substring(10).split(",");
            for (zonePos = 1; zonePos <= available.length; zonePos++) {
                if (Integer.parseInt(available[zonePos - 1]) == zone.getIdentifier())
                    break;
            }
            if (zonePos > available.length) {
                handler.obtainMessage(0, 2, 0).sendToTarget();
                return false;
            }
            // The type's block follows at +120 (199), +240 (201) or +360 (202), so zonePos 2 of a
            // heater zone sends "OPMW130,0".
            startPos = 8 + zonePos;
            if (moduleType == 201) startPos += 120;
            else if (moduleType == 202) startPos += 240;
        }
		// Send deletion request
        startPos += 120;
		String response = comms.queryWithRetries("OPMW" + startPos + ",0", 5, 5000);
		if (response == null) {
			handler.obtainMessage(0, 3, 0).sendToTarget();
			return false;
		}
		if (!isOkResponse(response)) {
		    handler.obtainMessage(0, 2, 0).sendToTarget();
		    return false;
		}
		// The counter is raised only after the device accepts the write.
		app.getDatabase().execSQL("UPDATE General SET synchronizationId = synchronizationId + 1");
		return true;
	}
	
	private boolean deleteZone(Zone zone) {
		if (sendDeletion(zone)) {
			// Local data is cleared only after the device has confirmed, and a failure here also
			// posts the command-error dialog.
			if (selectedZone.clearAssociatedData(app.getDatabase(), moduleType))
				return true;
			else {
				handler.obtainMessage(0, 2, 0).sendToTarget();
				return false;
			}
		} else return false;
	}
	
	private void showDialogFromMessage(Message msg) {
		switch (msg.what) {
		case 0:
			// arg1 holds the dialog id
			showDialog(msg.arg1);
			break;
		}
	}

	private boolean isOkResponse(String response) {
		if (response.startsWith("OPOK")) {
			return true;
		} else return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu_with_header);
		app = (NexhoApplication) this.getApplication();
		handler = new ZoneHandler(this);
		// Without a ModuleType extra the screen closes at once.
		moduleType = getIntent().getIntExtra("ModuleType", -1);
		if (moduleType == -1) {
            finish(); return;
        }
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		TextView titleText = (TextView) findViewById(R.id.textTitle);
		Zone.setTitleForType(moduleType, titleText);
		TextView tvHeader = (TextView) findViewById(R.id.tv_simple_list_header);
		tvHeader.setText(R.string.select_zone_to_delete);
	}
	
    private class DeleteZoneTask extends AsyncTask<Zone, Void, Boolean> {
    	
    	/**
    	 * Created with each task, so every run and every retry gets its own non-cancelable
    	 * spinner.
    	 */
    	private ProgressDialog progress = new ProgressDialog(ConfigDeleteZone.this, R.style.MyDialogTheme);
    	
        @Override
        protected Boolean doInBackground(Zone... params) {
            return deleteZone(params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Any exception while dismissing is logged rather than thrown, so the list update
            // below still runs.
            try {
                if (progress.isShowing())
                    progress.dismiss();
            } catch (Exception e) {
                Log.e("ConfigDeleteZone", "Excepción", e);
            }
            // Only a successful deletion removes the zone from the shared list and refreshes the
            // rows.
            if (result) {
                zones.remove(selectedZone);
                zoneAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progress.setMessage(getString(R.string.checking));
            progress.setCancelable(false);
            progress.setIndeterminate(true);
            progress.show();
            super.onPreExecute();
        }
    	
     }
    
	/**
	 * Dialog 1 confirms the deletion, 2 reports a command error and retries on OK, and 3 reports a
	 * connection failure; the activity creates each id once and reuses it for later showDialog
	 * calls.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		try {
			switch (id) {
			case 3:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false)
					.setTitle(R.string.impossible_conn)
					.setMessage(R.string.check_conn) 
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {  }})
					.create();
			case 2:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false)
					.setTitle(R.string.command_error_title)
					.setMessage(R.string.command_error_msg)
					.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							new DeleteZoneTask().execute(selectedZone);
						}
					})
					.create();
			case 1:
				return new AlertDialog.Builder(this, R.style.MyDialogTheme)
					.setCancelable(false)
					.setTitle(R.string.delete)
					.setMessage(R.string.want_to_delete)
					.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							new DeleteZoneTask().execute(selectedZone);
						}
					})
					.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { }
					})
					.create();
			default: 
				return super.onCreateDialog(id);
			}
		} catch (WindowManager.BadTokenException e) {
			Log.e("ConfigDeleteZone", "BadTokenException: " + e.getMessage());
		}
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		selectedZone = (Zone) l.getItemAtPosition(position);
		showDialog(1);
	}
	
    @Override
    protected void onResume() {
    	// Reloading here refreshes the list each time the screen returns; a null result keeps the
    	// previous adapter.
    	zones = Zone.loadModuleZones(app.getDatabase(), moduleType);
		if (zones != null) {
			zoneAdapter = new ZoneAdapter(this, zones);
			setListAdapter(zoneAdapter);
		}
        super.onResume();
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
			Intent sIntent = Intent.makeRestartActivityTask(mStartActivity.getComponent());
			startActivity(sIntent);
		}
    }
	
	private class ZoneRowHolder {
		Zone zone;
		TextView text;
		ImageView icon;
	}
	
	private class ZoneAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		List<Zone> zones;
		
		public ZoneAdapter(Context c, List<Zone> zones) {
			this.zones = zones;
			inflater = LayoutInflater.from(c);
		}
		
		private void setZoneIcon(ImageView icon) {
			if (moduleType == 199)
				icon.setImageResource(R.drawable.ic_temperature);
			else icon.setImageResource(R.drawable.ic_other);
		}
		
		@Override
		public int getCount() {
			return zones.size();
		}

		@Override
		public Object getItem(int location) {
			return zones.get(location);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZoneRowHolder holder;
			// A recycled view without a holder tag is inflated again, as in a new row.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.list_item_entry, null);
				holder = new ZoneRowHolder();
				holder.text = (TextView) convertView.findViewById(R.id.tv_edit_zone_item_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_edit_zone_item_icon);
				convertView.setTag(holder);
			} else holder = (ZoneRowHolder) convertView.getTag();
			holder.zone = (Zone) getItem(position);
			holder.text.setText(holder.zone.getName());
			setZoneIcon(holder.icon);
			convertView.setTag(holder);
			return convertView;
		}
		
	}
	
	static class ZoneHandler extends Handler {
       
		/**
		 * A weak reference, so queued messages don't keep a destroyed activity reachable; messages
		 * for a collected activity are dropped.
		 */
		private final WeakReference<ConfigDeleteZone> activityRef;
        
        ZoneHandler(ConfigDeleteZone activity) {
        	activityRef = new WeakReference<ConfigDeleteZone>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
        	ConfigDeleteZone activity = activityRef.get();
			if (activity != null)
				activity.showDialogFromMessage(msg);
        }
	    
	}
}
