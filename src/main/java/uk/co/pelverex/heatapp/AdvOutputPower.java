/*
 * Reads a zone module's output power level, shows it on a seek bar, and writes the bar's position
 * back when Accept is pressed. onCreate checks the ModuleType and Zone extras and the module count
 * before initViews builds the dialog and starts a read. Both the read and the write run in
 * PowerTask, chosen by its first argument. Its onPostExecute handles the result directly on the
 * main thread, either updating the bar or showing the error dialog.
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
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import uk.co.pelverex.heatapp.comms.zone.Zone;

public class AdvOutputPower extends Activity implements View.OnClickListener {

    private int module_type;
    private Zone zone;
    private int module_index;

    private NexhoApplication app = null;

    private SeekBar power_selector;

    private AlertDialog.Builder dialog_builder;

    /**
     * Read only by the dialog's OK button, which closes the screen once this is set; it is set
     * only in processMessage.
     */
    private boolean finish_on_click = false;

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
     * Forwards messages to processMessage while the activity is still reachable; the weak
     * reference lets a finished activity be collected.
     */
    static class PowerHandler extends Handler {
        private final WeakReference<AdvOutputPower> activityRef;

        PowerHandler(AdvOutputPower activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvOutputPower activity = activityRef.get();
            if (activity != null) {
                activity.processMessage(msg);
            }
        }
    }

    /**
     * Codes 1, 2 and 21 show the dialog and close the screen on OK; 22 closes it at once.
     */
    private void processMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0: // Generic error
                    dialog_builder.show();
                    break;

                case 1: // "ER" received
                case 2: // cannot connect
                case 21:
                    finish_on_click = true;
                    dialog_builder.show();
                    break;

                case 22: // An OK, to finish the activity
                    finish();
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("AdvOutputPower", "BadTokenException: " + e.getMessage());
        }
    }

    private void initViews() {
        // The dialog must exist before the read starts, since PowerTask's onPostExecute may show
        // it.
        setupDialog(); // first fill the alertdialog components

        power_selector = (SeekBar) findViewById(R.id.power_selector_id);

        findViewById(R.id.b_accept).setOnClickListener(this) ;

        // Action 1 reads the current level.
        new PowerTask().execute(1); // initialization
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.b_accept:
                // Action 2 writes the bar's position; at position 3 the message ends SEP#1#124#3/.
                new PowerTask().execute(2, power_selector.getProgress());
                break;

            default: break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_output_power);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) this.findViewById(R.id.textTitle);
        title.setText(R.string.advanced_settings);

        app = (NexhoApplication) getApplication();

        new PowerHandler(this);

        Intent i = getIntent();

        int m = i.getIntExtra("ModuleType", -1);
        if (m != -1) module_type = m;
        else {
            finish();
            return;
        }

        zone = (Zone) i.getSerializableExtra("Zone");

        module_index = app.getDatabaseHelper().countModules(module_type, zone.getIdentifier());
        if (module_index <= 0) {
            finish();
            return;
        }

        initViews();
    }

    /**
     * action and power are set in doInBackground and read in onPostExecute, so both belong to a
     * single execution.
     */
    private class PowerTask extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog progressdialog;

        private int power;
        private int action;

        @Override
        protected Integer doInBackground(Integer... param) {
            action = param[0];

            switch (action) {
                case 1:
                    // Reads parameter 1#124, the same one action 2 writes.
                    String msg = "R#" + zone.getIdentifier() + "#1#0#0*?E#1#124/";
                    String result = app.getComms().sendCommand(msg, 5, 5000);

                    if (result != null) {
                        // Any reply not starting with OK, counts as an error.
                        if (!result.startsWith("OK,")) return 1;
                        String[] result_data = result.split(",");
                        try {
                            // A missing or non-numeric second field is caught below and returns 1.
                            // Values above 5 become 0, so a reply value of 7 puts the bar at 0;
                            // negative values pass through.
                            power = Integer.parseInt(result_data[1]);
                            if (power > 5) power = 0;
                        } catch (Exception e) {
                            return 1;
                        }
                    }
                    else return 2;
                    return 22;

                case 2:
                    int value = param[1];
                    // The module count is fetched again before writing; if it is zero or less,
                    // code 21 reports an error without sending anything.
                    int index = app.getDatabaseHelper().countModules(module_type, zone.getIdentifier());
                    if (index <= 0) return 21;

                    msg = "D#" + zone.getIdentifier() + "#" + index + "#0#0*SEP#1#124#" + value + "/";
                    result = app.getComms().sendCommand(msg, 5, 5000);

                    // Only an OK or OPOK reply counts as success; any other reply gives code 1.
                    if (result == null) return 2; // cannot connect
                    if (!result.startsWith("OK") && !result.startsWith("OPOK")) return 1;
                    return 22;
            }
            // An action other than 1 or 2 returns null, which onPostExecute ignores.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if ((progressdialog != null) && (progressdialog.isShowing()))
                        progressdialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.e("AdvOutputPower", "asyncTask", e);
            }

            if (result != null) {
                // 22 only updates the seek bar after a read and does not close the screen.
                switch (result) {
                    case 22: // OK; after a read, show the current power
                        if (action == 1) power_selector.setProgress(power);
                        break;

                    // These dialogs are shown here rather than through processMessage, so
                    // finish_on_click stays false and OK leaves the screen open.
                    case 2: // cannot connect
                        dialog_builder.setTitle(R.string.impossible_conn);
                        dialog_builder.setMessage(R.string.check_conn);
                        dialog_builder.show();
                        break;

                    case 1: // error reply or unreadable value
                    case 21: // no module to write to
                        dialog_builder.setTitle(R.string.command_error_title);
                        dialog_builder.setMessage(R.string.command_error_msg);
                        // falls through to show it
                    case 0:
                        dialog_builder.show();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built here on the main thread, so each execution gets its own progress dialog.
            progressdialog = new ProgressDialog(AdvOutputPower.this, R.style.MyDialogTheme);
            progressdialog.setMessage(getString(R.string.sending_consignment));
            progressdialog.setCancelable(false);
            progressdialog.setIndeterminate(true);
            progressdialog.show();
        }
    }
}
