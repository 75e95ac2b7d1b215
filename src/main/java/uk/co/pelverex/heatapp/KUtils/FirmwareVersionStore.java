/*
 * Keeps a small map of firmware details in the default shared preferences, stored as one JSON
 * string under the "version" key. The constructor loads and parses that string, or starts with an
 * empty map when nothing is stored yet. storeFirmware records the firmware text and a boolean flag
 * worked out from its prefix, then writes the whole map back. isAeroflow reads that flag and
 * treats a missing entry as false.
 */
package uk.co.pelverex.heatapp.KUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import uk.co.pelverex.heatapp.NexhoApplication;

public class FirmwareVersionStore {
    /**
     * Parsed by Gson into a generic map, so the stored flag comes back as a Boolean and the
     * firmware as a String.
     */
    private Map<String, Object> versionData;
    private Context context;

    public FirmwareVersionStore(NexhoApplication app, Context context) {
        this.context = context;
        Gson gson = new Gson();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonVersionData = sharedPref.getString("version",null);

        if(jsonVersionData != null) {
            versionData = gson.fromJson(jsonVersionData,
                new TypeToken<Map<String, Object>>() {
                }.getType());

            versionData.get("isAeroflow");
        } else {
            versionData = new HashMap<>();
        }
    }

    public boolean isAeroflow() {
        // Before any firmware has been stored the key is absent, so this returns false instead of
        // unboxing null.
        if(versionData.get("isAeroflow") == null) {
            return false;
        } else {
            return (boolean) versionData.get("isAeroflow");
        }
    }

    public void storeFirmware(String firmware) {
        versionData.put("firmware", firmware);
        // The flag is set when the firmware starts with "VFS" or "VT", ignoring case; for example
        // "vt2.1" gives true and "VF1.0" gives false.
        if(firmware.substring(0,3).toUpperCase().equals("VFS") ||
                firmware.substring(0,2).toUpperCase().equals("VT"))
            versionData.put("isAeroflow", true);
        else
            versionData.put("isAeroflow", false);

        Gson gson = new Gson();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String jsonVersionData = gson.toJson(versionData);
        // The whole map is serialised again, so keys loaded in the constructor are kept; apply()
        // writes in the background and does not report failure.
        sharedPref.edit().putString("version", jsonVersionData).apply();
    }

}
