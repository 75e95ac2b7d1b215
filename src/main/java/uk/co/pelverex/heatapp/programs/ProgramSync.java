/*
 * Pulls weekly schedules for a set of zones from a controller through the application's comms link
 * and rewrites the local program and program-day tables to match. A public entry point builds the
 * day list and calls startSync. startSync stores context, zones, days, handler and program type in
 * static fields that every SyncTask reads, so a second call replaces what a running task sees. In
 * the interactive path, a SyncTask first fetches the remote version with OPS1/ and compares it to
 * the one kept in the General table; it then reports a match, asks the user, or fails, while the
 * silent path never asks. The caller's Handler gets the result as an empty message: 42 versions
 * match, 43 synced, 44 failed, 45 user declined.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.CursorUtils.ProgramStatus;
import uk.co.pelverex.heatapp.comms2.ResponseParser;

/**
 * Each instance holds one program's id, status, zone and optionally one day's state; the static
 * members drive the sync and are shared by all instances and tasks.
 */
public class ProgramSync implements Serializable {
    private static Context context;
    private static NexhoApplication app;
    private static List<Zone> zones;
    private static Handler handler;
    public int id;
    public int zone;
    public int status;
    public ProgramDay state;
    /**
     * Both builders are made afresh on each startSync; messageDialog is filled in from the worker
     * thread and shown on the UI thread through showMessageDialog.
     */
    private static AlertDialog.Builder messageDialog, resyncDialog;
    /**
     * remoteVersion is set by the version check in mode 0 and written to General after a sync when
     * needsUpdate is set; programType picks tables, columns, reply fields and command format.
     */
    private static int remoteVersion, programType;
    private static boolean silent;
    /**
     * When false, syncDays leaves the stored version in General untouched.
     */
    private static boolean needsUpdate;
    /**
     * Days from 0 to 6, in the order commands are sent and in the order replies are read back.
     */
    private static List<Integer> dayIndexes;   

