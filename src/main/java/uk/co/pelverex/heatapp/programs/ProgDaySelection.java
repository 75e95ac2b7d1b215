/*
 * Lets the user pick days of the week for the program of one or more zones, sends the edited
 * program to the zone modules, and mirrors the result in the local database. The seven-row list is
 * backed by DayAdapter. Its boolean selection array is the state every path shares:
 * getSelectedDays and getSelectedMask turn it into day indexes and a bit mask. Choosing days
 * either starts ProgAdvancedMenu or, when syncing, a silent ProgramSync run. The editor's blocks
 * come back through onActivityResult into dayPrograms, which starts ProgramSendTask for a manual
 * block or ProgramResetTask otherwise. Both tasks talk to the devices on a worker thread and
 * report through MessageHandler, which updates row statuses and then clears the selection, so each
 * task reads the selection before any reply arrives.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.ActivityLifecycleTracker;
import uk.co.pelverex.heatapp.MainActivity;
import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

/**
 * Needs the "ModuleType" and "zones" extras. The optional booleans "AssocTimetable" and "SyncProg"
 * change the warning checks, which result slots are read, and whether day choices go to the editor
 * or straight to ProgramSync.
 */
public class ProgDaySelection extends ListActivity {

    private NexhoApplication app = null;
    private ArrayList<DayItem> dayItems = null;

    /**
     * True while one-day mode is on. In that mode the all-days toggle goes straight to editing or
     * syncing instead of only ticking every row.
     */
    private boolean singleDayMode; //Modo añadir dia por dia
    /**
     * Mode toggles. oneDayCheck's state also decides, in getView and onListItemClick, whether a
     * row shows an arrow and whether a tap opens the editor at once.
     */
    private CheckedTextView oneDayCheck, allDaysCheck, multiDaysCheck;
    private DayAdapter dayAdapter;
    private Button proceedButton;
    private TextView zonesLabel;
    private List<Zone> zoneList;
    private int moduleType;
    /**
     * Each task helper reassigns and closes this in turn, rather than holding a cursor open
     * between calls.
     */
    private Cursor cursor;
    /**
     * Set from the "AssocTimetable" extra. It selects the warning check in onCreate and decides
     * whether onActivityResult builds slot 0 itself or reads it from the result.
     */
    private boolean assocTimetable = false;
    private static final int REQUEST_EDIT_PROGRAM = 1;
    private static final int DAYS_OF_WEEK_NUM = 7;
    /**
     * Six program blocks from the editor result, filled in onActivityResult and read by
     * ProgramSendTask to build both the device command and the stored day rows. A null slot is
     * handled as a non-manual block.
     */
    private ProgramBlock[] dayPrograms = new ProgramBlock[6];
    /**
     * First visible row and its pixel offset, saved in onPause and restored in onResume so the
     * list keeps its place after returning from the editor.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;
    /**
     * Set from the "SyncProg" extra. When set, chosen days go to ProgramSync instead of the
     * editor, and the row status texts are left empty.
     */
    private boolean syncProg = false;
    /**
     * Shared between threads: a task's doInBackground sets the title and message here, then
     * returns MSG_UI_DIALOG so the handler shows the dialog on the main thread.
     */
    private AlertDialog.Builder dialogBuilder;

    // Handler message codes
    private static final int MSG_UI_TOAST = 0;
    private static final int MSG_UI_ALERT = 1;
    private static final int MSG_UI_DIALOG = 2;
    private static final int MSG_UI_ORDER_COMPLETE = 5;
    private static final int MSG_UI_PROGRAM_COMPLETE = 6;
    private static final int MSG_UI_NO_MODULES = 21;
    private static final int MSG_UI_FINISH_ANIMATION = 42;
    private static final int MSG_UI_FINISH = 43;

    /**
     * Created in onCreate on the main thread, so handleMessage runs there. The weak reference does
     * not keep the activity alive, and a message that arrives after the activity is gone is
     * dropped.
     */
    static class MessageHandler extends Handler {

        private final WeakReference<ProgDaySelection> activityRef;

        MessageHandler(ProgDaySelection activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgDaySelection activity = activityRef.get();
            if (activity != null) {
                activity.handleUiMessage(msg);
            }
        }
    }

    private MessageHandler messageHandler;

    /**
     * dialogBuilder must already hold the title and text before any of the dialog codes arrive;
     * MSG_UI_TOAST brings its own text.
     */
    private void handleUiMessage(Message msg) {
        // A code with no case, such as MSG_UI_NO_MODULES, shows nothing and only reaches the
        // selection reset after the switch.
        switch (msg.what) {

            case MSG_UI_FINISH_ANIMATION:
            case MSG_UI_FINISH:
                finish();

                break;

            case MSG_UI_TOAST: // AsyncTask
                // An ER report carries its own text, so a later zone's report cannot replace it.
                AlertDialog report = dialogBuilder.create();
                report.setMessage((CharSequence) msg.obj);
                report.show();
                break;

            case MSG_UI_ALERT:
                dialogBuilder.show();
                break;

            case MSG_UI_DIALOG: // Asynctask
                dialogBuilder.show();

                break;
            // Sent by ProgramResetTask. The reset days go back to not programmed. This reads the
            // selection, so it has to run before the selectAll(false) that follows the switch.
            case MSG_UI_ORDER_COMPLETE:
                for (Integer sel : getSelectedDays()) {
                    this.dayAdapter.getItem(sel).status = CursorUtils.ProgramStatus.NOT_PROGRAMMED;
                }

                // Any row still INACTIVE is shown as ACTIVE, whether or not it was selected.
                for (int i = 0; i < DAYS_OF_WEEK_NUM; i++) {
                    if (this.dayAdapter.getItem(i).status == CursorUtils.ProgramStatus.INACTIVE) {
                        this.dayAdapter.getItem(i).status = CursorUtils.ProgramStatus.ACTIVE;
                    }
                }

                this.dayAdapter.notifyDataSetChanged();
                break;
            // Sent by ProgramSendTask. Every selected day is now shown as ACTIVE, and then the
            // same INACTIVE sweep runs.
            case MSG_UI_PROGRAM_COMPLETE:
                for (Integer sel : getSelectedDays()) {
                    this.dayAdapter.getItem(sel).status = CursorUtils.ProgramStatus.ACTIVE;
                }

                for (int i = 0; i < DAYS_OF_WEEK_NUM; i++) {
                    if (this.dayAdapter.getItem(i).status == CursorUtils.ProgramStatus.INACTIVE) {
                        this.dayAdapter.getItem(i).status = CursorUtils.ProgramStatus.ACTIVE;
                    }
                }

                this.dayAdapter.notifyDataSetChanged();
                break;
        }
        // Runs for every code, an ER report included, so the selection can be cleared while a task
        // is still looping over later zones. This is why the tasks copy the day list first.
        dayAdapter.selectAll(false);
    }

