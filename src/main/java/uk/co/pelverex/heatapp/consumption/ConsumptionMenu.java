/*
 * Consumption options screen. It opens CurrencyMenu, opens ChartView for a week or six months with
 * the zones and module type from the launching intent, or resets module consumption after a
 * confirmation dialog. ResetTask first sends a reset to every module of every zone and records the
 * failures per zone position in retryModules. If any fail, a "retries" dialog appears, and
 * accepting it runs the task again on only the modules that are still failing. Confirming a fresh
 * reset clears that state first, so a full pass runs again.
 */
package uk.co.pelverex.heatapp.consumption;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.ModuleRequest;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.dialog.DialogListener;
import uk.co.pelverex.heatapp.dialog.MessageDialogFragment;

public class ConsumptionMenu extends FragmentActivity implements DialogListener{

    /**
     * Read from the "zones" extra; the activity closes itself when it is absent.
     */
    private List<Zone> zones;
    /**
     * Defaults to 199 when the extra is missing, and 199 also selects the heater wording of the
     * retry message.
     */
    private int moduleType;
    private NexhoApplication app;
    /**
     * Keys are positions in zones and values are module numbers whose reset failed. A non-empty
     * map makes the next ResetTask retry only these. It is written on the background thread and
     * read in the UI callbacks.
     */
    SparseArray<List<Integer>> retryModules = new SparseArray<List<Integer>>(0);
    /**
     * Counts reset requests in the first pass only; retries do not add to it. The retry dialog
     * reports it.
     */
    private int attemptCount = 0;

    private void setupTitle(){
        // Needs the FEATURE_CUSTOM_TITLE request made in onCreate before setContentView.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView)findViewById(R.id.textTitle)).setText(getString(R.string.temp));
    }

