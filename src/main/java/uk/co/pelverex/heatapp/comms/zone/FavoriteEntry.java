package uk.co.pelverex.heatapp.comms.zone;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.List;


public class FavoriteEntry {

    private List<Zone> zones;
    private int command;
    private static String TAG = "Favorite";
    private int moduleType;

    public FavoriteEntry(int command, List<Zone> zones, boolean multipleZones, int moduleType){
        this.command = command;

        this.zones = zones;

        this.moduleType = moduleType;
    }

    /**
     * Frees favorite slot 1. The module type's row in slot 5 is deleted, then slots 4 down to 1 each
     * move up by one. Going downwards keeps a moved row from landing on a row that has not moved yet.
     */
    public static void shiftFavoriteNumbers(SQLiteDatabase myDB, int moduleType){

        String tableName;

        if (moduleType == 200)
            tableName = "FavoritesLoad";
        else
            tableName = "Favorites";
        try {
            if (moduleType == 200)
                myDB.delete(tableName, "favoriteNumber = 5", null);
            else
                myDB.delete(tableName, "favoriteNumber = 5 AND moduleType = ?", new String[]{String.valueOf(moduleType)});

            ContentValues cv = new ContentValues();
            // Module type 200 shifts every row in its own table. Other types shift only rows whose
            // moduleType matches.
            if (moduleType == 200)
                for (int i = 4; i >= 1; i--) {
                    cv.put("favoriteNumber", i + 1);
                    myDB.update(tableName, cv, "favoriteNumber" + "=" + i, null);
                    cv.clear();
                }
            else
                for (int i = 4; i >= 1; i--) {
                    cv.put("favoriteNumber", i + 1);
                    myDB.update(tableName, cv, "favoriteNumber" + "=" + i + " AND moduleType =" + moduleType, null);
                    cv.clear();
                }
        }catch (SQLiteException e)
        {
            Log.e(TAG, "Excepci\u00f3n en increaseFavID()" + e.getMessage());
        }
    }

    /**
     * The module type picks the table, and outside 200 it is stored in the row's moduleType. The
     * new row always takes slot 1, so slot 1 must be freed by shiftFavoriteNumbers first or two
     * rows share it. Errors are logged, not thrown.
     */
    public static void saveFavorite(SQLiteDatabase myDB, int moduleType, int selectedAction, boolean conChecks, int associatedZone) {

        String table;

        ContentValues cv = new ContentValues();

        if (moduleType == 200)
            table = "FavoritesLoad";
        else {
            table = "Favorites";
            cv.put("moduleType", moduleType);
        }

        try {

            cv.put("command", selectedAction);
            cv.put("favoriteNumber", 1);
            cv.put("multipleZones", conChecks);
            cv.put("associatedZone", associatedZone);

            myDB.insert(table, null, cv);
        }
        catch (Exception e){
            Log.e(TAG,"Excepci\u00f3n guardando un favorito" +  e.getMessage());
        }
    }

    public List<Zone> getZones() {
        return zones;
    }

    /**
     * Joins zone names with ", ", so two zones give "A, B". Null zones give an empty string.
     */
    public String getZoneNames(){

        String zoneNames = "";

        if (zones == null)
            return zoneNames;

        boolean firstPass = true;

        for (Zone zone :zones){

            if (firstPass){
                zoneNames = zone.getName();
                firstPass = false;
            }
            else
                zoneNames+= ", " + zone.getName();
        }
        return zoneNames;
    }

    public int getCommand() {
        return command;
    }

    public int getModuleType() {
        return moduleType;
    }
}
