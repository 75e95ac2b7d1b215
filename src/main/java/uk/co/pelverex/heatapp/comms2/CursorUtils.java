/*
 * Shared enums for message kinds, program state and sync outcomes, the six block names, and a
 * helper that collects one integer column from every row of a cursor.
 */
package uk.co.pelverex.heatapp.comms2;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CursorUtils {
	public enum MessageType { QUERY, ORDER, RESP };
	public enum ProgramStatus { NOT_PROGRAMMED, ACTIVE, INACTIVE };
	
	public enum SyncResult { OK, OK_PARAM, OPOK, OPOK_PARAM, OPPNOK, ER, OPER, CONN_ERR, APP_ERROR, SHOW_ALERTBOX }
	
	public static final String[] BLOCK_NAMES = { "bloque0", "bloque1", "bloque2", "bloque3", "bloque4", "bloque5" };
	
	/**
	 * Returns null, not an empty list, when the cursor has no rows, and leaves the cursor past its
	 * last row; with distinct set, 3, 1, 3 gives [3, 1], keeping first-seen order.
	 */
	public static List<Integer> readIntColumn(Cursor cursor, int column, boolean distinct) {
		List<Integer> values = new ArrayList<Integer>();
		
		if (cursor.moveToFirst()) {
			do {
				int value = cursor.getInt(column);
				if (distinct) {
					if (!values.contains(value)) {
						values.add(Integer.valueOf(value));
					}
				} else {
					values.add(Integer.valueOf(value));
				}
				
			} while (cursor.moveToNext());
		} else {
			values = null;
		}
		
		return values;
	}
}