    /**
     * The tag comes back to onPositiveClick or onNegativeClick and decides what follows. A
     * null negative button leaves that key out of the bundle. Exceptions are only printed.
     */
    private void showDialog(String tag, String title, String msg, String positiveBtn, String negativeBtn){
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MessageDialogFragment dialogFragment = new MessageDialogFragment();

            dialogFragment.setListener(this);
            // Not cancelable, so the dialog can only close through a button, which routes its tag
            // to onPositiveClick or onNegativeClick.
            dialogFragment.setCancelable(false);

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("msg", msg);
            args.putString("positiveButton", positiveBtn);
            if(negativeBtn!=null) args.putString("negativeButton", negativeBtn);
            dialogFragment.setArguments(args);
            ft.add(dialogFragment, tag);
            ft.commit();
        } catch(Exception e) {e.printStackTrace();}
    }

    @Override
    public void onNegativeClick(DialogInterface dialog, String tag) {
        try{
            dialog.dismiss();
        }catch(Exception e){
            Log.e("ConsumptionMenu", "Exception: " + e.getMessage());
        }

        try{
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }catch (Exception e){
            Log.e("ConsumptionMenu", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, String tag) {
        try{
            dialog.dismiss();
        }catch (Exception ex){
            Log.e("ConsumptionMenu", "Exception: " + ex.getMessage());
        }

        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            ft.remove(fragment);
            ft.commit();
        }catch(Exception ex){
            Log.e("ConsumptionMenu", "Exception: " + ex.getMessage());
        }

        // "retries" keeps retryModules, so only the failed modules are sent again. "confirm_reset"
        // clears both counters so the task does a full pass from module 1.
        if(tag.equals("retries")){
            new ResetTask().execute();
        }else if(tag.equals("confirm_reset")){
            retryModules.clear();
            attemptCount = 0;
            new ResetTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.consumption_options);
        app = (NexhoApplication)this.getApplication();
        zones = (List<Zone>)this.getIntent().getSerializableExtra("zones");
        moduleType = this.getIntent().getIntExtra("ModuleType", 199);

        // The chart and reset options both depend on zones, so the screen closes without them.
        if(zones == null){
            finish();
            return;
        }

        setupTitle();
    }

    public void onOptionClick(View v) {

        Intent intent = null;
        // b1 and b2 open the week and six-month charts. The reset button only shows the
        // confirmation and leaves intent null, so no activity starts.
        switch (v.getId()) {
            case R.id.b_currency:
                intent = new Intent(this, CurrencyMenu.class);
                break;
            case R.id.b1:
                intent = new Intent(this, ChartView.class);
                intent.putExtra("timeLapse", TimeLapse.WEEK);
                intent.putExtra("zones", (Serializable)zones);
                intent.putExtra("ModuleType", moduleType);
                break;
            case R.id.b2:
                intent = new Intent(this, ChartView.class);
                intent.putExtra("timeLapse", TimeLapse.SIX_MONTHS);
                intent.putExtra("zones", (Serializable)zones);
                intent.putExtra("ModuleType", moduleType);
                break;
            case R.id.b_reset:
                showDialog("confirm_reset", getString(R.string.confirm_consumption_reset_title), getString(R.string.confirm_consumption_reset_message), getString(R.string.accept), getString(R.string.cancel_alertbox));
        }

        if(intent!=null){
            startActivity(intent);
        }

    }

    private class ResetTask extends AsyncTask<Void, Void, Void>{

        /**
         * Built against the activity and shown, non-cancelable, for the whole background run.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ConsumptionMenu.this, R.style.MyDialogTheme);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.connecting_activity));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Retry pass: each zone is looked up again by the stored position.
            if(retryModules.size()>0){
                SparseArray<List<Integer>> auxRetry = new SparseArray<List<Integer>>(0);

                // Example: {0:[2,5], 2:[1]} where only module 5 fails again becomes {0:[5]}; zone
                // 2 drops out once all of its modules succeed.
                for(int i=0;i<retryModules.size();i++){
                    int zoneIdx = retryModules.keyAt(i);
                    List<Integer> modules = retryModules.get(zoneIdx);
                    if(modules==null) continue;
                    List<Integer> failedModules = new ArrayList<Integer>();

                    ModuleRequest moduleRequest = new ModuleRequest(moduleType, zones.get(zoneIdx), 0, null);

                    for(int module : modules){
                        if(!isModuleOk(moduleRequest, module)){
                            failedModules.add(module);
                        }
                    }

                    if(failedModules.size()>0){
                        auxRetry.put(zoneIdx, failedModules);
                    }
                }

                retryModules.clear();
                // The map is replaced instead of changed while it is being iterated. An empty
                // result ends the cycle because onPostExecute then shows no dialog.
                retryModules = auxRetry;

            }else{
                //Primer intento
                int zoneIdx = -1;
                // zoneIdx is the list position read back by zones.get(zoneIdx) on retry, so the
                // order of zones must not change between passes.
                for(Zone zone : zones){
                    // Incremented before the skip check, so zones without modules still use up a
                    // position and the keys keep matching zones.
                    zoneIdx++;
                    int moduleCount = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());
                    // Zones with zero or fewer modules in the database are logged and skipped.
                    if(moduleCount<=0) {
                        Log.e("ConsumptionMenu", "getNumberOfModules retorna "+moduleCount);
                        continue;
                    }

                    List<Integer> failedModules = new ArrayList<Integer>();
                    ModuleRequest moduleRequest = new ModuleRequest(moduleType, zone, moduleCount, null);

                    // Module numbers run from 1 to moduleCount.
                    for(int i=1;i<=moduleCount;i++){
                        if(!isModuleOk(moduleRequest, i)){
                            failedModules.add(i);
                        }
                        // Counted for every request, whether it succeeded or failed.
                        attemptCount++;
                    }

                    if(failedModules.size()>0){
                        retryModules.put(zoneIdx, failedModules);
                    }
                }
            }

            return null;
        }

        /**
         * One request object is reused, so the module must be set before getCommand(). A null reply, or
         * any parse result other than OK, counts as a failure.
         */
        private boolean isModuleOk(ModuleRequest moduleRequest, int module){
            moduleRequest.requestReset(module);
            String reply = app.getComms().queryWithRetries(moduleRequest.getCommand(), 25, 1000);
            if(reply==null) return false;

            switch (ResponseParser.parseResponse(reply)){
                case OK:
                    return true;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The exception is caught and logged so that the retry check below still runs.
            try{
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch(IllegalArgumentException ex){
                Log.e("ConsumptionMenu", "ResetTask", ex);
            }

            // A dialog appears only while failures remain. numModules sums the failures over all
            // zones, e.g. {0:[2,5], 2:[1]} gives 3, and the message shows it together with
            // attemptCount.
            if(retryModules!=null && retryModules.size()>0){
                int numModules = 0;

                if(retryModules!=null){
                    for(int i=0;i<retryModules.size();i++){
                        int keyId = retryModules.keyAt(i);
                        List<Integer> modules = retryModules.get(keyId);
                        if(modules==null) continue;
                        numModules += modules.size();
                    }
                }

                String dialogMsg;
                if(moduleType == 199) {
                     dialogMsg = String.format(getResources().getString(R.string.dialog_power_retry_msg_heaters), numModules, attemptCount);
                }else {
                    dialogMsg = String.format(getResources().getString(R.string.dialog_power_retry_msg), numModules, attemptCount);
                }

                showDialog("retries", getString(R.string.dialog_power_retry_title), dialogMsg, getString(R.string.yes_alertbox), getString(R.string.no_alertbox));
            }

            super.onPostExecute(result);
        }

    }

}