    /**
     * One list row. dayIndex runs from 0 for Monday to 6 for Sunday, matching the position in the
     * selection array and the dayOfWeek values read and stored in the database.
     */
    public class DayItem {

        String dayName;
        int dayIndex;
        CursorUtils.ProgramStatus status;
        /**
         * Reassigned by getView to the views of whichever row currently shows this item.
         */
        CheckBox checkBox;
        ImageView arrowIcon;
    }

    @SuppressWarnings("unused")
    public class DayAdapter extends ArrayAdapter<DayItem> {

        /**
         * The same list object passed to super, so add() on the adapter and items.get() see the
         * same entries.
         */
        private ArrayList<DayItem> items;
        /**
         * One flag per weekday position. It is always seven long, whatever the list holds.
         */
        private boolean[] selected;

        public DayAdapter(Context context, int resource, ArrayList<DayItem> arrayList) {
            super(context, resource, arrayList);
            items = arrayList;
            selected = new boolean[DAYS_OF_WEEK_NUM];
        }

        /**
         * Bit i stands for day i. With Monday and Wednesday selected this gives 2^0 + 2^2 = 5, and
         * all seven days give 127. The double from Math.pow is narrowed back to int by the
         * compound assignment.
         */
        public int getSelectedMask() {
            int n = 0;
            for (Integer sel : getSelectedDays()) {
                n += Math.pow(2, sel);
            }
            return n;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DayItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean[] getSelected() {
            return selected;
        }

        /**
         * Returns the array length, seven, not the number of ticked days. selectAll uses it as its
         * loop bound so that every day is covered.
         */
        public int getSelectedCount() {
            if (selected == null) {
                return 0;
            } else {
                return selected.length;
            }
        }

        public void setSelected(int n, boolean b) {
            selected[n] = b;
        }

        /**
         * Sets all seven flags through the activity's adapter field, then redraws so the
         * checkboxes follow.
         */
        public void selectAll(boolean value) {
            for (int i = 0; i < dayAdapter.getSelectedCount(); i++) {
                dayAdapter.setSelected(i, value);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Inflates only when no recycled row is offered.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.programs_day_selection_row, null);
            }

            DayItem pi = items.get(position);

            if (pi != null) {
                TextView tv = (TextView) v.findViewById(R.id.tv_prog_day_name);
                TextView tv2 = (TextView) v.findViewById(R.id.tv_prog_day_status);

                if ((tv != null) && (tv2 != null)) {
                    tv.setText(pi.dayName);

                    // While syncing, the status line is left empty.
                    if (syncProg) {
                        tv2.setText("");
                    } else {
                        tv2.setText(Zone.getProgramStatusText(ProgDaySelection.this, pi.status));
                    }
                }

                pi.checkBox = (CheckBox) v.findViewById(R.id.chk_prog_day);
                pi.arrowIcon = (ImageView) v.findViewById(R.id.iv_item_select_arrow);
                // The tick is set from selected on every call, so a recycled row never keeps
                // another day's state.
                pi.checkBox.setChecked(selected[position]);

                // One-day mode hides the checkbox and shows an arrow, because a tap there opens
                // the editor at once.
                if (oneDayCheck.isChecked()) {
                    pi.checkBox.setVisibility(View.INVISIBLE);
                    pi.arrowIcon.setVisibility(View.VISIBLE);
                } else {
                    pi.arrowIcon.setVisibility(View.INVISIBLE);
                    pi.checkBox.setVisibility(View.VISIBLE);
                }
            }

            return v;
        }
    }

    /**
     * Return a List of ints containing all of the days selected in the
     * dayAdapter. The list contains the rank of the day in the week.
     */
    private ArrayList<Integer> getSelectedDays() {

        // The array is created in the adapter's constructor, so the null branch returns an empty
        // list only as a guard.
        boolean[] selectedDays = dayAdapter.getSelected();

        if (selectedDays == null) {
            return new ArrayList<>();
        }

        ArrayList<Integer> selectedDaysList = new ArrayList<>();

        // Flags {true,false,true,false,false,false,false} give [0, 2].
        for (int i = 0, max = selectedDays.length; i < max; i++) {
            if (selectedDays[i]) {
                selectedDaysList.add(i);
            }
        }

        return selectedDaysList;
    }

