/*
 * Draws a stacked bar chart of the summed per-slot values of every module in a list of zones, over
 * a week or six months, and can switch to a price view. onCreate reads the zones, module type and
 * time span from the intent, then starts one of two background loaders, chosen by a settings flag.
 * Each loader queries every module of every zone over the comms link and adds each reply into the
 * shared totals array. Modules that fail are kept in pendingModules, keyed by zone position. If
 * any remain, a retry dialog offers to re-query only those modules or to draw what has been summed
 * so far.
 */
package uk.co.pelverex.heatapp.consumption;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.ModuleRequest;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms2.UiUtils;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.consumption.chart.ChartFactory;
import uk.co.pelverex.heatapp.dialog.DialogListener;
import uk.co.pelverex.heatapp.dialog.MessageDialogFragment;

public class ChartView extends FragmentActivity implements DialogListener {

    /**
     * Used as the log tag in every Log call of the activity and its loaders.
     */
    public final String TAG = this.getClass().getSimpleName();

    /**
     * Holds the view last added to the chart container, so that showChart can remove it before
     * adding the new one.
     */
    private c.a.b_2 chartView;
    private c.a.g.d chartData = new c.a.g.d();
    /**
     * Replaced by configureChart on each showChart call, so styling never carries over from an
     * earlier draw.
     */
    private c.a.h.d chartRenderer;

    private NexhoApplication app;
    private List<Zone> zones;
    private int moduleType;
    private TimeLapse timeLapse;
    private TextView yTitleView;
    private CheckedTextView leftBarView;
    private CheckedTextView rightBarView;

    /**
     * Shared accumulator written by the loaders on their background thread. It stays null until
     * the first module answers; that module's array is adopted as it is, and later answers of the
     * same length are added element by element.
     */
    double[] totals = null;

    // Modules that did not answer, by zone index, so we can retry
    SparseArray<List<Integer>> pendingModules = new SparseArray<List<Integer>>(0);
    /**
     * Counts module requests made in the first pass only, whether or not they succeed; retries do
     * not change it, and it becomes the second number in the retry message.
     */
    private int queriedCount = 0;

    /**
     * Starts as CONSUMPTION to match the left bar, which setupBarToggles checks first; the bar
     * toggle changes it and showChart reads it for the Y title.
     */
    private ChartValueType displayMode = ChartValueType.CONSUMPTION;