    public void setZone(int zone) {
        this.zone = zone;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getZone() {
        return zone;
    }

    public int getId() {
        return this.id;
    }

    public int getStatus() {
        return this.status;
    }

    public ProgramSync(int id, int programtype, int status, int zone) {
        this.id = id;
        this.status = status;
        this.zone = zone;
    }

    public ProgramSync(int id, int programtype, int status, int zone, ProgramDay state) {
        this.id = id;
        this.status = status;
        this.zone = zone;
        this.state = state;
    }

    /**
     * Types 199 to 202 each have a sync id column. Any other type yields an empty column name.
     */
    private static String getSyncIdColumn() {
        switch (programType) {
        case 199:
            return "programsClimaSyncId";
        case 200:
            return "programsCargasSyncId";
        case 201:
            return "programsLucesSyncId";
        case 202:
            return "programsPersianasSyncId";
        }
        return "";
    }

    /**
     * Returns true when a stored day row for the program has a first block starting at 0 and
     * ending at 1440 or 0, and a second block whose command is not -1. A failed query also returns
     * true; a null cursor or no matching row returns false.
     */
    public static boolean isDayEmpty(SQLiteDatabase db, int programId, int dayOfWeek) {
        String selection = "associatedProgram=? AND dayOfWeek=? AND (block1Init=0 AND (block1Finish=1440 OR block1Finish=0) AND block2Command != -1)";
        String[] selectionArgs = new String[] {
            String.valueOf(programId), String.valueOf(dayOfWeek)
        };
        Cursor cursor = null;
        try {
            cursor = db.query("ProgramDayDB", new String[] { "id" }, selection, selectionArgs, null, null, null);
            if (cursor == null) {
                return false;
            } else if (cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return false;
    }

    /**
     * Called from doInBackground and its helpers, which run off the UI thread, so the show is
     * posted to it; the builder must already hold the title and message.
     */
    private static void showMessageDialog() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageDialog.show();
            }
        });
    }

    /**
     * Compares the version stored under the current type's sync id column with remoteVersion, so
     * remoteVersion must be set first. Returns 1 when General has no row or the stored value is
     * negative or different, 0 when equal, and 2 when the query or read throws. Example: stored 7
     * and remote 8 give 1.
     */
    private static int checkVersion() {
        Cursor cursor = null;
        try {
            String[] columns = new String[] {
                getSyncIdColumn()
            };
            // Only the first row of General is read.
            cursor = app.getDatabase().query("General", columns, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                int currentVersion = cursor.getInt(0);
                if (currentVersion < 0 || currentVersion != remoteVersion) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return 1; // Sync necessary.
                } else {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return 0; // Versions match--sync not required
                }
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return 1; // Sync necessary.
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return 2; // Error reading the local version
    }

    /**
     * Starts the sync of the programs for all days of the week. The handler
     * receives the result code as an empty message when the sync is finished.
     * The work is done in a SyncTask.
     * 
     * @param context
     * @param handler
     * @param programType
     * @param zones
     */

    public static void syncPrograms(Context context, Handler handler, int programType, List<Zone> zones) {
        // One command per zone per day is sent later, so a full week means seven per zone.
        List<Integer> dayIndexes = new ArrayList<Integer>();
        for (int i = 0; i < 7; ++i) {
            dayIndexes.add(i);
        }

        syncProgramsDays(context, handler, programType, zones, dayIndexes);
    }

    /**
     * Interactive variant: the version check runs first, and a mismatch asks the user before
     * anything is overwritten.
     */
    public static void syncProgramsDays(Context context, Handler handler, int programType, List<Zone> zones, List<Integer> dayIndexes) {
        silent = false;
        startSync(context, handler, programType, zones, dayIndexes);
    }

    private static void startSync(Context context, Handler handler, int programType, List<Zone> zones, List<Integer> dayIndexes) {
        // These early returns send no handler message, so a caller waiting for a result gets none
        // when context is null or zones or dayIndexes is null or empty.
        if (context == null)
            return;

        if (zones == null || zones.isEmpty())
            return;

        if (dayIndexes == null || dayIndexes.isEmpty())
            return;

        ProgramSync.context = context;
        // The context is cast to Activity for the application and for runOnUiThread, so any other
        // Context throws ClassCastException here.
        ProgramSync.app = (NexhoApplication) ((Activity) context).getApplication();
        ProgramSync.zones = zones;
        ProgramSync.dayIndexes = dayIndexes;
        ProgramSync.handler = handler;
        ProgramSync.programType = programType;

        /*
         * Create dialogs
         */
        messageDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
        // The OK button only closes the dialog; the failure itself reaches the caller as 44.
        messageDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        if (!silent) {
            resyncDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
            resyncDialog.setTitle(R.string.resynchronization_title);
            resyncDialog.setMessage(R.string.resynchronization_programs_msg);
            // Yes starts mode 1, which reuses the remoteVersion that mode 0 already stored.
            resyncDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new SyncTask().execute(1);
                }
            });
            resyncDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No sends 45, because mode 0 returned null before showing this dialog and so
                    // sent nothing.
                    ProgramSync.handler.sendEmptyMessage(45);
                }
            });
            // An interactive sync always records the remote version once it finishes.
            needsUpdate = true;
            new SyncTask().execute(0);
        } else {
            // A silent sync reads and records the remote version only when all seven days are
            // requested and the stored module zones for this type number the same as the zones
            // given; otherwise it syncs directly in mode 1 and keeps the stored version.
            needsUpdate = false;
            // check database day count
            if (ProgramSync.dayIndexes.size() == 7) {
                // check program count
                List<Zone> modulePrograms = Zone.loadModuleZones(app.getDatabase(), ProgramSync.programType);
                if (modulePrograms.size() == ProgramSync.zones.size()) {
                    needsUpdate = true;
                    // In silent mode, mode 0 reads the version and then goes straight into the
                    // sync without asking.
                    new SyncTask().execute(0);
                    return;
                }
            }
            new SyncTask().execute(1);
        }
    }

    public static void syncProgramsSilently(Context context, Handler handler, int programType, List<Zone> zones) {
        List<Integer> dayIndexes = new ArrayList<Integer>();
        for (int i = 0; i < 7; ++i) {
            dayIndexes.add(i);
        }

        syncProgramsSilentlyDays(context, handler, programType, zones, dayIndexes);
    }

    public static void syncProgramsSilentlyDays(Context context, Handler handler, int programType, List<Zone> zones, List<Integer> dayIndexes) {
        silent = true;
        startSync(context, handler, programType, zones, dayIndexes);
    }

    /**
     * Any value other than 1 or 2, including 0 and negatives, maps to NOT_PROGRAMMED.
     */
    public static ProgramStatus parseStatus(int status) {
        switch (status) {
        case 1: // Inactive
            return ProgramStatus.INACTIVE;
        case 2: // Active
            return ProgramStatus.ACTIVE;
        default: // Not Programmed
            return ProgramStatus.NOT_PROGRAMMED;
        }
    }

    /**
     * Reads only the Program table, so rows kept in ProgramLoad for type 200 are not returned.
     * Rows are sorted by the first selected column, id; the list is empty when none match and null
     * when the query throws.
     */
    public static List<ProgramSync> loadPrograms(SQLiteDatabase db, int programType) {
        String selection = "programType=" + programType;
        String[] selectionArgs = null;
        String[] columns = new String[] {
            "id", "status", "associatedZone"
        };
        List<ProgramSync> programs = new ArrayList<ProgramSync>();
        Cursor cursor = null;
        try {
            cursor = db.query("Program", columns, selection, selectionArgs, null, null, "1 ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    programs.add(new ProgramSync(cursor.getInt(0), programType, cursor.getInt(1), cursor.getInt(2)));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e("Program", "Excepcion en getPrograms(): " + ex.getMessage());
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return programs;
    }


    /**
     * Mode 0 checks the version and, when silent, continues into the sync; mode 1 syncs directly.
     * onPostExecute posts the result code to the handler unless it is null.
     */
    private static class SyncTask extends AsyncTask<Integer, Integer, Integer> {
        private ProgressDialog progressDialog = null;
        private int mode;
        /**
         * Valid replies that parseResponse kept, in send order, for syncDays to read back; each
         * task starts with an empty list.
         */
        List<String> responses = new ArrayList<String>();

        /**
         * Returns 0 and keeps the reply only when it parses as OK_PARAM and has exactly 35
         * comma-separated fields, so indexes 0 to 34 exist later. Every other outcome shows a
         * dialog and returns 44, which stops syncDays.
         */
        private Integer parseResponse(String response, Zone zone) {
            if (response == null) {
                messageDialog.setTitle(R.string.impossible_conn);
                messageDialog.setMessage(R.string.check_conn);
                showMessageDialog();
                return 44;
            } else {
                switch (ResponseParser.parseResponse(response)) {
                case OK_PARAM:
                    String[] parts = response.split(",");
                    if (parts.length == 35) {
                        responses.add(response);
                        return 0;
                    } else {
                        messageDialog.setTitle(R.string.command_error_title);
                        messageDialog.setMessage(R.string.command_error_msg);
                        showMessageDialog();
                        return 44;
                    }
                case ER:
                    messageDialog.setMessage(String.format(context.getResources().getString(R.string.error_sync_programs), zone.getName(), context.getString(R.string.temp)));
                    showMessageDialog();
                    return 44;
                default:
                    messageDialog.setTitle(R.string.command_error_title);
                    messageDialog.setMessage(R.string.command_error_msg);
                    showMessageDialog();
                    return 44;
                }
            }
        }

        /**
         * Returns the number of rows removed, or -1 if the delete throws.
         */
        private int deleteProgram(long progId) {
            int deleted = -1;

            try {
                deleted = app.getDatabase().delete(getProgramTable(), "id=" + progId, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return deleted;
        }

        /**
         * Removes every stored row for one program and one day, so the insert that follows leaves
         * a single row for that day; returns the count or -1 on failure.
         */
        private int deleteDayEntries(long progId, int dayIndex) {
            int deleted = -1;
            try {
                deleted = app.getDatabase().delete(getProgramDayTable(), getAssociatedColumn() + "=" + progId + " AND dayOfWeek=" + dayIndex, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return deleted;
        }

        /**
         * Works in two passes. First it sends one read command per zone per day and stops at the
         * first failure; then it turns the saved replies into rows. Returns 43 when every zone is
         * written and 44 on any failure.
         */
        private Integer syncDays() {
            String associatedProgram;
            // Same choice of column as getAssociatedColumn.
            if (programType == 200) {
                associatedProgram = "associatedProgramLoad";
            } else {
                associatedProgram = "associatedProgram";
            }

            Iterator<Integer> daysIt;
            Iterator<String> responsesIt;

            for (Zone zone : zones) {
                int zoneId = zone.getIdentifier();
                // A zone with no modules stops the whole sync with 44 before any command is
                // sent for it.
                if (app.getDatabaseHelper().countModules(programType, zoneId) <= 0) {
                    return 44;
                } else {
                    // Advances the horizontal bar by one per zone; its maximum was set to
                    // zones.size().
                    publishProgress(2);
                }
                daysIt = dayIndexes.iterator();
                while (daysIt.hasNext()) {
                    int day = daysIt.next();
                    String cmd1;
                    if (programType == 199) {
                        // Type 199 leaves out the type field. Example: zone 3, day 4 gives
                        // R#3#1#0#0*OD4/ for type 199 and R#201#3#1#0#0*OD4/ for type 201.
                        cmd1 = "R#" + String.valueOf(zoneId) + "#1#0#0*OD";
                    } else {
                        cmd1 = "R#" + String.valueOf(programType) + "#" + String.valueOf(zoneId) + "#1#0#0*OD";
                    }
                    cmd1 += String.valueOf(day) + "/";
                    int result = parseResponse(app.getComms().sendCommand(cmd1, 5, 400), zone);
                    if (result != 0) {
                        return result;
                    }
                }
            }
            // responses holds one 35-field reply per zone per day, in the order the loop above
            // sent them. This loop must walk zones and dayIndexes in that same order, or a day
            // gets another day's blocks. Any failed command returns before here, so a partial list
            // is never read.
            responsesIt = responses.iterator();
            Iterator<Zone> zonesIt = zones.iterator();
            while (zonesIt.hasNext()) {
                Zone zone = zonesIt.next();

                // Reuses the first program row for this zone and type, or inserts a new one.
                long progId = findOrCreateProgram(zone.getIdentifier());

                // Calculate the week status
                int dayFlags = loadDayMask(progId);

                // dayFlags starts from every day already stored, including days outside
                // dayIndexes, so a partial sync keeps the program while other days still have
                // rows. If loadDayMask failed, dayFlags is -1; every bit stays set, so the program
                // is never deleted.
                daysIt = dayIndexes.iterator();
                // Only the first reply for each zone sets the program status; later days of that
                // zone ignore field 34.
                boolean setProgramStatus = true;

                while (daysIt.hasNext()) {
                    int day = daysIt.next();
                    String response = responsesIt.next();
                    String[] parts = response.split(",");
                    try {
                        if (setProgramStatus) {
                            // Field 34 is the last of the 35: 0 stores status 1 (inactive),
                            // anything else stores 2 (active).
                            int state = Integer.parseInt(parts[34]);
                            if (state == 0) {
                                setProgramStatus(progId, 1); // Inactive
                            } else {
                                setProgramStatus(progId, 2); // Active
                            }
                            setProgramStatus = false;
                        }
                        ContentValues cv = new ContentValues();
                        int blockIndex = 0;
                        // Up to six blocks of five fields each, starting at index 1: block j has
                        // its command at j*5+1, then start hour and minute, then end hour and
                        // minute. Example: for j=1 the command is parts[6], the start
                        // parts[7]:parts[8] and the end parts[9]:parts[10].
                        for (int j = 0; j < 6; ++j) {
                            int blockCommandIndex = j * 5 + 1;
                            int blockCommand = Integer.parseInt(parts[blockCommandIndex]);

                            int blockInitIndex = blockCommandIndex + 1;
                            int blockInitHour = Integer.parseInt(parts[blockInitIndex]);
                            int blockFinishIndex = blockInitIndex + 2;

                            // Command 253 ends the list for every type, and its own fields are not
                            // stored.
                            if (blockCommand == 253) {
                                break;
                            }
                            if (programType == 199) {
                                if ((blockCommand == 5 && blockInitHour == 24) || (blockCommand > 240)) {
                                    // No more blocks are programmed after this one
                                    break;
                                }
                            }
                            // blockIndex counts stored blocks, so the columns run from block1 to
                            // block6 with no gaps even though j starts at 0.
                            ++blockIndex;

                            String commandColumnName = "block" + blockIndex + "Command";
                            cv.put(commandColumnName, blockCommand);

                            int blockInitMinutes = Integer.parseInt(parts[blockInitIndex + 1]);
                            // The start becomes minutes from midnight; for example, 7 and 30 give
                            // 450.
                            blockInitHour *= 60;
                            blockInitHour += blockInitMinutes;
                            String blockInitName = "block" + blockIndex + "Init";
                            cv.put(blockInitName, blockInitHour);

                            int blockFinishHour;
                            if (programType != 202) {
                                blockFinishHour = Integer.parseInt(parts[blockFinishIndex]);
                                int blockFinishMinutes = Integer.parseInt(parts[blockFinishIndex + 1]);
                                blockFinishHour *= 60;
                                blockFinishHour += blockFinishMinutes;
                                // An end of 00:00 is stored as 1440, the end of the day, so a
                                // block from 06:00 to 00:00 becomes 360 to 1440.
                                if (blockFinishHour == 0) {
                                    blockFinishHour = 1440;
                                }
                            } else {
                                // Type 202 ignores the end fields and stores 1440 for every block.
                                blockFinishHour = 1440;
                            }
                            String blockFinishName = "block" + blockIndex + "Finish";
                            cv.put(blockFinishName, blockFinishHour);
                        }

                        // Delete old program day entries
                        deleteDayEntries(progId, day);

                        // A day with no blocks gets no row, and its bit is cleared; for example,
                        // day 3 clears the bit with value 8.
                        if (blockIndex == 0) {
                            // Remove day flag
                            dayFlags &= ~(1 << day);
                        } else {
                            // Add day flag
                            dayFlags |= 1 << day;
                            // The program and day go into the same ContentValues as the block
                            // columns, so one insert writes the whole day.
                            cv.put(associatedProgram, progId);
                            cv.put("dayOfWeek", day);
                            app.getDatabase().insert(getProgramDayTable(), null, cv);
                        }
                    } catch (NumberFormatException ex) {
                        // Rows already written for earlier days and zones stay in place when a
                        // later field fails to parse.
                        ex.printStackTrace();
                        messageDialog.setTitle(R.string.command_error_title);
                        messageDialog.setMessage(R.string.command_error_msg);
                        showMessageDialog();
                        return 44;
                    }
                }

                /*
                 * When no day is programmed, delete the program because it
                 * is useless
                 */
                if (dayFlags == 0) {
                    // The day rows for this program were already removed above, so only the
                    // program row remains.
                    deleteProgram(progId);
                }

            }
            // Writes remoteVersion into every General row, so the next checkVersion returns 0
            // while the remote version stays the same.
            if (needsUpdate) {
              ContentValues cv = new ContentValues();
              cv.put(getSyncIdColumn(), remoteVersion);
              app.getDatabase().update("General", cv, null, null);
            }
            return 43;
        }

        /**
         * Type 200 links day rows to programs through associatedProgramLoad; every other type uses
         * associatedProgram.
         */
        private String getAssociatedColumn() {
            String column;
            switch (programType) {
            case 200:
                column = "associatedProgramLoad";
                break;
            default:
                column = "associatedProgram";
                break;
            }

            return column;
        }

        /**
         * Type 200 keeps the zone in associatedZoneLoad; every other type uses associatedZone.
         */
        private String getZoneColumn() {
            String column;
            switch (programType) {
            case 200:
                column = "associatedZoneLoad";
                break;
            default:
                column = "associatedZone";
                break;
            }

            return column;
        }

        /**
         * Each type's version sits at its own index in the OPS1/ reply. An unknown type gives 0,
         * and a reply that is too short throws, which doInBackground turns into 44.
         */
        private int parseRemoteVersion(String[] parts) {
            int version = 0;
            switch (programType) {
            case 199:
                version = Integer.parseInt(parts[3]);
                break;
            case 200:
                version = Integer.parseInt(parts[6]);
                break;
            case 201:
                version = Integer.parseInt(parts[4]);
                break;
            case 202:
                version = Integer.parseInt(parts[5]);
                break;
            }
            return version;
        }

        /**
         * Returns the id of the first matching row, or the row id returned by insert. A new row
         * has only its type and zone set; syncDays writes its status afterwards. Returns -1 if an
         * exception is thrown.
         */
        private long findOrCreateProgram(int zoneId) {
            long progId = -1;

            Cursor cursor = null;

            try {
                cursor = app.getDatabase().query(getProgramTable(), new String[] {
                    "id, status"
                }, getZoneColumn() + "=? AND programType=?", new String[] {
                    String.valueOf(zoneId), String.valueOf(programType)
                }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    progId = cursor.getLong(0);
                } else {
                    ContentValues cv = new ContentValues();
                    cv.put("programType", programType);
                    cv.put(getZoneColumn(), zoneId);
                    progId = app.getDatabase().insert(getProgramTable(), null, cv);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return progId;
        }

        /**
         * Type 200 uses ProgramLoad; every other type shares the Program table.
         */
        private String getProgramTable() {
            String table;
            switch (programType) {
            case 200:
                table = "ProgramLoad";
                break;
            default:
                table = "Program";
                break;
            }

            return table;
        }

        /**
         * Type 200 uses ProgramLoadDayDB; every other type shares ProgramDayDB.
         */
        private String getProgramDayTable() {
            String table;
            switch (programType) {
            case 200:
                table = "ProgramLoadDayDB";
                break;
            default:
                table = "ProgramDayDB";
                break;
            }

            return table;
        }

        /**
         * Builds a mask with bit d set for each stored dayOfWeek d; for example, rows for days 0
         * and 2 give 5. Returns 0 when there are no rows and -1 if the query throws.
         */
        private int loadDayMask(long progId) {
            Cursor cursor = null;

            int flags = 0;

            try {
                cursor = app.getDatabase().query(getProgramDayTable(), new String[] {
                    "dayOfWeek"
                }, getAssociatedColumn() + "=?", new String[] {
                    String.valueOf(progId)
                }, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int day = cursor.getInt(0);
                        flags |= 1 << day;
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return -1;
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }

            return flags;
        }

        /**
         * Stores the status chosen by syncDays; when no row has this id, nothing changes.
         */
        private void setProgramStatus(long programId, int status) {
            ContentValues cv = new ContentValues();
            cv.put("status", status);
            app.getDatabase().update(getProgramTable(), cv, "id=" + programId, null);
        }

        @Override
        protected Integer doInBackground(Integer... options) {
            // options[0] selects the mode; any value other than 0 or 1 returns 44.
            mode = options[0];
            switch (mode) {
            case 0: // check the version first
                // A silent run shows no checking dialog.
                if (!silent) {
                    publishProgress(0);
                }
                final String cmd1 = "OPS1/";
                String response = app.getComms().sendCommand(cmd1, 5, 400);
                if (response == null) {
                    messageDialog.setTitle(R.string.impossible_conn);
                    messageDialog.setMessage(R.string.check_conn);
                    showMessageDialog();
                    return 44;
                } else {
                    String[] parts = response.split(",");
                    switch (ResponseParser.parseResponse(response)) {
                    case OK_PARAM:
                        try {
                            remoteVersion = parseRemoteVersion(parts);
                            if (!silent) {
                                // Check version.
                                int checkResult = checkVersion();
                                switch (checkResult) {
                                case 0:
                                    return 42;
                                case 1:
                                    // Ask the user whether to resync.
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            resyncDialog.show();
                                        }
                                    });
                                    // Null makes onPostExecute send nothing; the resync dialog's
                                    // buttons later send 45 or start mode 1.
                                    return null;
                                case 2:
                                default:
                                    return 44;
                                }
                            } else {
                                // Silent sync goes on with the sync below
                                break;
                            }
                        } catch (Exception ex) {
                            messageDialog.setTitle(R.string.command_error_title);
                            messageDialog.setMessage(R.string.command_error_msg);
                            showMessageDialog();
                            return 44;
                        }
                    default:
                        messageDialog.setTitle(R.string.command_error_title);
                        messageDialog.setMessage(R.string.command_error_msg);
                        showMessageDialog();
                        return 44;
                    }
                }
            // Reached directly in mode 1, and also by fall-through from a silent mode 0: its break
            // leaves only the reply switch, and case 0 has no break of its own.
            case 1: // sync
                // Progress 1 is published before syncDays, and updates arrive in order, so the bar
                // exists before any progress 2 increments it.
                publishProgress(1);
                return syncDays();
            default:
                return 44;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            try {
                // Errors from dismiss, such as a window that is already gone, are ignored so that
                // the result is still delivered.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            if (status != null) {
                handler.sendEmptyMessage(status);
            }
            super.onPostExecute(status);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Steps 0 and 1 each build a new dialog, and only the latest one is kept for
            // dismissal.
            switch (progress[0]) {
            case 0:
                progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);
                progressDialog.setMessage(context.getString(R.string.checking_sync));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
                break;
            case 1:
                progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);
                progressDialog.setMessage(context.getString(R.string.synchronizing));
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                // Matches the one increment per zone that syncDays publishes.
                progressDialog.setMax(zones.size());
                progressDialog.show();
                break;
            case 2:
                progressDialog.incrementProgressBy(1);
                break;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }
}