    /**
     * Builds the seven rows with NOT_PROGRAMMED. For a single zone and a full load, it then copies
     * that zone's stored status onto each day found in the database. onCreate passes reducedLoad
     * after showing a warning, and that leaves every day NOT_PROGRAMMED.
     */
    private void loadDayItems(boolean reducedLoad) {
        CursorUtils.ProgramStatus initialStatus;

        try {
            // A fresh list replaces the field. The adapter keeps the list it was built with and
            // receives these rows through add() below.
            dayItems = new ArrayList<>();
            initialStatus = CursorUtils.ProgramStatus.NOT_PROGRAMMED;

            DayItem monday = new DayItem();
            monday.dayName = getString(R.string.monday);
            monday.status = initialStatus;
            monday.dayIndex = 0;

            DayItem tuesday = new DayItem();
            tuesday.dayName = getString(R.string.tuesday);
            tuesday.status = initialStatus;
            tuesday.dayIndex = 1;

            DayItem wednesday = new DayItem();
            wednesday.dayName = getString(R.string.wednesday);
            wednesday.status = initialStatus;
            wednesday.dayIndex = 2;

            DayItem thursday = new DayItem();
            thursday.dayName = getString(R.string.thursday);
            thursday.status = initialStatus;
            thursday.dayIndex = 3;

            DayItem friday = new DayItem();
            friday.dayName = getString(R.string.friday);
            friday.status = initialStatus;
            friday.dayIndex = 4;

            DayItem saturday = new DayItem();
            saturday.dayName = getString(R.string.saturday);
            saturday.status = initialStatus;
            saturday.dayIndex = 5;

            DayItem sunday = new DayItem();
            sunday.dayName = getString(R.string.sunday);
            sunday.status = initialStatus;
            sunday.dayIndex = 6;

            this.dayItems.add(monday);
            this.dayItems.add(tuesday);
            this.dayItems.add(wednesday);
            this.dayItems.add(thursday);
            this.dayItems.add(friday);
            this.dayItems.add(saturday);
            this.dayItems.add(sunday);

            // With several zones no stored days are looked up, so every day stays NOT_PROGRAMMED.
            if ((zoneList.size() == 1) && (reducedLoad == false)) {
                CursorUtils.ProgramStatus zoneStatus = getZoneStatus(zoneList.get(0).getIdentifier());

                List<Integer> zoneDays = this.loadDaysForZone(zoneList.get(0));

                if ((zoneDays != null) && (!zoneDays.isEmpty())) {
                    // Each stored dayOfWeek indexes the list directly. A value outside 0 to 6
                    // throws and is caught below, so later days keep their initial status.
                    for (int day : zoneDays) {
                        dayItems.get(day).status = zoneStatus;
                    }
                }
            }
        } catch (Exception e) {
            // Rows built before a failure are still added to the adapter below.
            e.printStackTrace();
        }

        int datSize = this.dayItems.size();

        if ((this.dayItems != null) && (datSize > 0)) {
            for (int i = 0; i < datSize; i++) {
                dayAdapter.add(this.dayItems.get(i));
            }
        }

        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Called from onStart, so each time the screen starts it shows one-day mode with the proceed
     * button hidden.
     */
    private void selectOneDayMode() {
        this.oneDayCheck.setChecked(true);
        this.singleDayMode = true;

        this.multiDaysCheck.setChecked(false);
        this.allDaysCheck.setChecked(false);

        this.proceedButton.setVisibility(View.GONE);

        this.dayAdapter.notifyDataSetChanged();
    }

    private void bindViews() {
        this.oneDayCheck = (CheckedTextView) findViewById(R.id.prog_one_day);
        this.multiDaysCheck = (CheckedTextView) findViewById(R.id.prog_multiple_days);
        this.allDaysCheck = (CheckedTextView) findViewById(R.id.prog_all_days);
        this.proceedButton = (Button) findViewById(R.id.b_prog_day_proceed);
        this.zonesLabel = (TextView) findViewById(R.id.tv_prog_day_zones_name);
    }

    private void setupClickListeners() {
        // Acts only when switching into one-day mode. The selection is cleared so that the next
        // tap holds just the tapped day.
        oneDayCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!oneDayCheck.isChecked()) {
                    oneDayCheck.toggle();
                    proceedButton.setVisibility(View.GONE);
                    singleDayMode = true;
                    multiDaysCheck.setChecked(false);
                    allDaysCheck.setChecked(false);
                    dayAdapter.selectAll(false);
                    dayAdapter.notifyDataSetChanged();
                }
            }
        });

        // Switching to several-days mode keeps the current selection and shows the proceed button.
        multiDaysCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!multiDaysCheck.isChecked()) {
                    multiDaysCheck.toggle();
                    proceedButton.setVisibility(View.VISIBLE);
                    oneDayCheck.setChecked(false);
                    allDaysCheck.setChecked(false);
                    singleDayMode = false;
                    dayAdapter.notifyDataSetChanged();
                }
            }
        });

        allDaysCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In one-day mode, every day is ticked and editing starts at once with Day -1. In
                // several-days mode, every row is only ticked, multiDaysCheck stays checked, and
                // the proceed button remains the way on.
                if (singleDayMode) {
                    // When syncing, the selected days are synced directly
                    if (syncProg) {
                        dayAdapter.selectAll(true);
                        launchEditor();
                    } else {
                        dayAdapter.selectAll(true);

                        Intent intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);
                        intent.putExtra("Day", -1);

                        if (zoneList.size() == 1) {
                            // A zone is passed to the editor only when exactly one zone is being
                            // programmed.
                            intent.putExtra("zones", zoneList.get(0));
                        }

                        intent.putExtra("ModuleType", moduleType);
                        startActivityForResult(intent, REQUEST_EDIT_PROGRAM);
                    }
                } else {
                    allDaysCheck.setChecked(true);
                    dayAdapter.selectAll(true);
                    dayAdapter.notifyDataSetChanged();
                }
            }
        });

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Obtenemos el listado de dias seleccionados
                List<Integer> daysToEdit = getSelectedDays();

                // An empty selection does nothing. One ticked day is passed as its index, and
                // several are passed as -1.
                if (daysToEdit != null && !daysToEdit.isEmpty()) {

                    // When syncing, the selected days are synced directly
                    if (syncProg) {
                        launchEditor();
                    } else {
                        Intent intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);

                        if (daysToEdit.size() == 1) {
                            intent.putExtra("Day", daysToEdit.get(0));
                        } else {
                            intent.putExtra("Day", -1);
                        }

                        if (zoneList.size() == 1) {
                            intent.putExtra("zones", zoneList.get(0));
                        }

                        intent.putExtra("ModuleType", moduleType);
                        startActivityForResult(intent, REQUEST_EDIT_PROGRAM);
                    }
                }
            }
        });
    }

    /**
     * Joins the zone names with ", ", so two zones named A and B give "A, B". An empty list gives
     * an empty label.
     */
    private void updateZonesLabel() {
        boolean first = true;

        String zonesLabelText = "";

        for (Zone zone : zoneList) {
            if (first) {
                zonesLabelText += zone.getName();
                first = false;
            } else {
                zonesLabelText += ", " + zone.getName();
            }

        }

        zonesLabel.setText(zonesLabelText);
    }

    /**
     * Hands the selected days straight to ProgramSync together with this handler. With no day
     * selected, nothing happens.
     */
    private void launchEditor() {
        List<Integer> daysToEdit = getSelectedDays();

        if (daysToEdit.size() > 0) {
            ProgramSync.syncProgramsSilentlyDays(this, messageHandler, moduleType, zoneList, daysToEdit);
        }
    }

    /**
     * Check if there are custom program blocks for this zone
     */
    private boolean hasCustomBlocks(Zone zone) {
        boolean hasWarnings = false;
        // Only the type-201 program is checked. The only caller runs for moduleType 201.
        String whereClause = "programType=201 AND associatedZone=" + zone.getIdentifier();
        Cursor tmpCursorProg = null;
        Cursor tmpCursorZones = null;

        try {
            //Obtenemos el id del programa
            String[] resultColumn = new String[]{"id"};
            tmpCursorProg = app.getDatabase().query("Program", resultColumn, whereClause, null, null, null, null);

            if (tmpCursorProg != null && tmpCursorProg.moveToFirst()) {
                //Obtenemos los elementos del programa
                whereClause = "associatedProgram=" + tmpCursorProg.getInt(0)
                        + " AND (block1Init!=0  OR (block1Finish!=1440 AND block1Finish!=0))";

                // A day counts when its first block does not cover the whole day, that is, when it
                // starts after 0 or ends at a value other than 0 or 1440, the minutes in a day.
                tmpCursorZones = app.getDatabase().query("ProgramDayDB", resultColumn, whereClause, null, null, null, null);

                // A null cursor, or a program with no matching day, leaves the result false.
                if (tmpCursorZones == null) {
                    hasWarnings = false;
                } else if (tmpCursorZones.moveToFirst()) {
                    hasWarnings = true;
                }
            }
        } catch (Exception e) {
            // A failed query counts as found, so onCreate shows the warning and loads a reduced
            // list.
            e.printStackTrace();
            hasWarnings = true;
        } finally {
            if ((tmpCursorProg != null) && (!tmpCursorProg.isClosed())) {
                tmpCursorProg.close();
            }

            if ((tmpCursorZones != null) && (!tmpCursorZones.isClosed())) {
                tmpCursorZones.close();
            }
        }

        return hasWarnings;
    }

    /**
     * Check if there are default program blocks for this zone
     */
    private boolean hasDefaultBlocks(Zone zone) {
        boolean hasWarnings = false;
        String whereClause = "programType=201 AND associatedZone=" + zone.getIdentifier();
        Cursor tmpCursorProg = null;
        Cursor tmpCursorZones = null;

        try {
            //Obtenemos el id del programa
            String[] resultColumn = new String[]{"id"};
            tmpCursorProg = app.getDatabase().query("Program", resultColumn, whereClause, null, null, null, null);

            if (tmpCursorProg != null && tmpCursorProg.moveToFirst()) {
                //Obtenemos los elementos del programa
                whereClause = "associatedProgram=" + tmpCursorProg.getInt(0)
                        + " AND (block1Init=0  AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";

                // Matches days whose first block covers the whole day and whose second block
                // command is not -1. ProgramSendTask stores -1 as the command of a non-manual
                // block.
                tmpCursorZones = app.getDatabase().query("ProgramDayDB", resultColumn, whereClause, null, null, null, null);

                if (tmpCursorZones == null) {
                    hasWarnings = false;
                } else if (tmpCursorZones.moveToFirst()) {
                    hasWarnings = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // As in hasCustomBlocks, an error counts as found.
            hasWarnings = true;
        } finally {
            if ((tmpCursorProg != null) && (!tmpCursorProg.isClosed())) {
                tmpCursorProg.close();
            }

            if ((tmpCursorZones != null) && (!tmpCursorZones.isClosed())) {
                tmpCursorZones.close();
            }
        }

        return hasWarnings;
    }

    private void createDialog() {
        // The dialog cannot be cancelled, so OK is the only way out. Its listener adds nothing to
        // the default dismiss. Every dialog built from this shares the same button.
        dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // ok message button
            }
        });
    }


    private void readIntentExtras() {
        Intent intent = getIntent();
        // -1 marks a missing module type.
        moduleType = intent.getIntExtra("ModuleType", -1);
        zoneList = (List<Zone>) intent.getSerializableExtra("zones");
        assocTimetable = intent.getBooleanExtra("AssocTimetable", false);
        syncProg = intent.getBooleanExtra("SyncProg", false);

        // finish() does not stop onCreate. onCreate still runs on, and skips its setup only when
        // zoneList is null.
        if (moduleType == -1) {
            Log.e("ProgDaySelection", "Error al obtener mModuleType del Intent");
            finish();
        } else if (zoneList == null) {
            Log.e("ProgDaySelection", "Error al obtener mZoneList del Intent");
            finish();
        }
    }

    /**
     * Module type 200 keeps its programs in ProgramLoad, keyed by associatedZoneLoad. Every other
     * type uses Program, filtered by programType. The first matching row's status goes through
     * ProgramSync.parseStatus, and no row or an error leaves NOT_PROGRAMMED.
     */
    private CursorUtils.ProgramStatus getZoneStatus(int zoneID) {
        CursorUtils.ProgramStatus status = CursorUtils.ProgramStatus.NOT_PROGRAMMED;
        Cursor tmpCursor = null;
        String tableName;
        String whereClause;

        if (moduleType == 200) {
            whereClause = "associatedZoneLoad=" + zoneID;
            tableName = "ProgramLoad";
        } else {
            whereClause = "associatedZone=" + zoneID + " AND programType=" + moduleType;
            tableName = "Program";
        }

        String[] resultColumn = new String[]{"status"};

        try {
            tmpCursor = this.app.getDatabase().query(tableName, resultColumn, whereClause, null, null, null, null);

            if ((tmpCursor != null) && (tmpCursor.moveToFirst())) {
                status = ProgramSync.parseStatus(tmpCursor.getInt(0));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if ((tmpCursor != null) && (!tmpCursor.isClosed())) {
                tmpCursor.close();
            }
        }

        return status;
    }

    /**
     * Reads the dayOfWeek values stored for the zone's program, ordered by the first column. A
     * master row with no day rows is deleted here as a side effect, and the result is then empty
     * or null. Any error gives null.
     */
    private List<Integer> loadDaysForZone(Zone zone) {
        List<Integer> zoneDays = null;

        Cursor tmpCursorMaster = null;
        Cursor tmpCursorDetail = null;

        try {
            String[] resultColumn = new String[]{"id"};
            String whereClauseMaster = "";
            String tableNameMaster = "";
            String tableNameDetail = "";
            String whereClauseDetail = "";
            String orderByDetail = "1 ASC";

            if (moduleType == 200) {
                whereClauseMaster = "associatedZoneLoad = " + zone.getIdentifier();
                tableNameMaster = "ProgramLoad";
            } else {
                whereClauseMaster = "programType=" + moduleType + " AND associatedZone=" + zone.getIdentifier();
                tableNameMaster = "Program";
            }

            tmpCursorMaster = app.getDatabase().query(tableNameMaster, resultColumn, whereClauseMaster, null, null, null, null);

            if ((tmpCursorMaster != null) && (tmpCursorMaster.moveToFirst())) {
                int progId = tmpCursorMaster.getInt(0);
                resultColumn = new String[]{"dayOfWeek"};

                if (moduleType == 200) {
                    whereClauseDetail = "associatedProgramLoad = " + progId;
                    tableNameDetail = "ProgramLoadDayDB";
                } else {
                    whereClauseDetail = "associatedProgram=" + progId;
                    tableNameDetail = "ProgramDayDB";
                }

                tmpCursorDetail = app.getDatabase().query(tableNameDetail, resultColumn, whereClauseDetail, null, null, null, orderByDetail);
                // Turns the detail cursor's first column into a list.
                zoneDays = CursorUtils.readIntColumn(tmpCursorDetail, 0, true);

                //Comprobamos que el elemento tiene asociado algun dia
                if ((zoneDays == null) || zoneDays.isEmpty()) {
                    tableNameMaster = moduleType == 200 ? "ProgramLoad" : "Program";
                    whereClauseMaster = "id = " + progId;
                    app.getDatabase().delete(tableNameMaster, whereClauseMaster, null);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            zoneDays = null;
        } finally {
            if ((tmpCursorMaster != null) && (!tmpCursorMaster.isClosed())) {
                tmpCursorMaster.close();
            }
            if ((tmpCursorDetail != null) && (!tmpCursorDetail.isClosed())) {
                tmpCursorDetail.close();
            }
        }

        return zoneDays;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the editor starts a task. Anything else clears the selection made
        // for it.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == REQUEST_EDIT_PROGRAM)) {
            //Cargamos los programas
            if (this.assocTimetable) {
                // With a timetable association, slot 0 is the fixed block built here. Only five
                // blocks are read back, from BLOCK_NAMES[0] to BLOCK_NAMES[4] into slots 1 to 5.
                this.dayPrograms[0] = new ProgramBlock(0, moduleType, 2, 0, 0, 0, 0, true);

                for (int i = 1; i < 6; i++) {
                    this.dayPrograms[i] = (ProgramBlock) data.getSerializableExtra(CursorUtils.BLOCK_NAMES[i - 1]);
                }

                if ((this.dayPrograms[1] != null) && (this.dayPrograms[1].isManual())) {
                    // The send-or-reset choice looks only at the first block returned, slot 1
                    // here. The integer argument is not read by doInBackground.
                    new ProgramSendTask().execute(0);
                } else {
                    new ProgramResetTask().execute();
                }

                this.dayAdapter.notifyDataSetChanged();
            } else {

                // Without an association, all six slots come from BLOCK_NAMES[0] to BLOCK_NAMES[5], so
                // BLOCK_NAMES must hold at least six keys.
                for (int i = 0; i < 6; i++) {
                    this.dayPrograms[i] = (ProgramBlock) data.getSerializableExtra(CursorUtils.BLOCK_NAMES[i]);
                }

                // Without an association, slot 0 decides.
                if ((this.dayPrograms[0] != null) && (this.dayPrograms[0].isManual())) {
                    new ProgramSendTask().execute(0);
                } else {
                    new ProgramResetTask().execute();
                }

                this.dayAdapter.notifyDataSetChanged();

            }
        } else {
            // A cancelled edit drops the day choice, so the next tap starts fresh.
            dayAdapter.selectAll(false);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
        // the custom title to apply.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.programs_day_selection);
        app = (NexhoApplication) getApplication();
        // The handler and the dialog builder exist before any task or warning can use them.
        messageHandler = new MessageHandler(this);
        createDialog();

        this.readIntentExtras();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        TextView title = (TextView) findViewById(R.id.textTitle);
        Zone.setTitleForType(moduleType, title);

        this.bindViews();

        // A null zoneList means readIntentExtras has already called finish(). The screen is then
        // left without an adapter.
        if (zoneList != null) {
            this.updateZonesLabel();
            this.setupClickListeners();

            this.dayItems = new ArrayList<DayItem>();
            this.dayAdapter = new DayAdapter(this, R.layout.programs_day_selection_row, this.dayItems);
            this.setListAdapter(this.dayAdapter);

            boolean reducedLoad = false;

            // For module type 201 with one zone, stored blocks of the other kind trigger a warning
            // and a reduced load. With a timetable association the check is for custom days;
            // without one it is for whole-day default days.
            if (moduleType == 201) {
                if (zoneList.size() == 1) {
                    if (assocTimetable) {
                        if (hasCustomBlocks(zoneList.get(0))) {
                            dialogBuilder.setTitle(R.string.attention);
                            dialogBuilder.setMessage(R.string.if_modify_delete_programs);
                            dialogBuilder.show();
                            reducedLoad = true;
                        }
                    } else if (hasDefaultBlocks(zoneList.get(0))) {
                        dialogBuilder.setTitle(R.string.attention);
                        dialogBuilder.setMessage(R.string.if_modify_delete_time_associations);
                        dialogBuilder.show();
                        reducedLoad = true;
                    }
                }
            }

            // Runs only after any warning has been decided, because reducedLoad controls whether
            // stored days are read.
            loadDayItems(reducedLoad);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The checkbox is toggled even when it is hidden in one-day mode, so the tapped day is in
        // the selection that the editor result and the tasks read.
        DayItem day = (DayItem) l.getItemAtPosition(position);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.chk_prog_day);

        checkBox.toggle();
        dayAdapter.setSelected(position, checkBox.isChecked());

        // In several-days mode a tap only ticks or unticks the row.
        if (oneDayCheck.isChecked()) {

            // When syncing, the selected days are synced directly
            if (syncProg) {
                launchEditor();
            } else {
                Intent intent = new Intent(ProgDaySelection.this, ProgAdvancedMenu.class);

                // The row's dayIndex goes to the editor, from 0 for Monday to 6 for Sunday.
                intent.putExtra("Day", day.dayIndex);

                if (zoneList.size() == 1) {
                    intent.putExtra("zones", zoneList.get(0));
                }

                intent.putExtra("ModuleType", moduleType);
                startActivityForResult(intent, REQUEST_EDIT_PROGRAM);
            }
        }
    }

    @Override
    protected void onPause() {

        // Saves the position before super.onPause.
        scrollPosition = getListView().getFirstVisiblePosition();

        // getTop of the first child is its pixel offset from the top of the list, and 0 is used
        // when no row is laid out.
        View v = getListView().getChildAt(0);
        scrollOffset = (v == null) ? 0 : v.getTop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Restores the list position saved in onPause.
        getListView().setSelectionFromTop(scrollPosition, scrollOffset);

        super.onResume();

        // On a return from the background, the task is restarted at MainActivity, which removes
        // this screen from the back stack.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(i.getComponent()));
        }
    }

    @Override
    protected void onStart() {
        // Resets to one-day mode each time. When syncing, performClick on the several-days toggle,
        // which is now unchecked, runs its listener and switches to several-days mode with the
        // proceed button shown.
        this.selectOneDayMode();

        if (syncProg) {
            multiDaysCheck.performClick();
        }

        super.onStart();
    }

    /**
     * Sends the edited blocks to each zone's modules. For each zone that answers OK, it stores one
     * row per selected day and increments the sync counter. onPreExecute shows the progress
     * dialog, and onPostExecute dismisses it and forwards the result code to the handler. A null
     * result sends nothing.
     */
    private class ProgramSendTask extends AsyncTask<Integer, Void, Integer> {

        /**
         * Built with the activity as context when the task object is created on the main thread.
         */
        private ProgressDialog progressDialog = new ProgressDialog(ProgDaySelection.this,
                R.style.MyDialogTheme);

        /**
         * Filler for one missing or non-manual block. The only difference is for module type 199.
         */
        private String getDefaultValues() {
            String defaultValues;

            if (moduleType != 199) {
                defaultValues = "#253#24#60#24#60";
            } else {
                defaultValues = "#5#24#60#24#60";
            }

            return defaultValues;
        }

        /**
         * Method that creates or updates a row in the database with the
         * programatime configuration
         *
         * @param zoneID
         * @return the autoincrement id of the row in the database table
         */
        private int createOrUpdateProgramElement(int zoneID) {
            //Obtenemos el id del programa
            String whereClause = "programType=" + moduleType + " AND associatedZone=" + zoneID;
            ContentValues values = new ContentValues();
            values.put("programType", moduleType);
            values.put("status", 2);
            values.put("associatedZone", zoneID);
            String[] columnId = new String[]{"id"};
            cursor = app.getDatabase().query("Program", columnId, whereClause, null, null, null, null);
            long programId = -1;

            // If a row exists, it is updated in place and its id is read again. Otherwise
            // insertOrThrow returns the new row id or throws, so -1 remains only if the second
            // query finds nothing.
            if ((cursor != null) && (cursor.moveToFirst())) {
                app.getDatabase().update("Program", values, whereClause, null);

                cursor.close();
                cursor = app.getDatabase().query("Program", columnId, whereClause, null, null, null, null);

                if ((cursor != null) && (cursor.moveToFirst())) {
                    programId = cursor.getInt(0);
                }
            } else {
                programId = app.getDatabase().insertOrThrow("Program", null, values);
            }

            if (cursor != null) cursor.close();
            return (int) programId;
        }

        private int createOrUpdateProgramLoadElement(int zoneID) {

            //Obtenemos el id del programa
            String whereClause = "associatedZoneLoad=" + zoneID;


            ContentValues values = new ContentValues();
            values.put("programType", 200);
            values.put("status", 2);
            values.put("associatedZoneLoad", zoneID);

            long programId = -1;
            // Unlike the Program lookup, this first query fetches every column. Only whether a row
            // exists is used.
            cursor = app.getDatabase().query("ProgramLoad", null, whereClause, null, null, null, null);

            if ((cursor != null) && (cursor.moveToFirst())) {
                app.getDatabase().update("ProgramLoad", values, whereClause, null);

                cursor.close();
                cursor = app.getDatabase().query("ProgramLoad", new String[]{"id"},
                        whereClause, null, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    programId = cursor.getInt(0);
                }
            } else {

                programId = app.getDatabase().insertOrThrow("ProgramLoad", null, values);
            }

            if (cursor != null) cursor.close();
            return (int) programId;
        }


        @Override
        protected Integer doInBackground(Integer... params) {
            String defaultValues = getDefaultValues();
            int zones_configured = 0;
            // For Monday plus Friday the mask is 1 + 16 = 17.
            int selectedDaysMask = dayAdapter.getSelectedMask();
            // Read before any reply: the handler clears the selection on every message, an ER
            // reply's too, while later zones are still to be stored.
            List<Integer> selectedDays = getSelectedDays();

            // Zones are handled one at a time. A zone with no modules, no reply or an unrecognised
            // reply ends the whole task at once, and zones already stored stay stored.
            for (Zone zone : zoneList) {
                int zoneID = zone.getIdentifier();
                int modulesNumber = app.getDatabaseHelper().countModules(moduleType, zoneID);

                String command = null;

                // For moduleType 201, zone 3 with 2 modules and mask 17, the header is
                // D#201#3#2#0#0*P#17. Type 199 leaves out the module type.
                if (modulesNumber > 0) {
                    if (moduleType == 199) {
                        command = "D#" + zoneID + "#" + modulesNumber + "#0#0*P#" + selectedDaysMask;
                    } else {
                        command = "D#" + moduleType + "#" + zoneID + "#" + modulesNumber + "#0#0*P#" + selectedDaysMask;
                    }
                } else {
                    // Returns MSG_UI_NO_MODULES, which the handler has no case for, so nothing is
                    // shown.
                    return MSG_UI_NO_MODULES;
                }

                // Blocks without a value are sent with the default values
                for (int i = 0; i < 6; i++) {
                    // Six blocks always follow the header. Each is either the filler or
                    // #value#startHour#startMinute#endHour#endMinute.
                    ProgramBlock cur = dayPrograms[i];

                    if (cur == null || (!cur.isManual())) {
                        command += defaultValues;
                    } else {
                        // Hour 24 is sent as 0, for both start and end.
                        int startHour = cur.startHour;
                        if (startHour == 24) {
                            startHour = 0;
                        }
                        int endHour = cur.endHour;
                        if (endHour == 24) {
                            endHour = 0;
                        }
                        command += "#" + cur.value + "#" + startHour + "#" + cur.startMinute + "#" + endHour + "#" + cur.endMinute;
                    }
                }

                command += "/";

                String strResult;

                // A blocking call on the worker thread, with the module count's command string. A
                // null reply is handled as no connection.
                strResult = app.getComms().sendCommand(command, 5, 45000);

                // The title and message set here are shown once the returned code reaches the
                // handler through onPostExecute.
                if (strResult == null) {
                    dialogBuilder.setTitle(R.string.impossible_conn);
                    dialogBuilder.setMessage(R.string.check_conn);
                    return MSG_UI_DIALOG;
                }

                //Separamos los campos
                String[] recibido = strResult.split(",");

                switch (ResponseParser.parseResponse(strResult)) {
                    case ER:
                        String format;

                        // recibido.length - 1 is the number of comma-separated fields after the
                        // first, so a reply of "ER,1,2" gives 2.
                        if (moduleType == 199) {
                            format = String.format(ProgDaySelection.this.getResources().getString(R.string.impossible_to_comm_with_heaters), recibido.length - 1,
                                    modulesNumber, zone.getName());
                        } else {
                            format = String.format(ProgDaySelection.this.getResources().getString(R.string.impossible_to_comm_with), recibido.length - 1,
                                    modulesNumber, zone.getName());
                        }

                        // Only the message is sent with the report, so the dialog keeps whatever
                        // title was set last. An ER reply only queues the message and moves on to
                        // the next zone. That zone is not counted as configured.
                        messageHandler.obtainMessage(MSG_UI_TOAST, format).sendToTarget();
                        break;
                    case OK:

                        try {
                            int progID;
                            String tableBlock, whereClauseBlock, column;

                            if (moduleType == 200) {
                                progID = createOrUpdateProgramLoadElement(zoneID);
                                tableBlock = "ProgramLoadDayDB";
                                whereClauseBlock = "associatedProgramLoad=" + progID + " AND dayOfWeek=";
                                column = "associatedProgramLoad";
                            } else {
                                progID = createOrUpdateProgramElement(zoneID);
                                tableBlock = "ProgramDayDB";
                                whereClauseBlock = "associatedProgram=" + progID + " AND dayOfWeek=";
                                column = "associatedProgram";
                            }

                            // Column order for every insert: three values for each of the six
                            // blocks, then dayOfWeek and the program id column chosen above.
                            String contentValuesTmp = "INSERT INTO " + tableBlock
                                    + " (block1Command, block1Init, block1Finish, block2Command, block2Init, block2Finish,"
                                    + " block3Command, block3Init, block3Finish, block4Command, block4Init, block4Finish,"
                                    + " block5Command, block5Init, block5Finish, block6Command, block6Init, block6Finish, dayOfWeek,"
                                    + column + " ) values (";

                            // For each selected day, the old row is deleted before the insert, so
                            // a program never holds two rows for one day.
                            for (int auxCounter = 0; auxCounter < selectedDays.size(); auxCounter++) {
                                int dia = selectedDays.get(auxCounter);
                                app.getDatabase().delete(tableBlock, whereClauseBlock + dia, null);
                                String value = "";

                                for (int j = 0; j < 6; j++) { //Elements Loop

                                    if (j != 0) { // separator
                                        value += ",";
                                    }

                                    // A manual block is stored as its value, start minutes and end
                                    // minutes. Otherwise -1,-1,-1 is stored, which
                                    // hasDefaultBlocks tests for.
                                    if ((dayPrograms[j] != null) && (dayPrograms[j].isManual())) {
                                        value += dayPrograms[j].value + ",";
                                        value += dayPrograms[j].getStartMinutes() + ",";
                                        value += dayPrograms[j].getEndMinutes();
                                    } else {
                                        value += "-1,-1,-1";
                                    }
                                } //End elements loop

                                // Closes the value list with the day and the program id. Monday
                                // for program 12 ends in ",0,12)".
                                value += "," + dia + "," + progID + ")";

                                app.getDatabase().execSQL(contentValuesTmp + value);
                            }

                            String syncColumn = "";

                            // The General column to increment is chosen by module type 199 to 202.
                            // Any other type leaves syncColumn empty and skips the update.
                            switch (moduleType) {
                                case 199:
                                    syncColumn = "programsClimaSyncId";
                                    break;
                                case 200:
                                    syncColumn = "programsCargasSyncId";
                                    break;
                                case 201:
                                    syncColumn = "programsLucesSyncId";
                                    break;
                                case 202:
                                    syncColumn = "programsPersianasSyncId";
                                    break;
                            }

                            if (!syncColumn.isEmpty()) {
                                app.getDatabase().execSQL("UPDATE General SET " + syncColumn + " = " + syncColumn + " + 1");
                            }

                            // Only zones that were stored count toward the completion message.
                            zones_configured++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A storage error closes the screen and returns null, so onPostExecute
                            // sends no message.
                            finish();
                            return null;
                        }

                        break;
                    default: // Not OK response.
                        dialogBuilder.setTitle(R.string.command_error_title);
                        dialogBuilder.setMessage(R.string.command_error_msg);

                        return MSG_UI_DIALOG;
                }
            }

            // PROGRAM_COMPLETE is returned only if at least one zone was stored. If every zone
            // answered ER, null sends nothing further.
            return (zones_configured != 0) ? MSG_UI_PROGRAM_COMPLETE : null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // An IllegalArgumentException from dismissing is logged instead of ending the app.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("ProgDaySelection", "OrderAsyncTask", e);
            }

            // Zero-configured or failed runs return null and send nothing.
            if(result != null) {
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
     * Sends all-filler blocks for the selected days to each zone. On OK, it deletes those days'
     * stored rows and then the program itself once it has no day rows left, and increments the
     * same sync counter as ProgramSendTask.
     */
    private class ProgramResetTask extends AsyncTask<Void, Void, Integer> {

        private ProgressDialog progressDialog = new ProgressDialog(ProgDaySelection.this,
                R.style.MyDialogTheme);

        /**
         * Writes status 2 on the Program row, the same status ProgramSendTask writes when storing.
         */
        private void updateProgramSyncFieldDHW(int programId) {

            // Marks the program as pending to send
            String whereClause = "id=" + programId;
            ContentValues values = new ContentValues();
            values.put("status", 2);
            app.getDatabase().update("Program", values, whereClause, null);
        }

        /**
         * Deletes the program from the master table when it has no day rows left
         * in the detail table.
         *
         * @return true if the program was deleted
         */
        private boolean deleteProgram(final String masterTable, String detailTable, final String column, final int zoneID, final int programId) {

            cursor = app.getDatabase().query(detailTable, new String[]{"id"}, column + "=" + programId,
                    null, null, null, null);

            // Any remaining day row keeps the program.
            if (cursor.moveToFirst()) {
                cursor.close();
                return false;
            }
            cursor.close();

            // Reached only when the program has no day rows.
            final String whereBorrado = "id=" + programId;
            app.getDatabase().delete(masterTable, whereBorrado, null);

            return true;
        }

        /**
         * Unlike the other lookups, this one binds the zone and type as arguments. It returns -1
         * when no program exists. The later deletes and the deleteProgram check then match no row,
         * but the sync counter is still incremented.
         */
        private int cargaPrograma(int zoneID) { //Obtenemos el ID del programa
            int programId = -1;
            String whereClause = "";
            String[] args;
            String tableName = "";

            if (moduleType == 200) {
                whereClause = "associatedZoneLoad=?";
                args = new String[]{String.valueOf(zoneID)};
                tableName = "ProgramLoad";
            } else {
                whereClause = "programType=? AND associatedZone=?";
                args = new String[]{String.valueOf(moduleType), String.valueOf(zoneID)};
                tableName = "Program";
            }

            //Seleccionamos el programa global
            cursor = app.getDatabase().query(tableName,
                    new String[]{"id"},
                    whereClause, args, null, null, null);

            //Si hay elemento lo procesamos
            if ((cursor != null) && (cursor.moveToFirst())) {
                programId = cursor.getInt(0);
            }

            if (cursor != null) cursor.close();
            return programId;
        }

        /**
         * Six copies of the same one-block filler that ProgramSendTask.getDefaultValues gives.
         */
        private String createDefaultPrograms() {
            String command = "";
            if (moduleType != 199) {
                for (int auxCounterParaPer = 0; auxCounterParaPer < 6; auxCounterParaPer++) {
                    command += "#253#24#60#24#60";
                }
            } else {
                for (int auxCounterParaPer = 0; auxCounterParaPer < 6; auxCounterParaPer++) {
                    command += "#5#24#60#24#60";
                }
            }

            return command;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String command;
            String strResult = null;
            int zonesConfigured = 0;

            // The mask and the day list are read before the zone loop, for the same reason as in
            // ProgramSendTask.
            int dayMask = dayAdapter.getSelectedMask();
            // Read before any reply, as in ProgramSendTask.
            List<Integer> selectedDays = getSelectedDays();

            // As in ProgramSendTask, the first zone with no modules, no reply or an unrecognised
            // reply ends the task, and zones already reset stay reset.
            for (Zone zone : zoneList) {
                int zoneID = zone.getIdentifier();
                int modulesNumber = app.getDatabaseHelper().countModules(moduleType, zoneID);

                if (modulesNumber > 0) {
                    if (moduleType == 199) {
                        command = "D#" + zoneID + "#" + modulesNumber + "#0#0*P#" + dayMask;
                    } else {
                        command = "D#" + moduleType + "#" + zoneID + "#" + modulesNumber + "#0#0*P#" + dayMask;
                    }
                } else {
                    // Returns MSG_UI_NO_MODULES, which the handler has no case for.
                    return MSG_UI_NO_MODULES;
                }

                // All blocks are sent with the default values
                command += createDefaultPrograms();
                command += "/";

                // The same send as in ProgramSendTask, with 5000 instead of 45000 as the last
                // argument.
                strResult = app.getComms().sendCommand(command, 5, 5000);

                if (strResult == null) {
                    dialogBuilder.setTitle(R.string.impossible_conn);
                    dialogBuilder.setMessage(R.string.check_conn);

                    return MSG_UI_DIALOG;
                }

                //Separamos los campos
                String[] recibido = strResult.split(",");

                switch (ResponseParser.parseResponse(strResult)) {
                    case OK:
                        try {
                            // Looks up the program id only after the device has answered OK.
                            int programId = cargaPrograma(zoneID);
                            String tableName, tabledetail, column;

                            if (moduleType == 200) {
                                tableName = "ProgramLoad";
                                tabledetail = "ProgramLoadDayDB";
                                column = "associatedProgramLoad";
                            } else {
                                // Only an existing non-load program is marked before its days are
                                // removed.
                                if (programId != -1) {
                                    updateProgramSyncFieldDHW(programId);
                                }
                                tableName = "Program";
                                tabledetail = "ProgramDayDB";
                                column = "associatedProgram";
                            }

                            //Borramos los programas de cada dia seleccionado
                            for (int j = 0; j < selectedDays.size(); j++) {
                                // deleteProgram runs after these deletes, so the program goes only
                                // if it also has no day rows outside the selection.
                                app.getDatabase().delete(tabledetail, column + "=" + programId + " AND dayOfWeek=" + selectedDays.get(j), null);
                            }

                            // Deletes the global program if it has no days left
                            deleteProgram(tableName, tabledetail, column, zoneID, programId);

                            String syncColumn = "";

                            switch (moduleType) {
                                case 199:
                                    syncColumn = "programsClimaSyncId";
                                    break;
                                case 200:
                                    syncColumn = "programsCargasSyncId";
                                    break;
                                case 201:
                                    syncColumn = "programsLucesSyncId";
                                    break;
                                case 202:
                                    syncColumn = "programsPersianasSyncId";
                                    break;
                            }

                            if (!syncColumn.isEmpty()) {
                                app.getDatabase().execSQL("UPDATE General SET " + syncColumn + " = " + syncColumn + " + 1");
                            }

                            // Counted only after the deletes and the counter update have
                            // succeeded.
                            zonesConfigured++;

                        } catch (SQLiteException sqle) {
                            // Only SQLite errors are caught here. They close the screen and return
                            // null, so no message is sent.
                            sqle.printStackTrace();
                            finish();
                            return null;
                        }

                        break;

                    case ER:
                        String format;

                        if (moduleType == 199) {
                            format = String.format(ProgDaySelection.this.getResources().getString(R.string.impossible_to_comm_with_heaters),
                                    recibido.length - 1, modulesNumber, zone.getName());
                        } else {
                            format = String.format(ProgDaySelection.this.getResources().getString(R.string.impossible_to_comm_with),
                                    recibido.length - 1, modulesNumber, zone.getName());
                        }

                        messageHandler.obtainMessage(MSG_UI_TOAST, format).sendToTarget();

                        break;

                    default: // Not OK response.
                        dialogBuilder.setTitle(R.string.command_error_title);
                        dialogBuilder.setMessage(R.string.command_error_msg);

                        return MSG_UI_DIALOG;
                }
            }

            // ORDER_COMPLETE makes the handler mark the selected days as not programmed.
            return (zonesConfigured != 0) ? MSG_UI_ORDER_COMPLETE : null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.e("ProgDaySelection", "OrderAsyncTask", e);
            }
            // A null result means nothing was reset, or the screen is closing.
            if(result != null) {
                messageHandler.sendEmptyMessage(result);
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            //Inicializamos el progress dialog
            progressDialog.setMessage(ProgDaySelection.this.getString(R.string.checking));
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            super.onPreExecute();
        }


    }


}
