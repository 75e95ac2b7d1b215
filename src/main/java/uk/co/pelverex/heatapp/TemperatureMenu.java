/*
 * Runs a screen that shows a heater's room temperature and set point for one of the zones passed
 * in the launching intent, and sends a new set point to every zone in that list. The plus and less
 * buttons edit the set-point text directly; the modify button parses that text and starts
 * SendCommandTask, while onCreate and list clicks start QueryCommTask for one zone. Both tasks
 * talk to the comms layer off the main thread and return an integer code, which onPostExecute
 * posts to UiHandler so that showMessage updates views or shows the shared alert on the main
 * thread. The background threads write currentTemp, setPoint, the command field and the alert
 * builder's title and message, and showMessage reads them later.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms2.UiUtils;
import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class TemperatureMenu extends ListActivity {

    private int moduleType;
    /**
     * Filled from the intent in onCreate and never replaced; onCreate reads element 0 straight
     * away, and the adapter and SendCommandTask both use the whole list.
     */
    private List<Zone> zones;

    private Button plusButton;
    private Button lessButton;
    private TextView displayView;
    private TextView roomTempView;
    private Button modifyButton;

    /**
     * One builder serves every alert, and its title and message stay set between shows, so an
     * alert can reuse text set by an earlier task.
     */
    private AlertDialog.Builder alertBuilder;
    private ZoneAdapter adapter;

    private String logTag = "TemperatureMenu";

    // 36 and 136 mean Fahrenheit, any other value Celsius
    private int tempUnits;
    /**
     * The value the modify button last accepted; showMessage formats it for code 4.
     */
    private int selectedTemp;
    /**
     * Written by QueryCommTask from the response; -1 means the token was not a number.
     */
    private int currentTemp;
    /**
     * Written by QueryCommTask and already raised to the off floor; -1 means the token was not a
     * number.
     */
    private int setPoint;

    /**
     * Query parser reused by list clicks; SendCommandTask replaces it with a new parser for each
     * zone it sends to.
     */
    private ResponseParser command;

    private UiHandler messageHandler;

    private NexhoApplication app = null;


    /**
     * The OK button's listener does nothing, so it only closes the alert.
     */
    private void initDialog() {
        alertBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        alertBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * The codes come from the tasks: 0 command error, 1 heaters not reached, 2 no connection, 3
     * show the queried values, 4 show selectedTemp, 21 a zone with no stored heaters.
     */
    private void showMessage(Message warningMsg) {
        // Runs on the main thread through UiHandler; BadTokenException is caught so an alert shown
        // after the window has gone is only logged.
        try {
            switch (warningMsg.what) {
                case 0:
                    // An ER report brings its own text, so a later zone's report cannot replace it.
                    if (warningMsg.obj != null) alertBuilder.setMessage((CharSequence) warningMsg.obj);
                    alertBuilder.show();
                    break;
                // Sets its own title and message, then falls through to case 2, which only shows
                // whatever the builder holds.
                case 21:
                    alertBuilder.setTitle(R.string.command_error_title);
                    alertBuilder.setMessage(R.string.op_err);
                    // fall through
                case 2:
                    alertBuilder.show();
                    break;
                // Marks the room temperature unknown, and adds the unit to the set point only
                // while it still reads a bare "?"; the alert text was set by the query task.
                case 1:
                    if (tempUnits != 36 && tempUnits != 136) {
                        roomTempView.setText("? \u00baC");
                        if (displayView.getText().toString().equals("?")) {
                            displayView.setText("? \u00baC");
                        }
                    } else {
                        roomTempView.setText("? \u00baF");
                        if (displayView.getText().toString().equals("?")) {
                            displayView.setText("? \u00baF");
                        }
                    }
                    alertBuilder.show();
                    break;
                case 3:
                    String units = "C";
                    if (tempUnits == 36 || tempUnits == 136) {
                        units = "F";
                    }
                    if (currentTemp == -1) {
                        roomTempView.setText("? \u00ba" + units);
                    } else {
                        roomTempView.setText(currentTemp + " \u00ba" + units);
                    }
                    // Both 0 and 32 show OFF whichever unit is active; these are the values the
                    // query task clamps to and the modify button sends for OFF.
                    if (setPoint == 0 || setPoint == 32) {
                        displayView.setText("OFF");
                    } else if (setPoint == -1) {
                        displayView.setText("? \u00ba" + units);
                    } else {
                        displayView.setText(setPoint + " \u00ba" + units);
                    }
                    break;
                case 4:
                    // Code 4 is sent just after selectedTemp is set, so the display shows the
                    // value being sent.
                    displayView.setText(ResponseParser.formatValue(selectedTemp, moduleType, tempUnits));
                    break;
            }
        } catch (WindowManager.BadTokenException ex) {
            Log.e(logTag, "BadTokenException: " + ex.getMessage());
        }
    }

    /**
     * The display text is the only state these listeners share: either "OFF" or a number, a space
     * and the unit, and the number is parsed as the text before the first space.
     */
    private void setupButtons() {
        plusButton.setOnClickListener(new UiUtils.RepeatClickListener(plusButton) {

            @Override
            public void onRepeat(View view) {
                String temp = displayView.getText().toString();
                if (tempUnits == 36 || tempUnits == 136) {

                    // From OFF, plus goes to the lowest on value, 33 ºF.
                    if (temp.equalsIgnoreCase("OFF")) {
                        displayView.setText(33 + " \u00baF");
                        return;
                    }

                    // Kept when parsing fails; "? ºF" gives "?" before the space, parseInt throws,
                    // and the display becomes 33 ºF.
                    int deg = 33;
                    try {
                        deg = Integer.parseInt(temp.substring(0, temp.indexOf(' ')));
                        // 99 ºF is the ceiling: at 98 one press shows 99, and further presses
                        // change nothing.
                        if (deg >= 99) {
                            return;
                        }
                        deg++;
                    } catch (Exception e) {
                        //nothing to do
                    }
                    displayView.setText(deg + " \u00baF");

                } else {

                    if (temp.equalsIgnoreCase("OFF")) {
                        displayView.setText(1 + " \u00baC");
                        return;
                    }

                    // Same steps in Celsius: OFF goes to 1, unparsable text goes to 1, and the
                    // ceiling is 30.
                    int deg = 1;
                    try {
                        deg = Integer.parseInt(temp.substring(0, temp.indexOf(' ')));
                        if (deg >= 30) {
                            return;
                        }
                        deg++;
                    } catch (Exception e) {
                        //nothing to do
                    }
                    displayView.setText(deg + " \u00baC");
                }
            }
        });

        lessButton.setOnClickListener(new UiUtils.RepeatClickListener(lessButton) {

            @Override
            public void onRepeat(View view) {
                String temp = displayView.getText().toString();
                if (tempUnits == 36 || tempUnits == 136) {

                    // OFF is the bottom, so less does nothing there.
                    if (temp.equalsIgnoreCase("OFF")) {
                        return;
                    }

                    try {
                        int deg = Integer.parseInt(temp.substring(0, temp.indexOf(' ')));
                        // Steps to OFF rather than 32, so 34 goes to 33 and 33 goes to OFF.
                        if (deg <= 33) {
                            displayView.setText("OFF");
                        } else {
                            deg--;
                            displayView.setText(deg + " \u00baF");
                        }
                    } catch (Exception e) {
                        // Unparsable text, such as "? ºF", drops to OFF.
                        displayView.setText("OFF");
                    }
                } else {
                    if (temp.equalsIgnoreCase("OFF")) {
                        return;
                    }
                    try {
                        int deg = Integer.parseInt(temp.substring(0, temp.indexOf(' ')));
                        // In Celsius, 2 goes to 1 and 1 goes to OFF.
                        if (deg <= 1) {
                            displayView.setText("OFF");
                        } else {
                            deg--;
                            displayView.setText(deg + " \u00baC");
                        }
                    } catch (Exception e) {
                        displayView.setText("OFF");
                    }
                }
            }
        });

        modifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String temp = displayView.getText().toString();
                int deg;
                // OFF is sent as 0 in Celsius or 32 in Fahrenheit, the values showMessage shows as
                // OFF.
                if (temp.equalsIgnoreCase("OFF")) {
                    if (tempUnits != 36 && tempUnits != 136) {
                        deg = 0;
                    } else {
                        deg = 32;
                    }
                } else {
                    try {
                        deg = Integer.parseInt(temp.substring(0, temp.indexOf(' ')));

                        if (tempUnits != 36 && tempUnits != 136) {
                            // Numbers outside 0 to 30 ºC or 32 to 99 ºF are dropped without a
                            // message, as is unparsable text such as "?".
                            if (deg < 0 || deg > 30) {
                                return;
                            }
                        } else {
                            if (deg < 32 || deg > 99) {
                                return;
                            }
                        }

                    } catch (Exception e) {
                        return;
                    }
                }
                // selectedTemp must be set before code 4 is handled, and the handler runs only
                // after this click handler returns.
                selectedTemp = deg;
                messageHandler.sendEmptyMessage(4);
                new SendCommandTask().execute(deg);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Android requires the window feature to be requested before setContentView; the custom
        // title is filled in after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.temp_menu);

        app = (NexhoApplication) getApplication();
        messageHandler = new UiHandler(this);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.temp);
        // Fixed module type (heaters) used for every database lookup and command on this screen.
        moduleType = 199;
        initDialog();

        Intent intent = getIntent();
        zones = (List<Zone>) intent.getSerializableExtra("zones");

        // With no stored preference the value is -1, which counts as Celsius.
        tempUnits = IdPreferences.getPrefs(this).getInt("heating_units", -1);

        plusButton = (Button) findViewById(R.id.plus_button_temp);
        lessButton = (Button) findViewById(R.id.less_button_temp);
        displayView = (TextView) findViewById(R.id.tv_module_temp);
        roomTempView = (TextView) findViewById(R.id.tv_room_temp);
        modifyButton = (Button) findViewById(R.id.modify_temp);
        displayView.setBackgroundResource(R.drawable.rounded_corners);
        setupButtons();

        adapter = new ZoneAdapter(this, zones);
        setListAdapter(adapter);
        // The first query targets the first zone, and its value is set to that zone's heater count
        // from the database.
        command = new ResponseParser(1, zones.get(0), moduleType);
        command.setValue(zones.get(0).countModules(app.getDatabase(), moduleType));
        new QueryCommTask().execute(command);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The same parser object is re-targeted at the clicked zone instead of a new one being
        // built.
        Zone item = (Zone) l.getItemAtPosition(position);
        // buildCommand() runs while the count is 1. The zone's stored module count is set only
        // after it, so reordering these lines changes what buildCommand sees.
        command.setDevice(item);
        command.setValue(1);
        command.buildCommand();
        command.setValue(app.getDatabaseHelper().countModules(moduleType, item.getIdentifier()));
        new QueryCommTask().execute(command);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the app has been in the background, this screen is not kept:
        // makeRestartActivityTask relaunches MainActivity as the base of a fresh task.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            ComponentName componentName = intent.getComponent();
            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
            startActivity(mainIntent);
        }
    }

    /**
     * Shows one row per zone with its name; item ids are just list positions.
     */
    private class ZoneAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        List<Zone> zones;

        public ZoneAdapter(Context context, List<Zone> results) {
            zones = results;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return zones.size();
        }

        public Object getItem(int position) {
            return zones.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ZoneViewHolder holder;

            // A recycled row without a holder tag is inflated again, so every row that is reused
            // has a holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.zonesrow_inner_menu, null);
                holder = new ZoneViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.zone_name);
                convertView.setTag(holder);
            } else {
                holder = (ZoneViewHolder) convertView.getTag();
            }

            holder.zone = (Zone) getItem(position);
            holder.nameView.setText(holder.zone.getName());

            convertView.setTag(holder);
            return convertView;
        }
    }

    private class ZoneViewHolder {
        Zone zone;
        TextView nameView;
    }

    /**
     * Queries one zone and stores the room temperature and set point in the activity's fields; its
     * return value is the showMessage code.
     */
    private class QueryCommTask extends AsyncTask<ResponseParser, Void, Integer> {
        private ProgressDialog progressDialog;

        public QueryCommTask() {
            progressDialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);
        }

        @Override
        protected Integer doInBackground(ResponseParser... params) {
            ResponseParser cmd = params[0];
            String response = app.getComms().queryWithRetries(cmd.getCommand(), 5, 5000);

            // No response gives code 2, with the connection title and message set on the builder
            // first.
            if (response == null) {
                alertBuilder.setTitle(R.string.impossible_conn);
                alertBuilder.setMessage(R.string.check_conn);
                return 2;
            } else {
                String[] tokens = response.split(",");
                switch (ResponseParser.parseResponse(response)) {
                    case ER: {
                        String errMsg = getResources().getString(R.string.impossible_to_comm_with_heaters);
                        // The count is the number of comma tokens minus one; a response split into
                        // three tokens gives 2, formatted with the parser's value and the zone's
                        // name.
                        alertBuilder.setMessage(String.format(errMsg, tokens.length - 1, cmd.getValue(), cmd.getDevice().getName()));
                        return 1;
                    }
                    case OK_PARAM:
                        try {
                            // Token 1 is read as the room temperature and token 2 as the set
                            // point.
                            currentTemp = Integer.valueOf(tokens[1]);
                        } catch (NumberFormatException ex) {
                            currentTemp = -1;
                        }
                        try {
                            setPoint = Integer.valueOf(tokens[2]);
                            // Values below the floor are raised to the off value: -3 in Celsius
                            // becomes 0 and shows OFF, and 20 in Fahrenheit becomes 32.
                            if (tempUnits == 36 || tempUnits == 136) {
                                if (setPoint < 32) {
                                    setPoint = 32;
                                }
                            } else {
                                if (setPoint < 0) {
                                    setPoint = 0;
                                }
                            }

                        } catch (NumberFormatException ex) {
                            setPoint = -1;
                        }
                        return 3;
                    // Any other reply gives code 0; showMessage then shows this generic error,
                    // since no message object comes with it.
                    default:
                        alertBuilder.setTitle(R.string.command_error_title);
                        alertBuilder.setMessage(R.string.command_error_msg);
                        return 0;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // Dismissal is guarded, and an IllegalArgumentException from a dialog no longer
                // attached to its window is only logged.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(logTag, "QueryCommAsyncTask", ex);
            }

            if (result != null) {
                messageHandler.sendEmptyMessage(result);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the screen is blocked until onPostExecute
            // dismisses it.
            progressDialog.setMessage(getString(R.string.checking));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Sends the chosen set point to each zone in turn and saves it as a favorite for each before
     * sending.
     */
    private class SendCommandTask extends AsyncTask<Integer, Void, Integer> {
        private ProgressDialog progressDialog;

        public SendCommandTask() {
            progressDialog = new ProgressDialog(TemperatureMenu.this, R.style.MyDialogTheme);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // This local shadows the setPoint field, so the field read by showMessage is not
            // changed.
            int setPoint = params[0];
            boolean firstTime = true;
            // The loop stops at the first zone with no stored heaters (code 21) or a failed or
            // unknown reply (code 2); zones already sent keep the new value.
            for (Zone zone : zones) {
                int numModules = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());

                // The check comes before any saving, so a zone without heaters gets no favorite
                // entry.
                if (numModules <= 0) {
                    return 21;
                }

                // Favorite numbers are shifted once per send, before the first save.
                if (firstTime) {
                    firstTime = false;
                    FavoriteEntry.shiftFavoriteNumbers(app.getDatabase(), moduleType);
                }
                // The flag passed to saveFavorite is true only when more than one zone is being
                // sent.
                if (zones.size() < 2) {
                    FavoriteEntry.saveFavorite(app.getDatabase(), moduleType, setPoint, false, zone.getIdentifier());//Save favorite consignment
                } else {
                    FavoriteEntry.saveFavorite(app.getDatabase(), moduleType, setPoint, true, zone.getIdentifier());//Save favorite consignment
                }

                // Replaces the shared command field, so it refers to the last zone sent when the
                // loop ends.
                command = new ResponseParser(numModules, zone, moduleType, setPoint);
                String response = app.getComms().queryWithRetries(command.getCommand(), 5, 5000);

                if (response == null) {
                    alertBuilder.setTitle(R.string.impossible_conn);
                    alertBuilder.setMessage(R.string.check_conn);
                    return 2;
                } else {
                    String[] tokens = response.split(",");
                    switch (ResponseParser.parseResponse(response)) {
                        case ER:
                            String errMsg = getResources().getString(R.string.impossible_to_comm_with_heaters);
                            // An error reply does not stop the loop; its text goes straight to the
                            // handler as code 0, and the next zone is still sent.
                            messageHandler.obtainMessage(0, String.format(errMsg, tokens.length - 1, command.getValue(), command.getDevice().getName())).sendToTarget();
                            break;
                        case OK:
                            break;
                        default:
                            alertBuilder.setTitle(R.string.command_error_title);
                            alertBuilder.setMessage(R.string.command_error_msg);
                            return 2;
                    }
                }
            }
            // Null means every zone was sent, so onPostExecute posts no code and no alert follows.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Log.e(logTag, "OrderAsyncTask", ex);
            }

            if (result != null) {
                messageHandler.sendEmptyMessage(result);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.sending_consignment));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Created on the main thread in onCreate, so handleMessage runs there; the weak reference lets
     * a finished activity be collected, and messages that arrive after that are dropped.
     */
    static class UiHandler extends Handler {
        private final WeakReference<TemperatureMenu> activity;

        UiHandler(TemperatureMenu activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message warningMsg) {
            TemperatureMenu activity = this.activity.get();
            if(activity != null) {
                activity.showMessage(warningMsg);
            }
        }
    }
}
