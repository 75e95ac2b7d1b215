/*
 * Signs a user in through an external authorization library, shows their profile name, and sends
 * the local zones to a gateway as devices, or asks the gateway to delete them. Sign-in is checked
 * in onStart and by a listener registered in onCreate. Both paths call fetchProfile, whose success
 * posts message 47 to ActivityHandler so the name is shown on the main thread. The sync button
 * starts SendDevicesTask directly. The other buttons open confirmation dialogs from
 * onCreateDialog, which start the task with DEL_ALL or DEL_THIS, or post 48 to sign out. The task
 * reports problems by posting codes 0 and 1 to the same handler, which shows them through the
 * shared dialogBuilder.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.a.c_2;
import b.a.a.a.a.l.c.d;
import b.a.a.a.a.l.c.e;
import b.a.a.a.a.l.c.f;
import b.a.a.a.a.l.c.h;
import b.a.a.a.a.l.c.j;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms.GatewayClient;
import uk.co.pelverex.heatapp.comms.GatewayCommands;
import uk.co.pelverex.heatapp.comms.ReplyHeader;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class SettingsAlexaLogin extends Activity {

    private NexhoApplication nexhoApp = null;

    /**
     * Created in onCreate and kept for the activity's lifetime. onCreate registers the sign-in
     * listener on it, the login button builds its request from it, and onResume calls k() on it.
     */
    private b.a.a.a.a.l.d.b_2 authManager;
    /**
     * Read once in onCreate by loadZones. It is null when that read failed, which makes
     * syncDevices do nothing.
     */
    private ArrayList<Zone> zoneList;
    private ImageButton loginButton;
    private TextView stateText;
    private ScrollView loginView, logoutView;
    private TextView userText;
    private Button syncDevicesButton, logoutButton, deleteAllButton, deleteThisButton;
    /**
     * Set to 199 in onCreate before loadZones runs. It picks the tables and filter in loadZones
     * and is passed to countModules during ADD. 200 would switch loadZones to the ModuleLoad and
     * ZoneLoad tables.
     */
    private int moduleType;

    /**
     * Filled by fetchProfile's success callback. userName is read by message 47. userId is read by
     * every command SendDevicesTask builds and by the DEL reply check.
     */
    private String userName, userId;

    /**
     * One builder shared by handleUiMessage. Cases 0 and 1 set its title and message before
     * show(), so case 2 shows whatever was set last; each show() makes a new dialog.
     */
    private AlertDialog.Builder dialogBuilder;

    /**
     * Created in onCreate on the main thread, so its messages are handled there; the worker task
     * and the sign-in callbacks use it to reach the views.
     */
    private ActivityHandler handler;
    /**
     * Written by SendDevicesTask on its worker thread and reset by handler case 0 on the main
     * thread.
     */
    int failedCount = 0;

    /**
     * Must run before any message 0, 1 or 2 reaches the handler; onCreate calls it before the
     * handler exists. The OK button's empty listener means the button only closes the dialog.
     */
    private void initDialog() {
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
    }

    /**
     * Holds the activity only weakly, so a pending message does not keep a finished activity in
     * memory; once the activity is collected, messages are dropped.
     */
    static class ActivityHandler extends Handler {
        private final WeakReference<SettingsAlexaLogin> activityRef;

        ActivityHandler(SettingsAlexaLogin activity) {
            activityRef = new WeakReference<SettingsAlexaLogin>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsAlexaLogin activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    /**
     * The result arrives through two callbacks. On error, c switches the screen back to logged-out
     * on the main thread and shows a toast. On success, d stores the two profile fields and posts
     * 47. Called from onStart when a sign-in result is present, and after a successful
     * authorization in onCreate's listener.
     */
    private void fetchProfile() {
        j.a(SettingsAlexaLogin.this, new b.a.a.a.a.l.b_2<j, c_2>() {

            @Override
            public void c(final c_2 error) {
                SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoggedIn(false);
                        Toast toast = Toast.makeText(getApplicationContext(), "Error retrieving profile information.\nPlease log in again", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }

            @Override
            public void d(final j profile) {
                userId = profile.c();
                userName = profile.d();
                // Posted rather than applied here, so case 47 runs on the main thread and reads
                // the fields set just above.
                handler.sendEmptyMessage(47);
            }
        });
    }

    /**
     * Works in two passes. The first query lists associatedZone for modules of moduleType, ordered
     * by the first column. Each zone number is then looked up by identifier for its name, so zones
     * [3, 5] give Zone(3, its name) and Zone(5, its name). Any exception is printed and null
     * returned.
     */
    private ArrayList<Zone> loadZones() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = nexhoApp.getDatabase();
            if (moduleType != 200) {
                cursor = nexhoApp.getDatabase().query("Module", new String[]{"id", "associatedZone"}, "moduleType = " + moduleType,
                        null, null, null, "1 ASC");
            } else {
                cursor = db.query("ModuleLoad", new String[]{"id", "associatedZone"},
                        "moduleType = " + moduleType, null, null, null, "1 ASC");
            }
            // Index 1 is associatedZone, the second of the two columns requested.
            List<Integer> zones = CursorUtils.readIntColumn(cursor, 1, true);

            ArrayList<Zone> result = new ArrayList<>();

            if (zones != null) {
                String[] columns = {"name"}; // We'll get the name of this zone in a second.
                for (int zone : zones) {
                    // Each pass closes the previous cursor before reassigning it, which leaves
                    // only the last one for the finally block to close.
                    cursor.close();
                    String where = "identifier = " + zone;
                    if (moduleType != 200) {
                        cursor = nexhoApp.getDatabase().query("Zone", columns, where, null, null, null, null);
                    } else {
                        cursor = db.query("ZoneLoad", columns, where, null, null, null, null);
                    }
                    // Takes the first matching row. A zone number with no Zone row makes getString
                    // throw, which is caught below and turns the whole result into null.
                    cursor.moveToFirst();
                    result.add(new Zone(zone, cursor.getString(cursor.getColumnIndex("name"))));
                }

            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Runs on the main thread through ActivityHandler. Codes 0 and 1 come from SendDevicesTask, 47
     * from fetchProfile and 48 from the log-out dialog.
     */
    private void handleUiMessage(Message message) {

        try {
            switch (message.what) {
                case 0: // Some devices could not be added
                    failedCount = 0;
                    dialogBuilder.setTitle(R.string.SettingsAlexaLogin_addDevicesProgress);
                    dialogBuilder.setMessage(R.string.SettingsAlexaLogin_addDevicesProgressError);
                    dialogBuilder.show();
                    break;
                case 1: // Command error
                    dialogBuilder.setTitle(R.string.error);
                    dialogBuilder.setMessage(R.string.op_err);
                    dialogBuilder.show();
                    break;
                case 2:
                    dialogBuilder.show();
                    break;
                case 47: // Profile loaded
                    userText.setText(userName);
                    stateText.setVisibility(View.GONE);
                    showLoggedIn(true);
                    break;
                case 48: // Log out
                    stateText.setVisibility(View.VISIBLE);
                    showLoggedIn(false);
                    try {
                        // Both sign-out callbacks are empty. The screen is already switched to
                        // logged-out above, before any result is known.
                        b.a.a.a.a.l.c.b_2.e(this, new b.a.a.a.a.l.b_2<Void, c_2>() {
                                    @Override
                                    public void d(Void v) {
                                    }

                                    @Override
                                    public void c(c_2 error) {
                                    }
                                }
                        );
                    } catch (Exception e) {
                        // If the sign-out call throws, the status text and the login button are
                        // both hidden, so the screen offers no login.
                        stateText.setVisibility(View.GONE);
                        loginButton.setVisibility(View.GONE);
                        Log.e("AlexaLogin", "*** (SIGNOUT) Amazon: Alexa AuthorizationManager ERROR - La APP tiene que estar firmada");
                    }
                    break;
            }
        } catch (WindowManager.BadTokenException e) {
            // Showing a dialog after the activity's window is gone throws this; it is logged
            // instead of ending the app.
            Log.e("AlexaLogin", "BadTokenException: " + e.getMessage());
        }

    }

    /**
     * Does nothing when loadZones returned null. An empty list still starts the task, which then
     * sends nothing and posts no message.
     */
    private void syncDevices() {
        if (zoneList != null) {
            SendDevicesTask sendTask = new SendDevicesTask();
            sendTask.execute("ADD");
        }
    }

    /**
     * Runs one gateway operation, chosen by its single string argument: ADD, DEL_ALL or DEL_THIS.
     * The progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on the
     * main thread. Problems found in doInBackground are posted to the handler.
     */
    private class SendDevicesTask extends AsyncTask<String, Void, Integer> {

        /**
         * Created along with the task, so each execution has its own dialog.
         */
        private ProgressDialog progressDialog = new ProgressDialog(SettingsAlexaLogin.this, R.style.MyDialogTheme);

        @Override
        protected Integer doInBackground(String... params) {

            switch (params[0]) {
                case "DEL_ALL":
                case "DEL_THIS":
                    // DEL_ALL deletes by userId alone. DEL_THIS also passes the local id from
                    // IdPreferences, which must parse as a decimal integer. The final 1 is the
                    // message id the reply is checked against below.
                    String cmd = params[0].equals("DEL_ALL") ? GatewayCommands.deleteUserCommand(userId, 1)
                            : GatewayCommands.deleteUserNtidCommand(userId, Integer.parseInt(IdPreferences.getUserId(SettingsAlexaLogin.this)), 1);
                    ReplyHeader deleteRep = new GatewayClient().send(cmd);

                    // Success needs all three: the reply result equals userId, the message id is
                    // 1, and the command is DEL or DELALL. A null reply or any mismatch posts 1,
                    // the generic error dialog.
                    if (deleteRep == null)
                        handler.sendEmptyMessage(1);
                    else if (!deleteRep.getResult().equals(userId) ||
                            deleteRep.getMessageId() != 1 ||
                            (!deleteRep.getCommand().equals("DEL") && !deleteRep.getCommand().equals("DELALL")))
                        handler.sendEmptyMessage(1);
                    break;
                case "ADD":
                    failedCount = 0; // this pass counts its own failures
                    int index = 0, port;
                    // One client is reused for every zone sent in this pass.
                    GatewayClient addDevicesClient = new GatewayClient();
                    String command;
                    ReplyHeader rep;

                    // A zone with no devices is skipped. The zones after it are still sent.
                    for (Zone zone : zoneList) {
                        // Number of modules of this type in the zone; it becomes the count sent in
                        // the command.
                        int moduleCount = nexhoApp.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());
                        if (moduleCount <= 0) {
                            continue;
                        }
                        port = nexhoApp.getPort();
                        // The 199 here matches the moduleType set in onCreate. index counts only
                        // zones actually sent: for zones with 0, 2 and 3 modules, the first is
                        // skipped and the others go out with index 0 and 1.
                        command = GatewayCommands.addDeviceCommand(userId, Integer.parseInt(IdPreferences.getUserId(SettingsAlexaLogin.this)), 199, zone, moduleCount,
                                getResources().getString(R.string.SettingsAlexaLogin_manufacturer),
                                getResources().getString(R.string.SettingsAlexaLogin_description_clima),
                                port, index);
                        index++;

                        rep = addDevicesClient.send(command);

                        // No reply, or a reply other than "ASOK", is counted here, before the check
                        // below.
                        if (rep == null)
                            failedCount++;
                        else if (!rep.getResult().equals("ASOK")) {
                            failedCount++;
                        }
                    }
                    // One dialog for the whole pass, however many zones failed. Nothing is posted
                    // when every zone succeeded or none was sent.
                    if (failedCount > 0)
                        handler.sendEmptyMessage(0);
                    break;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached. It is logged so onPostExecute still completes.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("AlexaLogin", "SendDeviceAsyncTask", e);
            }

            // A non-null result is sent on to the handler as a message code.
            if (result != null) {
                handler.sendEmptyMessage(result);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sending_consignment));
            // Not cancelable and indeterminate, so the user waits until onPostExecute dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }
    }


    /**
     * Always brings the login button back and hides the status text, undoing what the login click
     * did. Then exactly one of the two panels is made visible.
     */
    private void showLoggedIn(boolean loggedIn) {
        loginButton.setVisibility(View.VISIBLE);
        stateText.setVisibility(View.GONE);
        loginView.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        logoutView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);

    }

    private void showToast(final String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authManager = b.a.a.a.a.l.d.b_2.d(this);
        // This listener gets the outcome of the login the button starts: c for an error, e for a
        // cancellation, d for success. Each updates the views through runOnUiThread. On success, d
        // also calls fetchProfile, which fills in the user name.
        authManager.n(new b.a.a.a.a.l.c.c_2() {

            @Override
            public void c(final c_2 error) {
                SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Error during authorization.  Please try again.");
                        showLoggedIn(false);
                    }
                });
            }

            @Override
            public void e(final b.a.a.a.a.l.c.a_2 cancellation) {
                SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast("Authorization cancelled");
                        showLoggedIn(false);
                    }
                });
            }

            @Override
            public void d(final e result) {
                SettingsAlexaLogin.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLoggedIn(true);
                    }
                });
                fetchProfile();
            }

        });

        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title layout to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.settings_alexa_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.SettingsAlexaLogin_title);

        initDialog();

        loginButton = (ImageButton) findViewById(R.id.B_login);
        syncDevicesButton = (Button) findViewById(R.id.B_sync_devices);
        deleteThisButton = (Button) findViewById(R.id.B_del_this);
        deleteAllButton = (Button) findViewById(R.id.B_del_all);
        stateText = (TextView) findViewById(R.id.TV_amazon_state);
        userText = (TextView) findViewById(R.id.TV_amazonUser);
        logoutButton = (Button) findViewById(R.id.B_logout);
        loginView = (ScrollView) findViewById(R.id.SV_login);
        logoutView = (ScrollView) findViewById(R.id.SV_logout);

        nexhoApp = (NexhoApplication) getApplication();

        zoneList = new ArrayList<>();

        // Set before loadZones, which filters by it.
        moduleType = 199;

        zoneList = loadZones();

        // Created after the views and zones. Profile callbacks and tasks started later rely on it
        // being set.
        handler = new ActivityHandler(SettingsAlexaLogin.this);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button is hidden and the status text shown while the request is in progress;
                // showLoggedIn restores both when a listener callback arrives. This request adds
                // f.b() and f.c(), while onStart checks with f.b() and f.a().
                loginButton.setVisibility(View.GONE);
                stateText.setVisibility(View.VISIBLE);
                d.a_2 builder = new d.a_2(authManager);
                builder.a(f.b(), f.c());
                b.a.a.a.a.l.c.b_2.a(builder.b());
            }
        });
        syncDevicesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                syncDevices();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Dialog ids: 1 deletes this device's entries, 2 deletes all of them, 3 logs out;
                // onCreateDialog builds each one.
                showDialog(3);
            }
        });
        deleteThisButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1);
            }
        });
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(2);
            }
        });
    }

    /**
     * The Activity calls this the first time showDialog is used with an id and reuses the dialog
     * afterwards. None of these dialogs is cancelable, so only Yes or No closes them. Yes starts a
     * SendDevicesTask or posts 48. Other ids go to the default implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        try {
            switch (id) {
                case 2: // Delete all devices
                    result = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false).setTitle(R.string.SettingsAlexaLogin_delAll_title)
                            .setMessage(R.string.SettingsAlexaLogin_delAll_message).setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SendDevicesTask sendTask = new SendDevicesTask();
                                    sendTask.execute("DEL_ALL");
                                }
                            })
                            .setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    break;
                case 1: // Delete this device's entries
                    result = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false).setTitle(R.string.SettingsAlexaLogin_delThis_title)
                            .setMessage(R.string.SettingsAlexaLogin_delThis_message).setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SendDevicesTask sendTask = new SendDevicesTask();
                                    sendTask.execute("DEL_THIS");
                                }
                            })
                            .setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .create();
                    break;
                case 3: // Log out
                    result = new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false).setTitle(R.string.SettingsAlexaLogin_logout_title)
                            .setMessage(R.string.SettingsAlexaLogin_logout_message).setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Goes through the handler, so the sign-out call and the view
                                    // changes run in handleUiMessage case 48.
                                    handler.sendEmptyMessage(48);
                                }
                            })
                            .setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    break;
                default:
                    return super.onCreateDialog(id);
            }
        } catch (WindowManager.BadTokenException e) {
            Log.e("AlexaLogin", "BadTokenException: " + e.getMessage());
            return super.onCreateDialog(id);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        authManager.k();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a result whose a() is non-null triggers fetchProfile. The error callback does
        // nothing.
        h[] scopes = {f.b(), f.a()};
        try {
            b.a.a.a.a.l.c.b_2.c(SettingsAlexaLogin.this, scopes, new b.a.a.a.a.l.b_2<b.a.a.a.a.l.c.e, b.a.a.a.a.c_2>() {
                @Override
                public void c(final c_2 error) {
                }

                @Override
                public void d(final e result) {
                    if (result.a() != null) {
                        fetchProfile();
                    }
                }
            });
        } catch (Exception e) {
            // If the call throws, the status text and the login button are hidden and the failure
            // is logged, as in case 48.
            stateText.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            Log.e("AlexaLogin", "*** (START) Amazon: Alexa AuthorizationManager ERROR - La APP tiene que estar firmada");
        }
    }
}
