/*
 * Lists each module of the given type in one zone with its current temperature and sensor offset,
 * and lets the user change one module's offset. onCreate sizes the per-module arrays. onResume
 * builds the list of module numbers 1..moduleCount and, on the first load only, runs
 * OffsetWorkerTask to poll every module. Tapping a row opens AdvConfigGetTemp, and
 * onActivityResult keeps the chosen value in pendingOffset and sends it with a second
 * OffsetWorkerTask, which stores it and marks the row on success. The worker fills the shared
 * arrays and dialog builder from its background thread and reports through OffsetHandler.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class AdvConfigOffset extends ListActivity
{
	private NexhoApplication app = null;
    private OffsetHandler handler;
    private AlertDialog.Builder dialogBuilder;

    private OffsetAdapter adapter;
    private List<Integer> moduleIds;
    /**
     * Indexed by list position, which is the module number minus one; offsets are in degrees with
     * one decimal.
     */
    private double[] offsets;
    /**
     * -100 marks a module whose temperature could not be read; any negative value makes the row
     * show "--".
     */
    private double[] currentTemps;
    private boolean[] adjusted; // Have we set an offset?
    /**
     * Set when a module answers ER; the offset pass skips these modules, and their rows are shaded
     * orange.
     */
    private boolean[] unreachable;
    /**
     * The value returned by the picker, held until the send task succeeds and copies it into
     * offsets.
     */
    private Double pendingOffset;
    private boolean firstLoad = true;

    private int selectedModule; // Module number in first row of list is 1
    private int moduleType;
    private int moduleCount;
    private Zone zone;

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_config_offset);
        app = (NexhoApplication) getApplication();
        handler = new OffsetHandler(this);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        Intent thisIntent = getIntent();
        moduleType = thisIntent.getIntExtra("ModuleType", -1);
        if (moduleType == -1) {
            finish();
            return;
        }
        zone = (Zone) thisIntent.getSerializableExtra("Zone");
        // A count of zero or less requests finish(), but the remaining setup still runs with that
        // count.
        moduleCount = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());
        if (moduleCount <= 0)
            finish();

        buildDialog();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.advanced_settings);
        ((TextView)findViewById(R.id.tv_offset_list_header)).setText(R.string.select_module_to_offset);
        adjusted = new boolean[moduleCount];
        unreachable = new boolean[moduleCount];
        offsets = new double[moduleCount];
        currentTemps = new double[moduleCount];
        for (int i=0; i<moduleCount; i++) {
            adjusted[i] = false;
            unreachable[i] = false;
        }
    }


    /**
     * Weak reference so that messages arriving after the activity has been collected are dropped.
     */
    static class OffsetHandler extends Handler {
        private final WeakReference<AdvConfigOffset> activityRef;

        OffsetHandler(AdvConfigOffset advConfigOffset) {
            super();
            activityRef = new WeakReference<>(advConfigOffset);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvConfigOffset advConfigOffset = activityRef.get();
            if (advConfigOffset != null) {
                advConfigOffset.handleResult(msg);
            }
        }
    }

    private void buildDialog() {
        this.dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        this.dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
    }

    /**
     * Codes 0, 1 and 2 all show the alert with whatever title and message the worker last set;
     * other codes such as -127 or 22 show nothing.
     */
    private void handleResult(Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    dialogBuilder.show();
                    break;
                case 1:
                    dialogBuilder.show();
                    break;
                case 2:
                    dialogBuilder.show();
                    break;

            }
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AdvConfigOffset", "BadTokenException: " + ex.getMessage());
        }
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (resultCode == RESULT_OK) {
            if (requestCode == 2) { // Offset temp
            	// -100 is the default used when the picker returns no temperature extra, so no
            	// send happens in that case.
            	double newOffset = data.getDoubleExtra("temperature", -100);
            	if (newOffset == -100) return;
                pendingOffset = newOffset;
                // onResume runs after this callback, rebuilds the adapter and refreshes the list
                // without polling again, because firstLoad is already false.
                new OffsetWorkerTask().execute(1); // Send the new offset
            }
        }
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    // Handles user clicking on an item in the list to set the temperature offset for that sensor
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Items are module numbers counted from 1, so offsets[selectedModule - 1] is the same row
        // as position.
        selectedModule = adapter.getItem(position);
        Intent pickerIntent = new Intent(AdvConfigOffset.this, AdvConfigGetTemp.class);
        pickerIntent.putExtra("temperature", offsets[position]);
        pickerIntent.putExtra("decimals", 1);
        pickerIntent.putExtra("increments", 0.1);
        // The range is -9.9 to 9.9 in steps of 0.1, which fits in one signed byte once multiplied
        // by 10, as sendOffset does.
        pickerIntent.putExtra("max", 9.9);
        pickerIntent.putExtra("min", -9.9);
        pickerIntent.putExtra("off", 0.0);
        // Uses the same 0.05 cutoff that getView applies when it shows an offset as "OFF".
        pickerIntent.putExtra("threshold", 0.05);
        pickerIntent.putExtra("subtitle", getString(R.string.adjust_temperature_sensor));
        startActivityForResult(pickerIntent, 2);
    }

    private class RowViews {
    	TextView heaterName;
        TextView tempValue;
        TextView tempOffset;
    }
    
    private class OffsetAdapter extends BaseAdapter {
        List<Integer> ids;
    	private LayoutInflater	inflater;

        public OffsetAdapter(Context context, List<Integer> moduleIds) {
            ids = moduleIds;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public Integer getItem(int position) {
            return ids.get(position);
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        public long getItemId(int position) {return position;}
        
        public View getView(int position, View convertView, ViewGroup parent) {

        	RowViews holder;
        	
        	// Rows are recycled: the holder is created once per inflated row and reused through
        	// the view tag.
        	if (convertView == null) {
        		convertView = inflater.inflate(R.layout.offsetrow, parent, false);
        		holder = new RowViews();
        		holder.heaterName = (TextView)convertView.findViewById(R.id.tv_heatername);
        		holder.tempValue = (TextView)convertView.findViewById(R.id.tv_tempValue);
        		holder.tempOffset = (TextView)convertView.findViewById(R.id.tv_tempOffset);
        		convertView.setTag(holder);
        	}
        	else {
        		holder = (RowViews)convertView.getTag();
        	}

            if (ids == null)
                return convertView;

        	holder.heaterName.setText(getResources().getString(R.string.modheater) + String.valueOf(ids.get(position)));
            if (currentTemps == null || offsets == null) {
                holder.tempValue.setText("--");
                holder.tempOffset.setText("--");
                return convertView;
            }
        	double temperature = currentTemps[position];
        	holder.tempValue.setTextColor(getResources().getColor(R.color.mainAppTintColor_DARK));
        	// The -100 marker from a failed read, or any negative temperature, falls through to
        	// the "--" branch.
        	if (temperature >= 0) {
                if (adjusted[position]) {
                    // An adjusted row shows its reading in brackets and in the light colour,
                    // because the reading was taken before the new offset was sent.
                    holder.tempValue.setText("( " + String.valueOf(currentTemps[position]) + "\u00baC )");
                    holder.tempValue.setTextColor(getResources().getColor(R.color.mainAppTintColor_LIGHT));
                }
                else
        		    holder.tempValue.setText(String.valueOf(currentTemps[position]) + "\u00baC");
                // Offsets smaller than 0.05 in size display as "OFF" rather than as "0.0".
                if (Math.abs(offsets[position]) < 0.05)
                    holder.tempOffset.setText("OFF");
                else
        		    holder.tempOffset.setText(String.format("%.1f", offsets[position]) + " \u00baC");

        	}
        	else {
        		holder.tempValue.setText("--");
        		holder.tempOffset.setText("--");
        	}
            if (unreachable[position]) {
                holder.tempValue.setBackgroundColor(getResources().getColor(R.color.prog_orange));
                holder.tempOffset.setBackgroundColor(getResources().getColor(R.color.prog_orange));
            }
            else {
                // The background is cleared explicitly because a recycled row may still carry the
                // orange shading from an unreachable module.
                holder.tempValue.setBackgroundResource(0);
                holder.tempOffset.setBackgroundResource(0);
            }

        	return convertView;
        }
   }

    /**
     * The parameter picks the job: 0 polls all modules, 1 sends pendingOffset, and -128 sends a
     * -TU command to the selected module. phase is set on the UI thread in onProgressUpdate and
     * decides what onPostExecute does.
     */
    private class OffsetWorkerTask extends AsyncTask<Integer, Integer, Integer> {

    	private ProgressDialog progressDialog;
    	int phase;
    	private String response = "";
        private int errorCount = 0;
        int index;

    	protected Integer doInBackground(Integer... params) {

    		switch (params[0]) {
    		case -128: {
    			String message = "R#" + zone.getIdentifier() + "#" + selectedModule
    					+ "#0#0*-TU#0#0#0#0#2/";
    			response = app.getComms().sendCommand(message, 5, 5000);
    			// This path publishes no progress, so phase stays at 0 and progressDialog stays
    			// null, and onPostExecute treats the run like a poll.
    			return processResponse(-128);
    		}

    		case 0:
		    	publishProgress(0);
    			return pollChannels();
    			
    		case 1:
		    	publishProgress(1);
    			return sendOffset();
    			
    		default:
	    		dialogBuilder.setTitle(R.string.command_error_title);
	    		dialogBuilder.setMessage(R.string.command_error_msg);
	    		return 0;
    		}
    	}
    	
    	
    	protected void onPostExecute(Integer result) {

    		if (progressDialog != null)
	    		try {
	    			if (progressDialog.isShowing())
	    				progressDialog.dismiss();
	    		}
	    		catch (IllegalArgumentException ex) {
	    			Log.e("AdvConfigOffset", "AsyncWorker", ex);
	    		}

    		if (result != null)
    			handler.sendEmptyMessage(result);
            // The -1 value from processResponse never reaches here, because pollChannels and
            // sendOffset turn it into null.
            switch (phase) {
            case 0:
                if (errorCount > 0)
                {
                    // ER replies during the temperature pass only increment errorCount and let
                    // polling continue; a single alert then reports how many modules failed.
                    dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), errorCount, moduleCount, zone.getName()));
                    handler.sendEmptyMessage(0);
                }
                adapter.notifyDataSetChanged();
                break;
            case 1:
                // Save the offset of the selected sensor
                if (result == null || result == -127) {
                    offsets[selectedModule - 1] = pendingOffset;
                    adjusted[selectedModule -1] = true;
                    adapter.notifyDataSetChanged();
                }
                break;
            }
			super.onPostExecute(result);
     	}
    	
    	@Override
    	protected void onProgressUpdate(Integer... progress) {
    		switch (progress[0]) { 
	    		case 0:
	        		phase = 0;
	    			progressDialog = new ProgressDialog(AdvConfigOffset.this, R.style.MyDialogTheme);
	    			progressDialog.setMessage(getString(R.string.checking));
	    			progressDialog.setCancelable(false);
	    			progressDialog.setIndeterminate(false);
	    			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    			progressDialog.setProgress(0);
	    			// The bar is counted once per module for each pass, and code 99 resets it to
	    			// zero between the two passes.
	    			progressDialog.setMax(moduleIds.size());
                    progressDialog.show();
	        		break;
	    		case 1:
	        		phase = 1;
	    			progressDialog = new ProgressDialog(AdvConfigOffset.this, R.style.MyDialogTheme);
	    			progressDialog.setMessage(getString(R.string.sending_consignment));
                    progressDialog.setCancelable(false);
	    			progressDialog.setIndeterminate(false);
	    			progressDialog.show();
	        		break;
	      		case 99:
	    			progressDialog.setProgress(0);
	    			break;
	        	case 100:
	        		progressDialog.incrementProgressBy(1);
	        		break;
    		}
    		// This calls onPreExecute of the base class, not onProgressUpdate.
    		super.onPreExecute();
    	}

        /**
         * Runs two passes: first ?T reads every temperature, then ?E#0#9 reads the offset of each
         * module not marked unreachable. processResponse returns -1 to mean carry on, and any
         * other value stops the poll and becomes the task result.
         */
        private Integer pollChannels() {
            index = -1;

            for (index = 0; index < moduleCount; index++) {
                publishProgress(100);
                String message = "R#" + zone.getIdentifier()
                        + "#" + (index + 1) + "#0#0*?T/";
                response = app.getComms().sendCommand(message, 5, 5000);
                int ret = processResponse(0);
                if (ret != -1)
                    return ret;
            }

            publishProgress(99);

            for (index = 0; index < moduleCount; index++) {
                publishProgress(100);
                if (unreachable[index])
                    continue;
                String message = "R#" + zone.getIdentifier()
                    + "#" + (index + 1) + "#0#0*?E#0#"
                    + 9 + "/"; // Offset flag returned here
                response = app.getComms().sendCommand(message, 5, 5000);
                int ret = processResponse(1);
                if (ret != -1)
                    return ret;
            }
            return null;
        }

        /**
         * Returns -1 to continue, 2 for no reply, 0 for an error to show, 22 for OK_PARAM on -128
         * and -127 for OK. Per-module writes use index, so cmdType 0 and 1 are only valid inside
         * pollChannels.
         */
        private int processResponse(int cmdType) {
            if (response == null) {

                dialogBuilder.setTitle(R.string.impossible_conn);
                dialogBuilder.setMessage(R.string.check_conn);

                return 2;
            }

            final String reply[] = response.split(",");

            switch (ResponseParser.parseResponse(response)) {

                case ER:

                    switch (cmdType) {
                        case 0:
                            // Temperature pass: the module is marked unreachable and counted, and
                            // polling continues rather than stopping.
                            unreachable[index] = true;
                            currentTemps[index] = -100;
                            errorCount++;
                            break;
                        case 1:
                            unreachable[index] = true;
                            currentTemps[index] = -100;
                            break;
                        case 2:
                            dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), selectedModule, moduleCount, zone.getName()));
                            return 0;
                    }
                    break;
                case OK_PARAM:

                    switch (cmdType) {
                        case -128:
                            return 22;
                        case 0:
                            // Whole degrees and tenths come as separate fields; for example "21"
                            // and "5" give 21.5.
                            currentTemps[index] = Double.valueOf(reply[1]) + Double.valueOf(reply[2]) / 10;
                            break;
                        case 1:
                            // The low byte is read as signed; for example 251 becomes -5, which
                            // gives -0.5 degrees.
                            byte toffset = (byte) (Integer.valueOf(reply[1]) & 255);
                            offsets[index] = toffset / 10.0;
                            break;
                    }

                    break;

                case OK:
                    return -127;
                default:
                    switch (cmdType) {
                        case 0: case 1:
                            currentTemps[index] = -100;
                            break;
                    }
                    dialogBuilder.setTitle(R.string.command_error_title);
                    dialogBuilder.setMessage(R.string.command_error_msg);

                    return 0;
            }
            return -1;

        }

    	private Integer sendOffset() {

            // This is the inverse of the read: -0.5 becomes round(-5.0) = -5, and -5 & 0xff = 251;
            // 1.2 becomes 12.
            int offset = (int) Math.round(pendingOffset * 10.0) & 0xff;

            // Only the selected module is addressed, using the same parameter 9 that the offset
            // pass reads with ?E.
            String message = "R#" + zone.getIdentifier() + "#" + selectedModule
                    + "#" + 0 + "#0*SEP#0#9#" + offset + "/";

            response = app.getComms().sendCommand(message, 5, 5000);

            int ret = processResponse(2);
            if (ret != -1)
                return ret;

            return null;
    	}
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // If the app was flagged as backgrounded, the flag is cleared and the task restarts at
        // MainActivity instead of reloading this list.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
            Intent intent = Intent.makeRestartActivityTask(restartIntent.getComponent());
            startActivity(intent);
        }
        else {
            // The id list and adapter are rebuilt on every resume, while the arrays set up in
            // onCreate keep their polled values.
            moduleIds = new ArrayList<Integer>();
            for (int n = 0; n < moduleCount; n++)
                moduleIds.add(n + 1); // Count modules from 1
            adapter = new OffsetAdapter(this, moduleIds);


            setListAdapter(adapter);
            // Polling happens only on the first resume; later resumes, including the one after the
            // picker returns, only redraw the list.
            if (firstLoad) {
                new OffsetWorkerTask().execute(0);
                firstLoad = false;
            }
            else
                adapter.notifyDataSetChanged();
        }
    }
}
