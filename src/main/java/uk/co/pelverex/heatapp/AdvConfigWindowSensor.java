/*
 * Reads a zone module's window-sensor on/off setting over the comms link, shows it in a toggle
 * button, and writes the toggle's state back when Accept is pressed. onCreate checks the
 * ModuleType and Zone extras and the module count, builds the alert dialog and then starts
 * QueryCommTask; pressing Accept starts CommandTask. Each task sends a command in the background,
 * then sets either the dialog's text or sensor_is_on from the reply. It returns a code that
 * onPostExecute posts to SensorHandler, whose processMessage acts on it on the main thread.
 * dialog_builder, sensor_is_on and finish_on_click are shared between the tasks and
 * processMessage.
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
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.ResponseParser;

public class AdvConfigWindowSensor extends Activity implements View.OnClickListener {
    /**
     * Has only an OK button; the tasks set its title and message from the background thread before
     * returning a code, and processMessage shows it.
     */
    private AlertDialog.Builder dialog_builder;
    private SensorHandler handler;

    private int module_type;
    private Zone zone;
    /**
     * Result of countModules for this module type and zone; it must be above zero or onCreate
     * closes the screen. It is sent as the module number in the write command and passed to the ER
     * message format.
     */
    private int module_index;

    private NexhoApplication app = null;

    /**
     * Set by codes 1, 2 and 21 and read only by the dialog's OK button, so after those codes
     * dismissing the dialog also closes the screen; code 0 leaves it open.
     */
    private boolean finish_on_click = false;

    private ToggleButton tb_conf_holiday_date_state;
    /**
     * Written by QueryCommTask from the read reply and copied into the toggle when code 13
     * arrives.
     */
    private boolean sensor_is_on = false;
    
    private void setupDialog() {
        dialog_builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialog_builder.setPositiveButton(R.string.ok_alertbox,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        if (finish_on_click) finish();
                    }
                }
        );
    }

    /**
     * Runs on the main thread through SensorHandler with a code returned by a task; a code without
     * a case, such as -127, does nothing.
     */
    private void processMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0: // Generic error
                    dialog_builder.show(); // show the dialog...
                    break;
                    
                case 1: // "ER" received
                    finish_on_click = true; // close the activity after the user clicks the dialog's ok button
                    dialog_builder.show();
                    break;
                    
                case 2: // cannot connect or command error
                    finish_on_click = true; // close the activity after the user clicks the dialog's ok button
                    dialog_builder.show();
                    break;
                
                case 13: // update views
                    tb_conf_holiday_date_state.setChecked(sensor_is_on);
                    break;

                case 21:
                    finish_on_click = true; // close the activity after the user clicks the dialog's ok button
                    break;

                case 22: // An OK, to finish the activity
                    finish();
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("AdvConfigWindowSensor", "BadTokenException: " + e.getMessage());
        }
    }

    private void initViews() {
        tb_conf_holiday_date_state  = (ToggleButton) this.findViewById(R.id.tb_conf_holiday_date_state);
        this.findViewById(R.id.b_accept).setOnClickListener(this) ;

        // The read starts as soon as the views are bound; until code 13 arrives the toggle keeps
        // its layout state.
        new QueryCommTask().execute();
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.b_accept:
                // Element 0 is the command selector and element 1 the new value; -126 takes
                // CommandTask's default branch, so a checked toggle sends SEP#0#6#1 and an
                // unchecked one SEP#0#6#0.
                Integer p[] = {-126, tb_conf_holiday_date_state.isChecked() ? 1 : 0};
                new CommandTask().execute(p);
                break;

            default: break;
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout set
        // after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_config_window_sensor);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) this.findViewById(R.id.textTitle)).setText(R.string.advanced_settings);

        app = (NexhoApplication) getApplication();

        handler = new SensorHandler(this);

        Intent i = getIntent();
        // -1 marks a missing extra; the screen closes and returns before any other field is set.
        int m = i.getIntExtra("ModuleType", -1);
        if (m != -1) module_type = m;
        else {
            finish();
            return;
        }

        zone = (Zone) i.getSerializableExtra("Zone");

        // A count of zero or less means there is no such module in this zone, so there is nothing
        // to configure.
        module_index = app.getDatabaseHelper().countModules(module_type, zone.getIdentifier());
        if (module_index <= 0) {
            finish();
            return;
        }

        // first fill the alertdialog components
        setupDialog();

        // setupDialog must run first because initViews starts QueryCommTask, which writes to
        // dialog_builder.
        initViews();
    }

    private class QueryCommTask extends AsyncTask<Void, Void, Integer> {
        private ProgressDialog progressdialog;
        
        public QueryCommTask() {
            progressdialog = new ProgressDialog(AdvConfigWindowSensor.this, R.style.MyDialogTheme);
        }

        @Override
        protected Integer doInBackground(Void... nothing) {
            // Reads the same 0#6 parameter that CommandTask writes with SEP.
            String message = "R#" + zone.getIdentifier() + "#1#0#0*?E#0#6/";
            String result = app.getComms().sendCommand(message, 5, 5000);

            if (result != null) {
                // For OK_PARAM the value is the second comma-separated field; for ER the number of
                // fields after the first goes into the message, so a reply with three fields gives
                // 2.
                String[] response = result.split(",");
                switch (ResponseParser.parseResponse(result)) {
                    case ER:
                        dialog_builder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                response.length - 1, module_index, zone.getName()));
                        return 1;

                    case OK_PARAM:
                        // Any non-zero value counts as on, so 1 and 2 both check the toggle.
                        sensor_is_on = (Integer.valueOf(response[1]) != 0);
                        return 13;

                    // Code 0 shows the error dialog but leaves the screen open.
                    default: // something messed up
                        dialog_builder.setTitle(R.string.command_error_title);
                        dialog_builder.setMessage(R.string.command_error_msg);
                        return 0;
                }
            } else {
                dialog_builder.setTitle(R.string.impossible_conn);
                dialog_builder.setMessage(R.string.check_conn);
                // A null reply is treated as no connection; code 2 shows the dialog and closes the
                // screen on OK.
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Dismissing can throw IllegalArgumentException if the dialog's window is already
                // detached, so the exception is only logged.
                if ((progressdialog != null) && (progressdialog.isShowing())) progressdialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AdvConfigWindowSensor", "QueryCommAsyncTask", e);
            }

            // Going through the handler means a collected activity simply drops the code.
            if (result != null) handler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressdialog.setMessage(getString(R.string.checking));
            progressdialog.setCancelable(false);
            progressdialog.setIndeterminate(true);
            progressdialog.show();

            super.onPreExecute();
        }
    }
    
    private class CommandTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressdialog;
        private String reply;

        public CommandTask() {
            progressdialog = new ProgressDialog(AdvConfigWindowSensor.this, R.style.MyDialogTheme);
            reply = "";
        }

        @Override
        protected Integer doInBackground(Integer... param) {
            int value = param[1];
            String message;

            // Any selector other than -128 builds the SEP write with param[1] as the value; -128
            // sends a fixed -TU command instead.
            switch (param[0]) {
                default:
                    message = "D#" + zone.getIdentifier() + "#" + module_index + "#0#0*SEP#0#6#" + value + "/";
                    break;
                case -128:
                    message = "D#" + zone.getIdentifier() + "#" + module_index + "#0#0*-TU#0#0#0#0#2/";
                    break;
            }
            reply = app.getComms().sendCommand(message, 5, 5000);

            if (reply != null) {
                String[] response = reply.split(",");
                switch (ResponseParser.parseResponse(reply)) {
                    case ER:
                        dialog_builder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),
                                response.length - 1, module_index, zone.getName()));
                        // ER posts code 0 itself and returns null so onPostExecute posts nothing;
                        // the message is shown but the screen stays open.
                        handler.sendEmptyMessage(0);
                        return null;

                    case OK_PARAM:
                        // A reply carrying a parameter counts as accepted and closes the screen.
                        return 22; // An OK, is to finish the activity

                    case OK:
                        // processMessage has no case for -127, so a plain OK only dismisses the
                        // progress dialog and the screen stays open.
                        return -127;

                    default: // something messed up
                        dialog_builder.setTitle(R.string.command_error_title);
                        dialog_builder.setMessage(R.string.command_error_msg);
                        // Unlike in QueryCommTask, an unexpected reply here returns 2, so the
                        // screen closes after OK.
                        return 2;
                }
            } else {
                dialog_builder.setTitle(R.string.impossible_conn);
                dialog_builder.setMessage(R.string.check_conn);
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if ((progressdialog != null) && (progressdialog.isShowing())) progressdialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AdvConfigWindowSensor", "OrderAsyncTask", e);
            }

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

    /**
     * Holds the activity weakly so queued messages do not keep a finished screen in memory; once
     * it is collected, messages are ignored.
     */
    static class SensorHandler extends Handler {
        private final WeakReference<AdvConfigWindowSensor> activityRef;

        SensorHandler(AdvConfigWindowSensor activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvConfigWindowSensor activity = activityRef.get();
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }
}
