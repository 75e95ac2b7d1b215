/*
 * SecurityModule is a serializable record of a module type, a name and a Zone. loadSecurityModules
 * reads every row of the "SecurityModule" table, ordered by module type, into these objects, and
 * builds each Zone from the row's associatedZone identifier alone.
 */
package uk.co.pelverex.heatapp.comms.zone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SecurityModule implements Serializable {

    private int moduleType;
    private String name;
    private Zone zone;

    public SecurityModule(int moduleType, String name, int subtype, Zone associatedZone) {

        this.moduleType = moduleType;
        this.name = name;
        this.zone = associatedZone;
    }

    public static List<SecurityModule> loadSecurityModules(SQLiteDatabase myDB) {
        String[] columns = new String[]{"moduleType", "name", "associatedZone"};
        List<SecurityModule> securityModules = new ArrayList<>();
        Cursor generalCursor = null;

        try {

            generalCursor = myDB.query("SecurityModule", columns, null, null, null, null, "1 ASC");

            if (generalCursor != null && generalCursor.moveToFirst()) {
                do {

                    // The Zone carries only the identifier and an empty name, because the name is
                    // not joined from the zone table here; callers that need it must look it up,
                    // for example with Zone.loadZoneName.
                    Zone zone = new Zone(generalCursor.getInt(2), "");

                    SecurityModule securityModule = new SecurityModule(generalCursor.getInt(0), generalCursor.getString(1), 0, zone);
                    
                    securityModules.add(securityModule);
                } while (generalCursor.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception empties the list, so to callers a failure looks the same as an empty
            // table.
            securityModules.removeAll(securityModules);
        } finally {
            if (generalCursor != null && !generalCursor.isClosed()) generalCursor.close();
        }

        return securityModules;
    }

    public Zone getZone() { return zone; }

    public String getName() {
        return name;
    }

    public int getModuleType() {
        return moduleType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModuleType(int moduleType) {
        this.moduleType = moduleType;
    }
}
