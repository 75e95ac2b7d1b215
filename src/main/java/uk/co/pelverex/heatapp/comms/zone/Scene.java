/*
 * Scene is a serializable holder of an index and a name. loadGeneralScenes builds one per general
 * scene row of the "Scene" table, and both the constructor and setSceneIndex cap the index at 10.
 */
package uk.co.pelverex.heatapp.comms.zone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Scene implements Serializable {

    private int sceneIndex;
    private String name;

    public Scene(long zoneID, int sceneIndex, int sceneType, String name) {
        // Only the upper bound is enforced: 14 is stored as 10, while a negative index is kept as
        // given.
        if (sceneIndex > 10)
            this.sceneIndex = 10;
        else
            this.sceneIndex = sceneIndex;


        this.name = name;
    }

    public static List<Scene> loadGeneralScenes(SQLiteDatabase myDB) {
        String[] columns = new String[]{"identifierGeneralScene", "name"};
        List<Scene> generalScenes = new ArrayList<Scene>();
        Cursor sceneCursor = null;
        try {
            // Only rows with sceneType 0 are read, ordered by the first selected column, which is
            // the general scene identifier.
            sceneCursor = myDB.query("Scene", columns, "sceneType=0", null, null, null, "1 ASC");

            if (sceneCursor != null && sceneCursor.moveToFirst()) {
                do {
                    Scene scene = new Scene(0, sceneCursor.getInt(0), 0, sceneCursor.getString(1));
                    generalScenes.add(scene);
                } while (sceneCursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("Scene", "Excepcion en getAllGeneralScenes(): " + e.getMessage());
            // On any failure the list is emptied, so callers get an empty list rather than a
            // partial one.
            generalScenes.removeAll(generalScenes);
        } finally {
            if (sceneCursor != null && !sceneCursor.isClosed()) sceneCursor.close();
        }
        return generalScenes;
    }

    public int getSceneIndex() {
        return sceneIndex;
    }

    public String getName() {
        return name;
    }

    public void setSceneIndex(int sceneIndex) {
        if (sceneIndex > 10)
            this.sceneIndex = 10;
        else
            this.sceneIndex = sceneIndex;
    }

    public void setName(String name) {
        this.name = name;
    }
}
