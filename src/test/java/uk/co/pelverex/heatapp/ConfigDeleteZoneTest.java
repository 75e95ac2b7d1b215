/*
 * Tests ConfigDeleteZone for module types 199, 202 and 200 against the controller in
 * ControllerRule. Before each test the installation is stored, the controller's sync id is copied
 * into General and its received list is cleared, so each test sees only its own commands. The
 * tests then compare the commands the controller received, its module counts, the Module and
 * favorites rows, and whether General's sync id still matches the controller's.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.Zone;

/** ConfigDeleteZone as Configuration's Remove button starts it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDeleteZoneTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
		ContentValues cv = new ContentValues();
		// App and controller start with the same sync id, so a later match shows the app kept up
		// with the change.
		cv.put("synchronizationId", rule.controller.getSyncId());
		rule.app.getDatabase().insertOrThrow("General", null, cv);
		rule.controller.clearReceived();
	}

	private ConfigDeleteZone start(int type) {
		Intent i = new Intent(rule.app, ConfigDeleteZone.class).putExtra("ModuleType", type);
		return Robolectric.buildActivity(ConfigDeleteZone.class, i).setup().get();
	}

	/**
	 * Zone names in adapter order, which is the order the list shows.
	 */
	private static List<String> rows(ConfigDeleteZone a) {
		ListAdapter adapter = a.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(((Zone) adapter.getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Clicks a row, settles, confirms with the positive button and settles again; position is used
	 * both as the list position and as the row id.
	 */
	private void delete(ConfigDeleteZone a, int position) {
		a.getListView().performItemClick(null, position, position);
		rule.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rule.settle();
	}

	private long count(String sql) {
		return DatabaseUtils.longForQuery(rule.app.getDatabase(), sql, null);
	}

	@Test
	public void aChosenZoneLosesItsHeatersOnTheControllerAndInTheDatabase() {
		ConfigDeleteZone a = start(199);
		// Type 199 lists Z1 and Z2; deleting Z2 sends these two commands, removes only its
		// type-199 modules on both sides, keeps its type-202 module and drops Z2 from the list.
		assertEquals(Arrays.asList("Z1", "Z2"), rows(a));
		delete(a, 1);
		assertEquals(Arrays.asList("OPS2/", "OPMW130,0"), rule.controller.received());
		assertEquals(0, rule.controller.moduleCount(199, 2));
		assertEquals(1, rule.controller.moduleCount(202, 2));
		assertEquals(0, count("SELECT count(*) FROM Module WHERE moduleType = 199 AND associatedZone = 2"));
		assertEquals(1, count("SELECT count(*) FROM Module WHERE moduleType = 202 AND associatedZone = 2"));
		assertEquals(rule.controller.getSyncId(), count("SELECT synchronizationId FROM General"));
		assertEquals(Arrays.asList("Z1"), rows(a));
	}

	@Test
	public void blindsAndLoadsClearTheirOwnRegisterOnce() {
		// Favorites rows are added so the test can show they are still there after the load-type
		// deletes.
		rule.app.getDatabase().execSQL("INSERT INTO Favorites (moduleType, command, favoriteNumber, multipleZones, associatedZone) VALUES (199, 21, 1, 0, 1)");
		rule.app.getDatabase().execSQL("INSERT INTO FavoritesLoad (command, favoriteNumber, multipleZones, associatedZone) VALUES (1, 1, 0, 3), (2, 2, 0, 3), (1, 3, 0, 1)");
		delete(start(202), 0);
		// Each type writes its own register after OPS; deleting zone 2 for type 202 leaves its
		// type-199 module.
		assertEquals(Arrays.asList("OPS2/", "OPMW370,0"), rule.controller.received());
		assertEquals(0, rule.controller.moduleCount(202, 2));
		assertEquals(1, rule.controller.moduleCount(199, 2));
		rule.controller.clearReceived();
		delete(start(200), 0);
		// After the type-200 delete no ModuleLoad row remains, while the type-199 favorite and
		// both FavoritesLoad rows for zone 3 stay.
		assertEquals(Arrays.asList("OPS6/", "OPMW609,0"), rule.controller.received());
		assertEquals(0, count("SELECT count(*) FROM ModuleLoad"));
		assertEquals(1, count("SELECT count(*) FROM Favorites WHERE moduleType = 199"));
		assertEquals(2, count("SELECT count(*) FROM FavoritesLoad WHERE associatedZone = 3"));
		assertEquals(rule.controller.getSyncId(), count("SELECT synchronizationId FROM General"));
	}

	@Test
	public void aZoneTheControllerDoesNotListShowsTheCommandErrorAndStays() {
		ContentValues cv = new ContentValues();
		// Zone 9, with one type-199 module, exists only in the database, so it is the third row.
		cv.put("identifier", 9);
		cv.put("name", "Z9");
		rule.app.getDatabase().insertOrThrow("Zone", null, cv);
		rule.app.getDatabase().execSQL("INSERT INTO Module (moduleType, associatedZone) VALUES (199, 9)");
		ConfigDeleteZone a = start(199);
		delete(a, 2);
		assertEquals(a.getString(R.string.command_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Only OPS2/ was sent before the error; Z9 stays listed and its module row remains.
		assertEquals(Arrays.asList("OPS2/"), rule.controller.received());
		assertEquals(Arrays.asList("Z1", "Z2", "Z9"), rows(a));
		assertEquals(1, count("SELECT count(*) FROM Module WHERE associatedZone = 9"));
	}
}
