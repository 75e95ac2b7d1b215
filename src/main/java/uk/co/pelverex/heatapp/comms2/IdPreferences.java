/*
 * Opens the app-private "ShPrefIDs" preferences store and returns either its "idU" string, null
 * when unset, or the store itself.
 */
package uk.co.pelverex.heatapp.comms2;

import android.content.Context;
import android.content.SharedPreferences;

public final class IdPreferences
{
    public static String getUserId(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
        return prefs.getString("idU", null);
    }

    public static SharedPreferences getPrefs(Context context) {
    	return context.getSharedPreferences("ShPrefIDs", Context.MODE_PRIVATE);
    }
}
