/*
 * Zone is a serializable record of an identifier, a name and a program status, with static helpers
 * that work on a SQLite database. Most helpers pick their tables from a module or touch panel
 * type: 200 selects the "Load" tables such as "ZoneLoad" and "ModuleLoad", and any other value
 * selects the plain tables. The read helpers return an empty list, null or -1 on failure instead
 * of throwing. clearAssociatedData is the only helper that writes: it deletes a zone's modules,
 * favorites and programs, then renumbers the favorites. The remaining helpers map numeric codes to
 * string resources.
 */
package uk.co.pelverex.heatapp.comms.zone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.CursorUtils.ProgramStatus;

public class Zone implements Serializable {

    private int identifier;
    private String name;
    /**
     * programState starts as NOT_PROGRAMMED and changes only through setProgramStateFromCode.
     */
    private ProgramStatus programState;

    public Zone(int identifier, String name) {
        this.name = name;
        this.identifier = identifier;
        programState = ProgramStatus.NOT_PROGRAMMED;
    }

    public static List<Zone> loadZones(SQLiteDatabase myDB, int touchPanelMode) {
        String tableName;

        // Module type 200 keeps its data in the "Load" tables
        if (touchPanelMode == 200)
            tableName = "ZoneLoad";
        else
            tableName = "Zone";

        String[] columns = new String[]{"identifier", "name"};
        Cursor cursor = null;
        List<Zone> zoneList = new ArrayList<>();

        try {
            // Rows come back ordered by the first selected column, the identifier. Any exception
            // empties the list, so a failure reads as no zones.
            cursor = myDB.query(tableName, columns, null, null, null, null, "1 ASC");

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Zone zone = new Zone(cursor.getInt(0), cursor.getString(1));
                    zoneList.add(zone);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            zoneList.removeAll(zoneList);
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return zoneList;
    }

    /**
     * Returns the number of zone rows in the table chosen by touchPanelMode: 0 when the table is
     * empty and -1 when the query throws, so callers can tell an error from an empty table.
     */
    public static int countZones(int touchPanelMode, SQLiteDatabase myDB) {
        String[] columns = new String[]{"identifier"};

        String tableName;

        if (touchPanelMode == 200)
            tableName = "ZoneLoad";
        else
            tableName = "Zone";

        Cursor cursor = null;

        try {
            cursor = myDB.query(tableName, columns, null, null, null, null, null);

            if (cursor.moveToFirst())
                return cursor.getCount();
            else
                return 0;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }

        return -1;
    }

    /**
     * Numeric codes follow the same scheme as setProgramStateFromCode: 1 is inactive, 2 is active,
     * and any other value, including 0, reads as not programmed.
     */
    public static String getProgramStatusLabel(Context context, int programStatus) {

        switch (programStatus) {
            case 1: {
                return context.getString(R.string.prog_inactive);
            }
            case 2: {
                return context.getString(R.string.prog_active);
            }
            default: {
                return context.getString(R.string.not_progrmmed);
            }

        }

    }

    /**
     * Enum counterpart of getProgramStatusLabel; NOT_PROGRAMMED and any other constant fall to the
     * default label.
     */
    public static String getProgramStatusText(Context context, ProgramStatus programStatus) {

        switch (programStatus) {
            case ACTIVE:
                return context.getString(R.string.prog_active);
            case INACTIVE:
                return context.getString(R.string.prog_inactive);
            default:
                return context.getString(R.string.not_progrmmed);
        }

    }

    public static String loadZoneName(SQLiteDatabase myDB, int touchPanelMode, int associatedZone) {
        String result = null;

        String tableName;

        if (touchPanelMode == 200)
            tableName = "ZoneLoad";
        else
            tableName = "Zone";

        Cursor myCursor = null;
        try {
            // The zone identifier is written straight into the selection. With no matching row,
            // getString on the empty cursor throws, the exception is caught and the method returns
            // null.
            myCursor = myDB.query(tableName, new String[]{"name"}, "identifier = " + associatedZone, null, null, null, null);
            myCursor.moveToFirst();
            result = myCursor.getString(myCursor.getColumnIndex("name"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }

        return result;
    }

    /**
     * Finds the modules of the given type, reads their associatedZone column through
     * CursorUtils.readIntColumn and looks up each zone's name with its own query. Module rows are
     * ordered by id, so the zones follow that order. Type 200 reads "ModuleLoad" and "ZoneLoad";
     * any other type reads "Module" and "Zone".
     */
    public static List<Zone> loadModuleZones(SQLiteDatabase myDB, int moduleType) {
        List<Zone> result = null;
        Cursor myCursor = null;
        try {
            if (moduleType == 200) {
                myCursor = myDB.query("ModuleLoad", new String[]{"id", "associatedZone"}, "moduleType = " + moduleType, null, null, null, "1 ASC");
                List<Integer> associatedZones = CursorUtils.readIntColumn(myCursor, 1, true);
                // If readIntColumn yields null, the method returns null rather than an empty list.
                // A zone identifier with no zone row makes getString throw, and then the whole
                // call returns null.
                if (associatedZones != null) {
                    String columns[] = new String[]{"name"};
                    result = new ArrayList<Zone>();
                    for (int associatedZone : associatedZones) {
                        myCursor = myDB.query("ZoneLoad", columns, "identifier = " + associatedZone, null, null, null, null);
                        myCursor.moveToFirst();
                        Zone zone = new Zone(associatedZone, myCursor.getString(myCursor.getColumnIndex("name")));
                        result.add(zone);
                    }
                }

            } else {
                myCursor = myDB.query("Module", new String[]{"id", "associatedZone"}, "moduleType = " + moduleType, null, null, null, "1 ASC");
                List<Integer> associatedZones = CursorUtils.readIntColumn(myCursor, 1, true);
                if (associatedZones != null) {
                    String columns[] = new String[]{"name"};
                    result = new ArrayList<Zone>();
                    for (int associatedZone : associatedZones) {
                        myCursor = myDB.query("Zone", columns, "identifier = " + associatedZone, null, null, null, null);
                        myCursor.moveToFirst();
                        Zone zone = new Zone(associatedZone, myCursor.getString(myCursor.getColumnIndex("name")));
                        result.add(zone);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Failure returns null, unlike loadZones, which returns an empty list, so callers must
            // check for null.
            return null;
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
        return result;
    }

    /**
     * Types 232 and 2111 share the security title; an unlisted type leaves the view's text
     * unchanged.
     */
    public static void setTitleForType(int moduleType, TextView moduleTitleTextView) {
        switch (moduleType) {
            case 202: {
                moduleTitleTextView.setText(R.string.blinds);
                break;
            }
            case 201: {
                moduleTitleTextView.setText(R.string.ligths);
                break;
            }
            case 203: {
                moduleTitleTextView.setText(R.string.scenes_title);
                break;
            }
            case 232:
            case 2111: {
                moduleTitleTextView.setText(R.string.security_title);
                break;
            }
            case 199: {
                moduleTitleTextView.setText(R.string.temp);
                break;
            }
            case 200: {
                moduleTitleTextView.setText(R.string.others);
                break;
            }
        }
    }

    /**
     * Removes everything tied to this zone for one module type: its modules, its favorites, and
     * its programs with their day rows. It then renumbers the remaining favorites so the slots
     * start at 1 without gaps. Type 200 works on the "Load" tables; any other type touches only
     * rows of that type. Returns true when every step completes and false when any step throws.
     */
    public boolean clearAssociatedData(SQLiteDatabase myDB, int touchPanel) {
        int updatedRows;
        ContentValues cv;
        Cursor myCursor = null;
        try {
            if (touchPanel == 200) {
                myDB.delete("ModuleLoad", "associatedZone" + "=" + this.identifier, null);

                myDB.delete("FavoritesLoad", "associatedZone" + "=" + this.identifier, null);

                // Close gaps in the favorite numbers; after every successful shift the scan starts over
                for (int i = 1; i <= 5; i++) {
                    // Example: slots 1, 2 and 4 remain after the delete. Slot 3 is empty, so slot
                    // 4 becomes 3 and the scan restarts. On the next pass slots 4 and 5 are empty
                    // with nothing after them, so the loop ends with slots 1 to 3.
                    myCursor = myDB.query("FavoritesLoad", null, "favoriteNumber=" + i, null, null, null, null);
                    if (!myCursor.moveToFirst()) {
                        cv = new ContentValues();
                        cv.put("favoriteNumber", String.valueOf(i));
                        // Only the nearest later occupied slot is moved, one slot per pass; a gap
                        // that the move leaves behind is closed by the restarted scan.
                        updatedRows = myDB.update("FavoritesLoad", cv, "favoriteNumber=" + (i + 1), null);
                        if (updatedRows <= 0) {
                            updatedRows = myDB.update("FavoritesLoad", cv, "favoriteNumber=" + (i + 2), null);
                            if (updatedRows <= 0) {
                                updatedRows = myDB.update("FavoritesLoad", cv, "favoriteNumber=" + (i + 3), null);
                                if (updatedRows <= 0) {
                                    updatedRows = myDB.update("FavoritesLoad", cv, "favoriteNumber=" + (i + 4), null);
                                    if (updatedRows <= 0) {
                                        // Nothing follows the empty slot. The table is cleared
                                        // only when slot 1 is the empty one.
                                        if (i == 1) {
                                            myDB.delete("FavoritesLoad", null, null);
                                        }
                                    } else {
                                        // Setting i to 0 lets the loop's increment restart the
                                        // scan at slot 1. Each shift lowers some favorite number,
                                        // so the restarts come to an end.
                                        i = 0;
                                    }
                                } else {
                                    i = 0;
                                }
                            } else {
                                i = 0;
                            }
                        } else {
                            i = 0;
                        }

                    } else {
                        // A slot holding exactly one row has its multipleZones flag reset to 0.
                        if (myCursor.getCount() == 1) {
                            cv = new ContentValues();
                            cv.put("multipleZones", 0);
                            myDB.update("FavoritesLoad", cv, "favoriteNumber=" + i, null);
                        }
                    }
                    // Each pass's cursor is closed here because the variable is reassigned on the
                    // next pass.
                    myCursor.close();
                }

                String associatedZoneProgramLoadColumn = "associatedZoneLoad";
                String programTableName = "ProgramLoad";
                // Program ids must be read before the delete, or the day rows tied to them can no
                // longer be found. The day rows of every id are removed.
                myCursor = myDB.query(programTableName, new String[]{"id"}, associatedZoneProgramLoadColumn + "=" + this.identifier, null, null, null, null);
                myDB.delete(programTableName, associatedZoneProgramLoadColumn + "=" + this.identifier, null);

                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        myDB.delete("ProgramLoadDayDB", "associatedProgramLoad" + "=" + myCursor.getInt(0), null);
                    }
                }

            } else {
                // Rows are matched on both zone and module type, so this zone's modules and
                // favorites of other types stay.
                myDB.delete("Module", "associatedZone" + "=" + this.identifier + " AND " + "moduleType" + "=" + touchPanel, null);

                myDB.delete("Favorites", "associatedZone" + "=" + this.identifier + " AND " + "moduleType" + "=" + touchPanel, null);

                for (int i = 1; i <= 5; i++) {
                    // Same gap-closing scan as the load branch, limited to this module type's
                    // favorites; here the multipleZones flag is left as it is.
                    myCursor = myDB.query("Favorites", null, "moduleType" + "=" + touchPanel + " AND " + "favoriteNumber" + "=" + i, null, null, null, null);
                    if (!myCursor.moveToFirst()) {
                        cv = new ContentValues();
                        cv.put("favoriteNumber", String.valueOf(i));
                        updatedRows = myDB.update("Favorites", cv, "moduleType" + "=" + touchPanel + " AND " + "favoriteNumber" + "=" + (i + 1), null);
                        if (updatedRows <= 0) {
                            updatedRows = myDB.update("Favorites", cv, "moduleType" + "=" + touchPanel + " AND " + "favoriteNumber" + "=" + (i + 2), null);
                            if (updatedRows <= 0) {
                                updatedRows = myDB.update("Favorites", cv, "moduleType" + "=" + touchPanel + " AND " + "favoriteNumber" + "=" + (i + 3), null);
                                if (updatedRows <= 0) {
                                    updatedRows = myDB.update("Favorites", cv, "moduleType" + "=" + touchPanel + " AND " + "favoriteNumber" + "=" + (i + 4), null);
                                    if (updatedRows <= 0) {
                                        // The module type's favorites are cleared only when slot 1
                                        // is empty and slots 2 to 5 are empty too.
                                        if (i == 1) {
                                            myDB.delete("Favorites", "moduleType = ?", new String[]{String.valueOf(touchPanel)});
                                        }
                                    }
                                }
                            }
                        }

                    }
                    myCursor.close();
                }

                String associatedZoneProgramColumn = "associatedZone";
                String programTypeColumn = "programType";
                String programTableName = "Program";
                // Program ids are read before the delete, as in the load branch, and matched on
                // programType as well as zone, so their rows in "ProgramDayDB" can still be found.
                myCursor = myDB.query(programTableName, new String[]{"id"}, associatedZoneProgramColumn + "=" + this.identifier + " AND " + programTypeColumn + "=" + touchPanel, null, null, null, null);
                myDB.delete(programTableName, associatedZoneProgramColumn + "=" + this.identifier + " AND " + programTypeColumn + "=" + touchPanel, null);

                if (myCursor != null) {
                    while (myCursor.moveToNext()) {
                        myDB.delete("ProgramDayDB", "associatedProgram" + "=" + myCursor.getInt(0), null);
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns false; the finally block then closes whichever cursor was
            // opened last.
            return false;
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }

    }

    public int getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    /**
     * Counts the modules of the given type tied to this zone, in "ModuleLoad" for type 200 and
     * "Module" otherwise; -1 means the query threw.
     */
    public int countModules(SQLiteDatabase myDB, int moduleType) {
        Cursor myCursor = null;
        String tableName;
        if (moduleType == 200)
            tableName = "ModuleLoad";
        else
            tableName = "Module";

        try {
            myCursor = myDB.query(tableName, new String[]{"id"}, "moduleType = " + moduleType + " AND " + "associatedZone = " + this.identifier, null, null, null, null);
            return myCursor.getCount();
        } catch (Exception e) {
            return -1;
        } finally {
            if (myCursor != null && !myCursor.isClosed())
                myCursor.close();
        }
    }

    public ProgramStatus getProgramState() {
        return programState;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Codes match getProgramStatusLabel: 1 is INACTIVE, 2 is ACTIVE, and anything else is
     * NOT_PROGRAMMED.
     */
    public void setProgramStateFromCode(int state) {
        switch (state) {
            case 1:
                this.programState = ProgramStatus.INACTIVE;
                break;
            case 2:
                this.programState = ProgramStatus.ACTIVE;
                break;
            default:
                this.programState = ProgramStatus.NOT_PROGRAMMED;
                break;
        }
    }

    /**
     * Identifier 3 named "Kitchen" prints as "3 - Kitchen".
     */
    @Override
    public String toString(){
        return this.identifier + " - " + this.name;
    }
}
