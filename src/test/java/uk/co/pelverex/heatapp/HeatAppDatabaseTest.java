/*
 * Checks the database helper directly on the Robolectric application, without the controller rule.
 * countModules counts the rows for one module type and zone, reading type 200 from ModuleLoad and
 * the other types from Module. clearAllTables empties the installation tables.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeatAppDatabaseTest {

	private static void addModule(SQLiteDatabase db, String table, int type, int zone) {
		ContentValues cv = new ContentValues();
		cv.put("moduleType", type);
		cv.put("associatedZone", zone);
		db.insertOrThrow(table, null, cv);
	}

	@Test
	public void countModulesCountsPerTypeAndZoneInTheTableOfTheType() {
		NexhoApplication app = (NexhoApplication) RuntimeEnvironment.getApplication();
		HeatAppDatabase helper = app.getDatabaseHelper();
		SQLiteDatabase db = app.getDatabase();
		addModule(db, "Module", 199, 3);
		addModule(db, "Module", 199, 3);
		addModule(db, "Module", 201, 3);
		// This load module is in zone 3 like the others, so a count of 1 for type 200 shows that
		// only ModuleLoad is read for it.
		addModule(db, "ModuleLoad", 200, 3);
		assertEquals(2, helper.countModules(199, 3));
		assertEquals(1, helper.countModules(201, 3));
		assertEquals(1, helper.countModules(200, 3));
		assertEquals(0, helper.countModules(199, 4));
	}

	@Test
	public void clearAllTablesEmptiesTheInstallation() {
		NexhoApplication app = (NexhoApplication) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDatabase();
		addModule(db, "Module", 199, 3);
		ContentValues zone = new ContentValues();
		zone.put("identifier", 3);
		zone.put("name", "Hall");
		db.insertOrThrow("Zone", null, zone);
		app.getDatabaseHelper().clearAllTables();
		// One query adds both counts, so a single zero shows that both Module and Zone were
		// emptied.
		try (Cursor c = db.rawQuery("SELECT (SELECT COUNT(*) FROM Module) + (SELECT COUNT(*) FROM Zone)", null)) {
			c.moveToFirst();
			assertEquals(0, c.getInt(0));
		}
	}
}
