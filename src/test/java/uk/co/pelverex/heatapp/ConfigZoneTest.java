/*
 * Tests ConfigZone for new and existing zones of module types 199, 200 and 201 against the
 * controller in ControllerRule. Setup stores the installation, copies the controller's sync id
 * into General with programsClimaSyncId 5 and clears the received list. The helpers either click a
 * view or dialog button and settle, or type a name and press Done. The tests check the commands
 * the controller received in order, its zones, modules and associations, the matching database
 * rows, and that General's sync id still equals the controller's.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** ConfigZone as Configuration (new zone) and ConfigEditZone (existing zone) start it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigZoneTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
		ContentValues cv = new ContentValues();
		cv.put("synchronizationId", rule.controller.getSyncId());
		// 5 is a known non-zero value, so its reset to 0 after a heater is added can be seen.
		cv.put("programsClimaSyncId", 5);
		rule.app.getDatabase().insertOrThrow("General", null, cv);
		rule.controller.clearReceived();
	}

	private ConfigZone start(int type, Zone zone) {
		Intent i = new Intent(rule.app, ConfigZone.class).putExtra("ModuleType", type);
		if (zone != null) {
			i.putExtra("Zone", zone);
		}
		return Robolectric.buildActivity(ConfigZone.class, i).setup().get();
	}

	private long count(String sql) {
		return DatabaseUtils.longForQuery(rule.app.getDatabase(), sql, null);
	}

	/**
	 * Fails unless General's sync id equals the controller's current one.
	 */
	private void assertInSync() {
		assertEquals(rule.controller.getSyncId(), count("SELECT synchronizationId FROM General"));
	}

	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		rule.settle();
	}

	private void confirm(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		rule.settle();
	}

	private String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/**
	 * The name is submitted through the IME Done action, and the commands it causes are then
	 * settled.
	 */
	private void name(ConfigZone a, String name) {
		EditText input = a.findViewById(R.id.et_zone_name);
		input.setText(name);
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		rule.settle();
	}

	@Test
	public void aNewZoneIsWrittenAtTheNextAddressAndAutoconfigured() {
		ConfigZone a = start(199, null);
		// For a new zone the association button starts disabled.
		assertTrue(!a.findViewById(R.id.b_assoc_act).isEnabled());
		// The comma and both angle brackets become spaces, so Kitchen, <1> is stored as Kitchen
		// 1 with a trailing space.
		name(a, "Kitchen, <1>");
		// Only the first six of the 15 commands are fixed here. The controller then lists heating
		// zones 1 to 3, so the new zone takes identifier 3, the next free one.
		assertEquals(Arrays.asList("OPS1/", "OPMW11,3", "OPMW131,0", "OPMW251,0", "OPMW371,0", "OPMW731,0"),
				rule.controller.received().subList(0, 6));
		assertEquals(15, rule.controller.received().size());
		assertEquals(Arrays.asList(1, 2, 3), rule.controller.heatingZones());
		assertEquals("Kitchen   1 ", DatabaseUtils.stringForQuery(rule.app.getDatabase(),
				"SELECT name FROM Zone WHERE identifier = 3", null));
		assertInSync();
		// A new zone shows no installed modules.
		assertEquals("0", ((TextView) a.findViewById(R.id.tv_n_inst_mod)).getText().toString());
		rule.controller.clearReceived();
		// Type 200 takes the next load zone, 2, with a shorter sequence of commands.
		name(start(200, null), "Pump");
		assertEquals(Arrays.asList("OPS1/", "OPMW490,2", "OPMW610,0"), rule.controller.received());
		assertEquals(Arrays.asList(1, 2), rule.controller.loadZones());
		assertEquals(1, count("SELECT count(*) FROM ZoneLoad WHERE identifier = 2 AND name = 'Pump'"));
		assertInSync();
	}

	@Test
	public void aHeaterIsAddedWithItsPowerAndTheUnitsAreRead() {
		ConfigZone a = start(199, new Zone(2, "Z2"));
		// Adding a heater asks for its power in a dialog whose view is an EditText.
		click(a, R.id.b_add_mod);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("1500");
		confirm(DialogInterface.BUTTON_POSITIVE);
		// The typed power goes into the add command and into a command to the new module 2 of zone
		// 2, which is followed by one more command to that module.
		assertEquals(Arrays.asList("OPZI199,2,2,1500/", "R#2#2#0#0*UG1500/", "R#2#2#0#0*?E#1#224/"),
				rule.controller.received());
		assertEquals(1500, rule.controller.getModule(199, 2, 2).powerW);
		assertEquals(2, count("SELECT count(*) FROM Module WHERE moduleType = 199 AND associatedZone = 2"));
		// After the add, heating_units holds 39 and programsClimaSyncId drops from 5 to 0.
		assertEquals(39, IdPreferences.getPrefs(a).getInt("heating_units", -1));
		assertEquals(0, count("SELECT programsClimaSyncId FROM General"));
		assertInSync();
		assertEquals("2", ((TextView) a.findViewById(R.id.tv_n_inst_mod)).getText().toString());
	}

	@Test
	public void anAssociationRunsThroughTheSlotEditorAndEndsOnTheController() {
		ConfigZone a = start(199, new Zone(1, "Z1"));
		// The first command is the OPZA request; the list is then built from the intent ConfigZone
		// started.
		click(a, R.id.b_assoc_act);
		assertEquals("OPZA199,1,2,1/", rule.controller.received().get(0));
		Intent list = shadowOf(a).getNextStartedActivity();
		ConfigAssocActList l = Robolectric.buildActivity(ConfigAssocActList.class, list).setup().get();
		// Row 1 opens the temperature editor; one step up is confirmed and passed back to the
		// list.
		l.getListView().performItemClick(null, 1, 1);
		Intent edit = shadowOf(l).getNextStartedActivity();
		ConfigTemperatureAlert t = Robolectric.buildActivity(ConfigTemperatureAlert.class, edit).setup().get();
		click(t, R.id.ib_alert_plus_temp);
		click(t, R.id.b_alert_temp_made);
		shadowOf(l).receiveResult(edit, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		click(l, R.id.b_associate_made);
		// The list's result reaches ConfigZone, which sends the full OPZA command; the controller
		// records it without the prefix and slash.
		shadowOf(a).receiveResult(list, Activity.RESULT_OK, shadowOf(l).getResultIntent());
		rule.settle();
		assertEquals("OPZA199,1,2,2,216,1,4,253,253,6,253,253,253,253,253/", rule.controller.received().get(1));
		assertEquals(Arrays.asList("199,1,2,216,1,4,253,253,6,253,253,253,253,253"), rule.controller.associations());
	}

	@Test
	public void deleteAllClearsOnlyThisTypeOnTheControllerAndInTheDatabase() {
		// After confirming, only type 201 is cleared in zone 1, on the controller and in the
		// database, and the association button is disabled again.
		ConfigZone a = start(201, new Zone(1, "Z1"));
		click(a, R.id.b_del_all_mod);
		confirm(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("OPS2/", "OPMW249,0"), rule.controller.received());
		assertEquals(0, rule.controller.moduleCount(201, 1));
		assertEquals(2, rule.controller.moduleCount(199, 1));
		assertEquals(0, count("SELECT count(*) FROM Module WHERE moduleType = 201"));
		assertEquals(3, count("SELECT count(*) FROM Module WHERE moduleType = 199"));
		assertInSync();
		assertTrue(!a.findViewById(R.id.b_assoc_act).isEnabled());
	}

	@Test
	public void advancedOpensOnlyOnAeroflowFirmware() {
		// The advanced button is GONE until this firmware string is stored; after that it starts
		// AdvancedConfiguration with the zone and type.
		assertEquals(View.GONE, start(199, new Zone(1, "Z1")).findViewById(R.id.b_advanced_settings).getVisibility());
		rule.app.settings.storeFirmware("VFS20.03.02");
		ConfigZone a = start(199, new Zone(1, "Z1"));
		click(a, R.id.b_advanced_settings);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(AdvancedConfiguration.class.getName(), next.getComponent().getClassName());
		assertEquals(1, ((Zone) next.getSerializableExtra("Zone")).getIdentifier());
		assertEquals(199, next.getIntExtra("ModuleType", -1));
	}

	@Test
	public void aZoneIsNotCreatedOutOfSyncOrWithoutReply() {
		// With the controller one sync id ahead, naming a new zone and adding a module both show
		// the resynchronization dialog.
		rule.controller.setSyncId(rule.controller.getSyncId() + 1);
		ConfigZone a = start(199, null);
		name(a, "Hall");
		assertEquals(a.getString(R.string.resynchronization_title), title());
		click(a, R.id.b_add_mod);
		assertEquals(a.getString(R.string.resynchronization_title), title());
		// With the controller silent, naming ends in impossible_conn, every command sent is OPS1/,
		// and no Hall zone is stored.
		rule.controller.setSilent(true);
		name(start(199, null), "Hall");
		assertEquals(a.getString(R.string.impossible_conn), title());
		assertEquals(Arrays.asList("OPS1/"), rule.controller.received().subList(0, 1));
		assertTrue(rule.controller.received().stream().allMatch("OPS1/"::equals));
		assertEquals(0, count("SELECT count(*) FROM Zone WHERE name = 'Hall'"));
	}

	@Test
	public void aLostAddReplyIsRecoveredAndARefusedAddChangesNothing() {
		// With replies to OPZI dropped, the add is followed by OPRR/ and OPRS/, and the module is
		// still counted once on each side.
		rule.controller.dropRepliesTo("OPZI");
		ConfigZone a = start(201, new Zone(2, "Z2"));
		click(a, R.id.b_add_mod);
		assertEquals(Arrays.asList("OPZI201,2,1/", "OPRR/", "OPRS/"), rule.controller.received());
		assertEquals(1, rule.controller.moduleCount(201, 2));
		assertEquals(1, count("SELECT count(*) FROM Module WHERE moduleType = 201 AND associatedZone = 2"));
		assertInSync();
		// The controller does not have zone 9, so the add is refused with impossible_add_mod and
		// nothing is stored.
		a = start(201, new Zone(9, "Z9"));
		click(a, R.id.b_add_mod);
		assertEquals(a.getString(R.string.impossible_add_mod),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(0, count("SELECT count(*) FROM Module WHERE associatedZone = 9"));
		assertInSync();
	}

	@Test
	public void discardingThePowerSendsNothingAndARefusedAssociationEndIsReported() {
		ConfigZone a = start(199, new Zone(1, "Z1"));
		click(a, R.id.b_add_mod);
		// Cancelling the power dialog sends nothing.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList(), rule.controller.received());
		// Request code 1 and this Msg go straight to onActivityResult; the association end is
		// refused, so assoc_err shows and no association is recorded.
		Intent end = new Intent().putExtra("Msg", "OPZA199,1,2,2,216,1,1,21,253/");
		shadowOf(a).callOnActivityResult(1, Activity.RESULT_OK, end);
		rule.settle();
		assertEquals(a.getString(R.string.assoc_err),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(Arrays.asList(), rule.controller.associations());
	}
}
