/*
 * Reads and writes a keypad-lock setting on the heaters of one zone. onCreate takes the module
 * type and zone from the intent and counts the matching modules, closing the screen if there are
 * none. QueryCommTask then sends a read command and uses bit 0 of the reply to set the toggle, and
 * the accept button runs SendCommandTask with the toggle's state. Both tasks fill in the shared
 * dialog builder's text in the background and then post a result code to KeypadHandler, whose
 * handleResult shows the dialog, updates the toggle or finishes. The lockFlags value read by the
 * query is reused when building the write command.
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

import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class AdvConfigKeypadLock extends Activity implements View.OnClickListener {

    private NexhoApplication app = null;
    private KeypadHandler handler;
    private AlertDialog.Builder dialogBuilder;
    private ToggleButton toggleLock;
    /**
     * Set by codes 1, 2 and 21 so that pressing OK on the alert closes the activity; code 0 shows
     * the alert but leaves this flag unchanged.
     */
    private boolean finishOnOk = false;
    private int moduleType;
    private int heaterCount;
    private Zone zone;
    /**
     * Raw value from the last query reply. Bit 0 gives lockEnabled, and a value of 128 or more
     * makes the write command keep 128 added to what it sends.
     */
    private int lockFlags = 0;
    private boolean lockEnabled = false;

    /**
     * Holds the activity only weakly, so a message that arrives after the activity has been
     * collected is dropped instead of keeping the activity alive.
     */
    static class KeypadHandler extends Handler {
        private final WeakReference<AdvConfigKeypadLock> activityRef;

        KeypadHandler(AdvConfigKeypadLock advConfigKeypadLock) {
            activityRef = new WeakReference<>(advConfigKeypadLock);
        }

        @Override
        public void handleMessage(Message msg) {
            AdvConfigKeypadLock advConfigKeypadLock = activityRef.get();
            if (advConfigKeypadLock != null) {
                advConfigKeypadLock.handleResult(msg);
            }
        }
    }

    private void buildDialog() {
        this.dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        this.dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishOnOk)
                    finish();
            }
        });
    }

    /**
     * Result codes: 0 shows the alert; 1 and 2 show it and close the screen on OK; 21 only arms
     * that close; 22 closes at once; 13 copies lockEnabled into the toggle. Any other code, such
     * as -127, does nothing.
     */
    private void handleResult(Message msg) {
        try {
            switch (msg.what) {
                case 0:
                    dialogBuilder.show();
                    break;
                case 21:
                    finishOnOk = true;
                    break;
                case 2:
                    finishOnOk = true;
                    dialogBuilder.show();
                    break;
                case 22:
                    finish();
                    break;
                case 13:
                    toggleLock.setChecked(lockEnabled);
                    break;
                case 1:
                    finishOnOk = true;
                    dialogBuilder.show();
                    break;

            }
        } catch (WindowManager.BadTokenException ex) {
            Log.e("AdvConfigKeypadLock", "BadTokenException: " + ex.getMessage());
        }
    }

    //LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_config_keypad_lock);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.advanced_settings);

        app = (NexhoApplication) getApplication();
        handler = new KeypadHandler(this);

        Intent thisIntent = getIntent();
        // -1 is the default when the extra is absent, which leaves nothing to configure.
        moduleType = thisIntent.getIntExtra("ModuleType", -1);
        if (moduleType == -1) {
            finish();
            return;
        }
        zone = (Zone) thisIntent.getSerializableExtra("Zone");
        // This count is sent as the module count in the write command and is shown in the
        // communication-error text; zero or less closes the screen.
        heaterCount = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());
        if (heaterCount <= 0) {
            finish();
            return;
        }

        buildDialog();

        initViews();

    }

    private void initViews() {
        toggleLock = (ToggleButton) (findViewById(R.id.tb_keypadlock_state));
        findViewById(R.id.b_accept).setOnClickListener(this);
        // The query starts as soon as the views exist, so the toggle shows the device's state
        // before the user can press accept.
        new QueryCommTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.b_accept:
                // onClick passes -126, so SendCommandTask always takes its non-(-128) branch; a
                // checked toggle sends 1 and an unchecked one sends 0.
                new SendCommandTask().execute(-126, toggleLock.isChecked() ? 1 : 0);
                break;
        }
    }

    private class QueryCommTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog progressDialog = new ProgressDialog(AdvConfigKeypadLock.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog.setMessage(getString(R.string.checking));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int firstHeater;
            String message;

            //Advanced settings
            firstHeater = 1;

            //Comms activity
            message = "R#" + zone.getIdentifier()
                    + "#" + firstHeater + "#0#0*?E#0#"
                    + 8 + "/";

            // A null return is treated as no connection and mapped to code 2, which shows the
            // connection alert and closes the screen on OK.
            String response = app.getComms().sendCommand(message, 5, 5000);

            if (response == null) {

                dialogBuilder.setTitle(R.string.impossible_conn);
                dialogBuilder.setMessage(R.string.check_conn);

                return 2;
            }

            // Fields are comma separated, and reply[1] is the first value after the status field.
            final String reply[] = response.split(",");

            switch (ResponseParser.parseResponse(response)) {

                case ER:
                    // The first format argument is the number of reply fields minus one, followed
                    // by the heater count and the zone name.
                    dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), reply.length - 1, heaterCount, zone.getName()));
                    return 1;

                case OK_PARAM:
                    // Example: a reply field "3" gives lockFlags 3 and lockEnabled true; code 13
                    // then sets the toggle on the UI thread.
                    lockFlags = Integer.valueOf(reply[1]);
                    lockEnabled = (lockFlags & 1) != 0;
                    return 13;

                default:
                    dialogBuilder.setTitle(R.string.command_error_title);
                    dialogBuilder.setMessage(R.string.command_error_msg);
            }

            // Unrecognised replies return 0, which shows the command-error alert but does not
            // close the screen on OK.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("AdvConfigKeypadLock", "QueryCommAsyncTask", ex);
            }
            // The code goes through the handler, so the alert and toggle change run in
            // handleResult on the UI thread.
            if (result != null)
                handler.sendEmptyMessage(result);
            super.onPostExecute(result);
        }
    }

    private class SendCommandTask extends AsyncTask<Integer, Void, Integer> {

        private ProgressDialog progressDialog = new ProgressDialog(AdvConfigKeypadLock.this, R.style.MyDialogTheme);
        private String response = "";

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sending_consignment));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            String message;
            int commandArg = params[1];

            if (params[0] != -128) {
                int pflags = commandArg;
                // Example: lockFlags 129 with the toggle on gives pflags 1 + 128 = 129; with
                // lockFlags 1 and the toggle off it gives 0.
                if (lockFlags >= 128 )
                    pflags += 128; // Keep the high flag bit read from the device
                // The write is addressed to heaterCount as the module count, and 8 appears in the
                // same position as in the read command.
                message = "D#" + zone.getIdentifier()
                        + "#" + heaterCount + "#" + 0 + "#0*SEP#0#"
                        + 8 + "#" + pflags + "/";
            } else {
                message = "D#" + zone.getIdentifier()
                        + "#" + heaterCount + "#" + 0 + "#0*-TU#0#0#0#0#2" + "/";
            }

            response = app.getComms().sendCommand(message, 5, 5000);

            if (response == null) {

                dialogBuilder.setTitle(R.string.impossible_conn);
                dialogBuilder.setMessage(R.string.check_conn);

                return 2;
            }

            final String reply[] = response.split(",");

            switch (ResponseParser.parseResponse(response)) {

                case ER:

                    // The alert is requested here directly and the task returns null, so
                    // onPostExecute posts nothing further and the screen stays open after OK.
                    dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with),reply.length - 1, heaterCount, zone.getName()));
                    handler.sendEmptyMessage(0);

                    return null;

                case OK_PARAM:

                    // An OK_PARAM reply maps to 22, which closes the screen without an alert.
                    return 22;

                case OK:

                    // handleResult has no case for -127, so this reply leaves the screen unchanged
                    // and shows no alert.
                    return -127;

                default:

                    dialogBuilder.setTitle(R.string.command_error_title);
                    dialogBuilder.setMessage(R.string.command_error_msg);

                    return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e("AdvConfigKeypadLock", "OrderAsyncTask", ex);
            }

            if (result != null)
                handler.sendEmptyMessage(result);

            super.onPostExecute(result);
        }

    }

}
