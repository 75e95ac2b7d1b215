/*
 * Menu of advanced settings for one module in a zone. Most buttons open a settings screen, passing
 * on the ModuleType and Zone extras this screen received. The frost button instead runs ConfigTask
 * to read the anti-frost temperature. A successful read returns -2, which processMessage turns
 * into a temperature editor. The edited value comes back through onActivityResult, which runs
 * ConfigTask again with -3 to write it, and the temperature field carries the value between these
 * steps.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.ResponseParser;

public class AdvancedConfiguration extends Activity implements View.OnClickListener {

    private ConfigHandler handler;

    private int module_type;
    private Zone zone;
    private int module_index;

    private NexhoApplication app = null;
    private AlertDialog.Builder dialog_builder;

    /**
     * Anti-frost temperature in whole degrees; 5 is used until a read succeeds and whenever a read
     * gives a value outside 0 to 17.
     */
    private int temperature = 5;

    private void setupDialog() {
        dialog_builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialog_builder.setPositiveButton(R.string.ok_alertbox,
                new DialogInterface.OnClickListener() {
                    // The OK button only closes the dialog; nothing here finishes the screen from
                    // it.
                    public void onClick(final DialogInterface dialog, int id) {
                    }
                }
        );
    }

    /**
     * Module type 199 gets the temperature label; every other type gets the generic one.
     */
    private void setLabel(int labelType, TextView title) {
        switch (labelType) {
            case 199: title.setText(R.string.temp);
                break;
            default: title.setText(R.string.others);
        }
    }

    static class ConfigHandler extends Handler {
        private final WeakReference<AdvancedConfiguration> activityRef;

        ConfigHandler(AdvancedConfiguration activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvancedConfiguration activity = activityRef.get();
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }

    /**
     * -2 is returned by a successful frost read and opens the editor; 0 and 2 show the prepared
     * dialog. Other task codes, such as -3 and -127, fall through with no action.
     */
    private void processMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0: // Generic error
                case 2: // cannot connect
                    dialog_builder.show();
                    break;

                // The editor is limited to 0 to 17 in steps of 1 with no decimals, matching the
                // range check on the read; request code 1 routes its result to onActivityResult.
                case -2: // open frost config dialog
                    Intent i = new Intent(AdvancedConfiguration.this, AdvConfigGetTemp.class);
                    i.putExtra("temperature", (double) temperature);
                    i.putExtra("decimals", 0);
                    i.putExtra("increments", 1.0);
                    i.putExtra("max", 17.0);
                    i.putExtra("min", 0.0);
                    i.putExtra("off", 0.0);
                    i.putExtra("threshold", 0.05);
                    i.putExtra("subtitle", getString(R.string.anti_ice_temperature));
                    i.putExtra("description", getString(R.string.set_the_temperature));
                    startActivityForResult(i, 1);
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("AdvancedConfiguration", "BadTokenException: " + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(final int request_code, final int result_code, final Intent i) {
        // Only a confirmed edit is written; a cancelled editor changes nothing.
        if (result_code == RESULT_OK)
            switch (request_code) {
                case 1: // If this is the result from the temperature dialog
                    // -100 marks a missing extra. The value is truncated to whole degrees, so 12.7
                    // is written as 12.
                    double t = i.getDoubleExtra("temperature", -100);
                    if (t != -100) {
                        temperature = (int) t;
                        Integer p[] = {-3};
                        new ConfigTask().execute(p);
                    }
            }
        super.onActivityResult(request_code, result_code, i);
    }


    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            // Each settings screen gets the same two extras; AdvConfigWindowSensor and
            // AdvOutputPower close at once if ModuleType is absent.
            case R.id.b_config_windows:
                Intent ii = new Intent(this, AdvConfigWindowSensor.class);
                ii.putExtra("ModuleType", module_type);
                ii.putExtra("Zone", zone);
                startActivity(ii);
                break;

            case R.id.b_config_offset:
                ii = new Intent(this, AdvConfigOffset.class);
                ii.putExtra("ModuleType", module_type);
                ii.putExtra("Zone", zone);
                startActivity(ii);
                break;

            case R.id.b_config_frost:
                // The editor is not opened here; it opens only after the current value has been
                // read.
                Integer p[]={-2};
                new ConfigTask().execute(p);
                break;
                
            case R.id.b_config_holiday:
                ii = new Intent(this, AdvConfigHoliday.class);
                ii.putExtra("ModuleType", module_type);
                ii.putExtra("Zone", zone);
                startActivity(ii);
                break;

            case R.id.b_output_power:
                ii = new Intent(this, AdvOutputPower.class);
                ii.putExtra("ModuleType", module_type);
                ii.putExtra("Zone", zone);
                startActivity(ii);
                break;

            case R.id.b_config_keypadblock:
                ii = new Intent(this, AdvConfigKeypadLock.class);
                ii.putExtra("ModuleType", module_type);
                ii.putExtra("Zone", zone);
                startActivity(ii);
                break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.advanced_configuration);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) this.findViewById(R.id.textTitle);

        app = (NexhoApplication) getApplication();

        handler = new ConfigHandler(this);

        Intent i = getIntent();

        int m = i.getIntExtra("ModuleType", -1);
        if (m != -1) module_type = m;
        else {
            finish();
            return;
        }

        zone = (Zone) i.getSerializableExtra("Zone");

        module_index = app.getDatabaseHelper().countModules(module_type, zone.getIdentifier());
        if (module_index <= 0) finish();

        // first fill the alertdialog components
        setupDialog();

        // module_type also selects the title label.
        setLabel(module_type, title);

        findViewById(R.id.b_config_windows).setOnClickListener(this);
        findViewById(R.id.b_config_offset).setOnClickListener(this);
        findViewById(R.id.b_config_frost).setOnClickListener(this);
        findViewById(R.id.b_config_holiday).setOnClickListener(this);
        findViewById(R.id.b_output_power).setOnClickListener(this);
        findViewById(R.id.b_config_keypadblock).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When ActivityLifecycleTracker reports background, the flag is cleared first and
        // MainActivity is restarted as the root of a fresh task.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(intent.getComponent()));
        }
    }

    /**
     * param[0] selects the command: -2 reads the anti-frost temperature, -3 writes the temperature
     * field, and -128 sends a fixed -TU command.
     */
    private class ConfigTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressdialog;
        private String reply;

        public ConfigTask() {
            progressdialog = new ProgressDialog(AdvancedConfiguration.this, R.style.MyDialogTheme);
            reply = "";
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            String message = "";
            switch (param[0]) {
                case -128:
                    message = "D#" + zone.getIdentifier() + "#" + module_index + "#0#0*-TU#0#0#0#0#2/";
                    // The reply is not checked, and code 22 has no case in processMessage, so
                    // nothing follows.
                    app.getComms().sendCommand(message, 1, 1000);
                    // just send this command without checking the response
                    return 22;

                case -3: // -3 means we're processing the result of the anti-frost temperature dialog
                    // With temperature 7 the message ends SEP#1#20#7/.
                    message = "D#" + zone.getIdentifier() + "#" + module_index + "#0#0*SEP#1#20#" + temperature + "/";
                    break;

                case -2:
                    message = "R#" + zone.getIdentifier() + "#1#0#0*?E#1#20/";
                    break;
            }

            reply = app.getComms().sendCommand(message, 5, 5000);

            if (reply != null) {
                String[] response = reply.split(",");
                switch (ResponseParser.parseResponse(reply)) {
                    case ER:
                        dialog_builder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                response.length - 1, module_index, zone.getName()));
                        // ER posts code 0 itself and returns null so onPostExecute posts nothing
                        // more.
                        handler.sendEmptyMessage(0);
                        return null;

                    case OK_PARAM:
                        switch (param[0]) {
                            case -2:
                                // The read value replaces temperature; 25 or -1 would be reset to
                                // 5 before the editor opens.
                                temperature = Integer.valueOf(response[1]);
                                if ((temperature > 17.0) || (temperature < 0.0)) temperature = 5;
                                break;

                            case -128:
                                return 22; // An OK, is to finish the activity

                            default: break;
                        }
                        // Returns the selector as the code: -2 opens the editor, while -3 has no
                        // case in processMessage, so a successful write shows nothing.
                        return param[0];

                    // -127 has no case either, so a plain OK reply ends silently.
                    case OK: return -127;

                    default: // something messed up
                        dialog_builder.setTitle(R.string.command_error_title);
                        dialog_builder.setMessage(R.string.command_error_msg);
                        // Code 0 shows the command error dialog but leaves the screen open.
                        return 0;
                }

            } else { // cannot connect
                dialog_builder.setTitle(R.string.impossible_conn);
                dialog_builder.setMessage(R.string.check_conn);
                // A null reply is treated as no connection, and code 2 shows the dialog.
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if ((progressdialog != null) && (progressdialog.isShowing())) progressdialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AdvancedConfiguration", "AsyncWorker", e);
            }

            // Posting through the handler means processMessage runs only while the activity is
            // still reachable.
            if (result != null) handler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressdialog.setMessage(getString(R.string.sending_consignment));
            progressdialog.setCancelable(false);
            progressdialog.setIndeterminate(true);
            progressdialog.show();
            super.onPreExecute();
        }
    }
}