    /**
     * Rebuilds the chart from scratch: it removes the old view, builds a one-series data set from
     * the given values, creates a new renderer sized to them, adds the new view filling the
     * container, and sets the Y title for the current mode.
     */
    private void showChart(double[] totals) {
        LinearLayout chartContainerView = (LinearLayout) this.findViewById(R.id.chart);

        if (this.chartView != null) {
            chartContainerView.removeView(this.chartView);
        }

        // Null means no module answered; seven zeros still draw an empty chart, and the y-axis
        // maximum is computed from those zeros.
        if (totals == null) {
            totals = new double[] { 0, 0, 0, 0, 0, 0, 0 };
        }

        String[] labels = new String[] { ChartUtils.getXLabel(this, this.timeLapse) };
        List<double[]> dataSets = new ArrayList<double[]>();
        dataSets.add(totals);

        this.chartData = ChartFactory.buildSeries(labels, dataSets);

        // Must run before the next line, because it creates the chartRenderer that the view is
        // built with.
        this.configureChart(this, totals);
        this.chartView = c.a.a_2.b(this, this.chartData, this.chartRenderer, c.a.f.b_2.a_2.STACKED);
        chartContainerView.addView(this.chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // Set the Y-axis title
        String yTitle = ChartUtils.getYLabel(this, this.timeLapse, this.displayMode);
        if (displayMode == ChartValueType.PRICE) {
            // Pad the title in the price view
            yTitle = "  " + yTitle + "  ";
        }
        this.yTitleView.setText(yTitle);
    }

    /**
     * Creates a new renderer and fits the axes to the data. The x range runs from 0.5 to length +
     * 0.5, so each bar is centred on a whole number; for 8 values the range is 0.5 to 8.5, with
     * bars at 1 to 8. The y range starts at 0, and ChartUtils.calcYMax sets its top.
     */
    private void configureChart(final Context context, final double[] totals) {

        final int[] graphColors = { getResources().getColor(R.color.chart_graph) };
        this.chartRenderer = ChartFactory.buildChart(context, graphColors);
        ChartFactory.configureChart(chartRenderer, "", "", "", 0.5, totals.length + 0.5, 0,
                ChartUtils.calcYMax(totals), getResources().getColor(R.color.chart_axes),
                getResources().getColor(R.color.chart_labels));
        chartRenderer.m(0).s(true);
        chartRenderer.e1(totals.length);

        ChartUtils.populateLabels(context, chartRenderer, this.timeLapse);

        // Styling
        chartRenderer.r1(-4);
        chartRenderer.m1(6);

        chartRenderer.V0(0.5);
        chartRenderer.Y0(false, false);
        chartRenderer.u1(false, false);

        // The first two margins come from their own dimensions, and the last two both come from
        // chart_margin; all four are passed through dpToPx before the renderer gets them.
        final float marginTop = ChartView.this.getResources().getDimension(R.dimen.chart_margin_top);
        final float marginLeft = ChartView.this.getResources().getDimension(R.dimen.chart_margin_left);
        final float margin = ChartView.this.getResources().getDimension(R.dimen.chart_margin);

        // Set the chart margins
        chartRenderer.P(new int[] { (int) UiUtils.dpToPx(marginTop, context),
                (int) UiUtils.dpToPx(marginLeft, context), (int) UiUtils.dpToPx(margin, context),
                (int) UiUtils.dpToPx(margin, context) });

        // Axis values are shown with at most two decimals in the default locale's number format.
        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(2);
        chartRenderer.W0(numberFormat);
    }

    /**
     * setFeatureInt only works because onCreate requested FEATURE_CUSTOM_TITLE before
     * setContentView. Time spans other than WEEK and SIX_MONTHS leave the title text unchanged.
     */
    private void showTitle(final TimeLapse timeLapse) {
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView titleTextView = (TextView) this.findViewById(R.id.textTitle);

        switch (timeLapse) {
        case WEEK:
            titleTextView.setText(R.string.consumption_chart_title_week);
            break;
        case SIX_MONTHS:
            titleTextView.setText(R.string.consumption_chart_title_month);
            break;
        default:
            break;
        }
        this.setupBarToggles();
    }

    /**
     * The two bars act as a pair of radio buttons: the right one is labelled with the price Y
     * label for this time span, and the left one starts checked, matching the CONSUMPTION default.
     */
    private void setupBarToggles() {
        this.leftBarView = (CheckedTextView) this.findViewById(R.id.ctvbar_left);
        this.rightBarView = (CheckedTextView) this.findViewById(R.id.ctvbar_right);

        leftBarView.setText(this.getString(R.string.consumption_chart_y_label_consumption));
        rightBarView.setText(ChartUtils.getYLabel(this, this.timeLapse, ChartValueType.PRICE));

        rightBarView.setChecked(false);
        leftBarView.setChecked(true);
    }

    /**
     * The dialog is added as a non-cancelable fragment under fragmentTag, and the listener
     * callbacks receive that tag back so they can tell dialogs apart. The negative button is only
     * passed when it is non-null. Any exception from building or committing the transaction is
     * printed, and no dialog appears.
     */
    private void showRetryDialog(final String fragmentTag, final String title, final String message,
            final String positiveButton, final String negativeButton) {
        try {
            FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();

            final MessageDialogFragment retriesDialogFragment = new MessageDialogFragment();
            retriesDialogFragment.setListener(this);
            retriesDialogFragment.setCancelable(false);

            final Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("msg", message);
            args.putString("positiveButton", positiveButton);
            if (negativeButton != null) {
                args.putString("negativeButton", negativeButton);
            }
            retriesDialogFragment.setArguments(args);
            ft.add(retriesDialogFragment, fragmentTag);
            ft.commit();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the dialog and removes its fragment. For the "retries" tag it then draws the chart
     * with whatever totals hold. pendingModules is left unchanged.
     */
    @Override
    public void onPositiveClick(final DialogInterface dialog, final String tag) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            Log.e(this.TAG, "Exception: " + e.getMessage());
        }

        // If no fragment has that tag or the commit throws, the error is only logged, so the chart
        // below is still drawn.
        try {
            final Fragment prev = this.getSupportFragmentManager()
                    .findFragmentByTag(tag);
            final FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();
            ft.remove(prev);
            ft.commit();
        } catch (final Exception e) {
            Log.e(this.TAG, "Exception: " + e.getMessage());
        }

        // Show the chart with the data collected so far
        if (tag.equals("retries")) {
            this.showChart(this.totals);
        }

    }

    /**
     * For "retries" it reruns the same loader that onCreate picked. Because pendingModules is
     * non-empty at that point, doInBackground takes its retry branch, queries only the failed
     * modules, and adds their values onto the existing totals.
     */
    @Override
    public void onNegativeClick(final DialogInterface dialog, final String tag) {
        try {
            dialog.dismiss();
        } catch (final Exception e) {
            Log.e(this.TAG, "Exception: " + e.getMessage());
        }

        try {
            final FragmentTransaction ft = this.getSupportFragmentManager()
                    .beginTransaction();
            ft.remove(this.getSupportFragmentManager()
                    .findFragmentByTag(tag));
            ft.commit();
        } catch (final Exception e) {
            Log.e(this.TAG, "Exception: " + e.getMessage());
        }

        // Retry the modules that did not answer
        if (tag.equals("retries")) {
            if (this.app.settings.isAeroflow()) {
                new LegacyLoadTask().execute();
            } else {
                new LoadTask().execute();
            }
        }
    }

    /**
     * Clicking the bar that is already checked does nothing. Otherwise both bars flip and the
     * chart is redrawn from the same totals, either as they are or through
     * ChartUtils.applyPriceFactor for the price view.
     */
    public void onCheckBarClick(final View view) {
        final CheckedTextView clickedBar = (CheckedTextView) view;
        if (clickedBar.isChecked()) {
            return;
        }
        clickedBar.toggle();

        if (view.getId() == R.id.ctvbar_right) {
            this.displayMode = ChartValueType.PRICE;
            leftBarView.toggle();
            this.showChart(ChartUtils.applyPriceFactor(totals, this));
        } else {
            this.displayMode = ChartValueType.CONSUMPTION;
            rightBarView.toggle();
            this.showChart(totals);
        }
    }

    /**
     * requestWindowFeature must come before setContentView, as Android requires. When the intent
     * has no ModuleType, 199 is used. A missing zones list or time span closes the activity before
     * any loading starts.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.consumption_chart);

        this.app = (NexhoApplication) this.getApplication();

        // Unchecked cast: the extra must have been put as a serializable List of Zone.
        this.zones = (List<Zone>) this.getIntent().getSerializableExtra("zones");
        this.moduleType = this.getIntent().getIntExtra("ModuleType", 199);
        this.timeLapse = (TimeLapse) this.getIntent().getSerializableExtra("timeLapse");

        if ((this.zones == null) || (this.timeLapse == null)) {
            this.finish();
            return;
        }

        this.yTitleView = (TextView) findViewById(R.id.tv_y_title);
        this.showTitle(this.timeLapse);

        if (this.app.settings.isAeroflow()) {
            new LegacyLoadTask().execute();
        } else {
            new LoadTask().execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.chartView != null) {
            this.chartView.a();
        }

        // If the tracker reports that the app had gone to the background, the flag is cleared and
        // the task restarts at MainActivity.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            this.startActivity(Intent.makeRestartActivityTask(new Intent(getApplicationContext(), MainActivity.class)
                    .getComponent()));
        }
    }

    // -------------------------------------------------------------------------
    // Asynchronous data loading
    // -------------------------------------------------------------------------

    private class LoadTask extends AsyncTask<Void, Void, double[]> {
        /**
         * A new task object is made for each load, because an AsyncTask can execute only once, so
         * each run gets its own progress dialog.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ChartView.this, R.style.MyDialogTheme);

        /**
         * Points the shared ModuleRequest at one module, sends its command, and adds the parsed
         * values into totals. It returns false, so the caller marks the module pending, on a null
         * reply, any parse result other than OK_PARAM, unparseable data, or a length that differs
         * from totals. Example: totals [1, 2] and module data [3, 4] give [4, 6].
         */
        private boolean requestModule(final ModuleRequest moduleRequest, final int moduleIndex) {
            moduleRequest.requestConsumption(moduleIndex);
            final String rawResult = ChartView.this.app.getComms()
                    .sendCommand(moduleRequest.getCommand(), 25, 1000);
            if (rawResult == null) {
                return false;
            }

            switch (ResponseParser.parseResponse(rawResult)) {
            case OK_PARAM:
                final double[] moduleData = moduleRequest.parseConsumption(rawResult);
                if (moduleData == null) {
                    return false;
                }

                if (ChartView.this.totals == null) {
                    ChartView.this.totals = moduleData;
                } else {
                    // A mismatched length is treated as a failed module rather than a partial add,
                    // so totals keep one length throughout.
                    if (moduleData.length != ChartView.this.totals.length) {
                        return false;
                    }
                    for (int i = 0; i < moduleData.length; i++) {
                        ChartView.this.totals[i] += moduleData[i];
                    }
                }

                return true;
            default:
                return false;
            }
        }

        /**
         * Runs off the UI thread and writes totals, pendingModules and queriedCount, which
         * onPostExecute then reads on the UI thread. A non-empty pendingModules means this run is
         * a retry.
         */
        @Override
        protected double[] doInBackground(final Void... params) {

            // Retry requests ?
            if (ChartView.this.pendingModules.size() > 0) {
                // Failures in this pass go into a new map, so a module that still fails stays
                // listed under the same zone position.
                final SparseArray<List<Integer>> stillPending = new SparseArray<List<Integer>>(0);

                for (int i = 0; i < ChartView.this.pendingModules.size(); i++) {
                    final int zoneArrayIndex = ChartView.this.pendingModules.keyAt(i);
                    final List<Integer> pendingInZone = ChartView.this.pendingModules.get(zoneArrayIndex);
                    if (pendingInZone == null) {
                        continue;
                    }

                    // Each entry's key is a position in the zones list, so
                    // zones.get(zoneArrayIndex) finds the same zone that failed in the first pass.
                    final List<Integer> pendingModulesOnZone = new ArrayList<Integer>();
                    final ModuleRequest moduleRequest = new ModuleRequest(ChartView.this.moduleType,
                            ChartView.this.zones.get(zoneArrayIndex), 0, ChartView.this.timeLapse);

                    for (final int moduleIndex : pendingInZone) {
                        if (!requestModule(moduleRequest, moduleIndex)) {
                            pendingModulesOnZone.add(moduleIndex);
                        }
                    }

                    if (pendingModulesOnZone.size() > 0) {
                        stillPending.put(zoneArrayIndex, pendingModulesOnZone);
                    }
                }

                // Swap lists
                ChartView.this.pendingModules.clear();
                ChartView.this.pendingModules = stillPending;
            }

            // First request
            else {
                // i follows the zone's position in the list, even for zones skipped below, so the
                // pending keys line up with zones.get in the retry branch.
                int i = -1;
                for (final Zone zone : ChartView.this.zones) {
                    ++i;

                    final int numberOfModules = ChartView.this.app.getDatabaseHelper()
                            .countModules(ChartView.this.moduleType, zone.getIdentifier());

                    // A zone with no modules of this type in the database is skipped: it adds
                    // nothing to queriedCount or pendingModules.
                    if (numberOfModules <= 0) {
                        Log.e(ChartView.this.TAG, "getNumberOfModules retorna " + numberOfModules);
                        continue;
                    }

                    final List<Integer> pendingModulesOnZone = new ArrayList<Integer>();
                    final ModuleRequest moduleRequest = new ModuleRequest(ChartView.this.moduleType, zone,
                            numberOfModules, ChartView.this.timeLapse);
                    // Modules are numbered from 1 to numberOfModules; with 3 modules, indexes 1, 2
                    // and 3 are requested.
                    for (int j = 1; j <= numberOfModules; ++j) {
                        if (!requestModule(moduleRequest, j)) {
                            pendingModulesOnZone.add(j);
                        }

                        ChartView.this.queriedCount++;
                    }

                    if (pendingModulesOnZone.size() > 0) {
                        ChartView.this.pendingModules.put(i, pendingModulesOnZone);
                    }
                }
            }

            return ChartView.this.totals;
        }

        /**
         * The chart is drawn only when some data arrived and nothing is pending. Otherwise the
         * retry dialog appears. If every zone had zero modules, the result is null with nothing
         * pending, so the dialog shows 0 pending out of 0 queried.
         */
        @Override
        protected void onPostExecute(final double[] result) {

            // dismiss can throw IllegalArgumentException when the dialog's window is no longer
            // attached, for example after the activity has gone, so that case is only logged.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                Log.e(ChartView.this.TAG, "QueryTask", e);
            }

            if ((result != null)
                    && ((ChartView.this.pendingModules == null) || (ChartView.this.pendingModules.size() == 0))) {
                ChartView.this.showChart(result);
                super.onPostExecute(result);
                return;
            }

            // Count pending request
            int pendingCount = 0;
            if (ChartView.this.pendingModules != null) {
                for (int i = 0; i < ChartView.this.pendingModules.size(); i++) {
                    final int zoneIndex = ChartView.this.pendingModules.keyAt(i);
                    final List<Integer> pendingList = ChartView.this.pendingModules.get(zoneIndex);
                    if (pendingList != null) {
                        pendingCount += pendingList.size();
                    }
                }
            }

            // 199, the same value onCreate uses when the intent carries no ModuleType, picks the
            // heater wording of the message.
            String msg = (ChartView.this.moduleType == 199) ? String.format(
                    ChartView.this.getResources()
                            .getString(R.string.dialog_power_retry_msg_heaters), pendingCount,
                    ChartView.this.queriedCount) : String
                    .format(ChartView.this.getResources()
                            .getString(R.string.dialog_power_retry_msg), pendingCount,
                            ChartView.this.queriedCount);

            // Show modal dialogs to confirms questions
            ChartView.this.showRetryDialog("retries",
                    ChartView.this.getString(R.string.dialog_power_retry_title), msg,
                    ChartView.this.getString(R.string.yes_alertbox),
                    ChartView.this.getString(R.string.no_alertbox));

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            progressDialog.setMessage(ChartView.this.getString(R.string.connecting_activity));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Loads the consumption with raw "R#" commands, one module at a time.
     */
    private class LegacyLoadTask extends AsyncTask<Void, Void, double[]> {
        private ProgressDialog progressDialog = new ProgressDialog(ChartView.this, R.style.MyDialogTheme);

        /**
         * Builds the text command from the zone identifier and module order; zone 12, module 3
         * gives "R#12#3#0#0*?UI/". Only replies that start with "OK," are parsed, and failures of
         * any kind return false so the module is retried.
         */
        private boolean fetchModule(final int zoneIdentifier, final int moduleOrder) {

            final StringBuilder command = new StringBuilder();
            command.append("R#");
            command.append(zoneIdentifier);
            command.append("#");
            command.append(moduleOrder);
            command.append("#0#0*?UI/");

            String result = ChartView.this.app.getComms()
                    .sendCommand(command.toString(), 25, 1000);
            if (result == null) {
                return false;
            } else if (!result.startsWith("OK,")) {
                return false;
            }

            final double[] moduleData = this.parseResponse(result);

            if (moduleData == null) {
                return false;
            }

            String moduleDataText = "";
            for (int i = 0; i < moduleData.length; i++) {
                moduleDataText += i + ":" + moduleData[i] + ",  ";
            }

            // Same accumulation rule as requestModule: the first answer's array is adopted, and
            // later ones must match its length to be added.
            if (ChartView.this.totals == null) {
                ChartView.this.totals = moduleData;
            } else {
                if (moduleData.length != ChartView.this.totals.length) {
                    return false;
                }
                for (int i = 0; i < moduleData.length; i++) {
                    ChartView.this.totals[i] += moduleData[i];
                }
            }

            return true;
        }

        /**
         * Same two-branch flow as LoadTask: a retry pass when modules are pending, otherwise a
         * first pass over every zone. Each module is addressed here by zone identifier and order
         * instead of through a ModuleRequest.
         */
        @Override
        protected double[] doInBackground(final Void... params) {
            // Retry requests ?
            if (ChartView.this.pendingModules.size() > 0) {
                final SparseArray<List<Integer>> stillPending = new SparseArray<List<Integer>>(0);

                for (int i = 0; i < ChartView.this.pendingModules.size(); i++) {
                    final int zoneArrayIndex = ChartView.this.pendingModules.keyAt(i);
                    final List<Integer> pendingInZone = ChartView.this.pendingModules.get(zoneArrayIndex);
                    if (pendingInZone == null) {
                        continue;
                    }

                    final List<Integer> pendingModulesOnZone = new ArrayList<Integer>();
                    // The zone identifier is looked up again from the stored list position,
                    // because the pending keys are positions, not identifiers.
                    final int zoneIdentifier = ChartView.this.zones.get(zoneArrayIndex).getIdentifier();

                    for (final int moduleIndex : pendingInZone) {
                        if (!fetchModule(zoneIdentifier, moduleIndex)) {
                            pendingModulesOnZone.add(moduleIndex);
                        }
                    }

                    if (pendingModulesOnZone.size() > 0) {
                        stillPending.put(zoneArrayIndex, pendingModulesOnZone);
                    }
                }

                // Swap lists
                ChartView.this.pendingModules.clear();
                ChartView.this.pendingModules = stillPending;
            }

            // First request
            else {
                int i = -1;
                for (final Zone zone : ChartView.this.zones) {
                    ++i;

                    // Mark modules pending to later retry
                    final int numberOfModules = ChartView.this.app.getDatabaseHelper()
                            .countModules(ChartView.this.moduleType, zone.getIdentifier());

                    if (numberOfModules <= 0) {
                        Log.e(ChartView.this.TAG, "getNumberOfModules retorna " + numberOfModules);
                        continue;
                    }

                    final List<Integer> pendingModulesOnZone = new ArrayList<Integer>();
                    // queriedCount grows once per attempted module, so the dialog's second number
                    // is the total number of modules asked for in the first pass.
                    for (int j = 1; j <= numberOfModules; ++j) {
                        if (!this.fetchModule(zone.getIdentifier(), j)) {
                            pendingModulesOnZone.add(j);
                        }

                        ChartView.this.queriedCount++;
                    }

                    if (pendingModulesOnZone.size() > 0) {
                        ChartView.this.pendingModules.put(i, pendingModulesOnZone);
                    }
                }
            }

            return ChartView.this.totals;
        }

        @Override
        protected void onPostExecute(double[] totals) {
            try {
                if (this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                }
            } catch (final IllegalArgumentException e) {
                Log.e(ChartView.this.TAG, "QueryTask", e);
            }

            if ((totals != null)
                    && ((ChartView.this.pendingModules == null) || (ChartView.this.pendingModules.size() == 0))) {
                ChartView.this.showChart(totals);
            } else {
                // Otherwise the retry dialog opens, as in LoadTask.
                int pendingCount = 0;
                for (int i = 0; i < ChartView.this.pendingModules.size(); i++) {
                    pendingCount += ChartView.this.pendingModules.valueAt(i).size();
                }
                String msg = String.format(ChartView.this.getResources().getString((ChartView.this.moduleType == 199)
                        ? R.string.dialog_power_retry_msg_heaters : R.string.dialog_power_retry_msg),
                        pendingCount, ChartView.this.queriedCount);
                ChartView.this.showRetryDialog("retries",
                        ChartView.this.getString(R.string.dialog_power_retry_title), msg,
                        ChartView.this.getString(R.string.yes_alertbox),
                        ChartView.this.getString(R.string.no_alertbox));
            }

            super.onPostExecute(totals);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage(ChartView.this.getString(R.string.connecting_activity));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Parses the raw string retrieved from the modules. If the string
         * doesn't have the correct format, it returns <code>null</code>.
         */

        public double[] parseResponse(final String rawBlock) {
            // A usable reply has exactly 36 comma-separated fields; any other count returns null,
            // and the module is then queued for retry.
            if (rawBlock == null) {
                return null;
            }

            final String[] infos = rawBlock.split(",");
            if (infos.length != 36) {
                return null;
            }

            // A non-numeric field 9 fails the module like any other field, and it is queued for
            // retry.
            int tension = 0;

            int[] quantums = null;

            try {
                tension = Integer.parseInt(infos[9]);
                int i = 0;
                int offset = 0;

                // For SIX_MONTHS, fields 22 to 35 hold seven 16-bit values as high/low pairs. For
                // WEEK, fields 14 to 21 hold eight single values. With any other time span
                // quantums stays null, so the method returns null.
                switch (ChartView.this.timeLapse) {
                case SIX_MONTHS:
                    quantums = new int[7];
                    offset = 22;

                    // Each value is sent as a high and a low byte
                    for (i = 0; i < 7; ++i) {
                        final int index = i * 2;
                        final int high = Integer.parseInt(infos[offset + index]);
                        final int low = Integer.parseInt(infos[offset + index + 1]);
                        // High and low combine as low + high * 256; fields "1" and "44" give 44 +
                        // 256 = 300.
                        quantums[i] = low + (high << 8);
                    }
                    break;

                case WEEK:
                    quantums = new int[8];
                    offset = 14;

                    for (i = 0; i < 8; ++i) {
                        quantums[i] = Integer.parseInt(infos[offset + i]);
                    }
                    break;
                default:
                    break;
                }

            } catch (final NumberFormatException e) {
                return null;
            } catch (final Exception e) {
                // Keep the values read so far
            }

            // Field 9 is divided by 1000, so 5000 becomes 5.0.
            double voltage = tension;
            voltage = voltage / 1000.0;

            double[] totals = null;
            if (quantums != null) {
                totals = new double[quantums.length];

                // For each slot: count * 6 / 60, scaled by the reading of field 9
                for (int i = 0; i < totals.length; ++i) {
                    // Worked example: a count of 300 with field 9 at 5000 gives 300 * 6 / 60 = 30,
                    // then 30 * 5.0 = 150.0.
                    totals[i] = quantums[i];
                    totals[i] *= 6.0;
                    totals[i] /= 60.0;
                    totals[i] *= voltage;
                }
            }

            return totals;
        }

    }
}
