/*
 * Follows an edit from the ConfigEditZone list through ConfigZone and back, driving both
 * activities' lifecycles by hand with ActivityController. The list shows section headers as
 * ValueItem rows and zones as ZoneItem rows. Clicking a zone row starts ConfigZone with its type
 * and zone. A rename there must change only the database, send nothing to the controller and show
 * the new name once the list resumes.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.ValueItem;
import uk.co.pelverex.heatapp.comms2.ZoneItem;

/** ConfigEditZone as Configuration's Edit button starts it, and the rename in ConfigZone. */
@RunWith(RobolectricTestRunner.class)
public class ConfigEditZoneTest {
	@Rule public ControllerRule rule = new ControllerRule();

	/**
	 * Header rows give their value and zone rows their name, so the checks see the list as
	 * displayed.
	 */
	private static List<String> rows(ConfigEditZone a) {
		ListAdapter adapter = a.getListAdapter();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			texts.add(row instanceof ValueItem ? ((ValueItem) row).getValue() : ((ZoneItem) row).name);
		}
		return texts;
	}

	@Test
	public void zonesAreListedBySectionAndOneIsRenamedInTheDatabaseOnly() {
		rule.storeInstallation();
		rule.controller.clearReceived();
		Intent i = new Intent(rule.app, ConfigEditZone.class).putExtra("ModuleType", 201);
		ActivityController<ConfigEditZone> c = Robolectric.buildActivity(ConfigEditZone.class, i).setup();
		ConfigEditZone a = c.get();
		assertEquals(Arrays.asList("Zones with Lights", "Z1", "Zones without Lights", "Z2"), rows(a));
		// Clicking a header row starts nothing.
		a.getListView().performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		a.getListView().performItemClick(null, 3, 3);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(201, edit.getIntExtra("ModuleType", -1));
		assertEquals(2, ((Zone) edit.getSerializableExtra("Zone")).getIdentifier());

		// The list is stopped while ConfigZone runs and restarted only after that activity is
		// destroyed.
		c.pause().stop();
		ActivityController<ConfigZone> z = Robolectric.buildActivity(ConfigZone.class, edit).setup();
		EditText name = z.get().findViewById(R.id.et_zone_name);
		name.setText("Hall");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		rule.settle();
		z.pause().resume(); // e.g. the association screen was opened once
		// finish() comes before the result code is read, and the code is kept because the activity
		// is destroyed next.
		z.get().finish();
		int code = shadowOf(z.get()).getResultCode();
		z.pause().stop().destroy();
		c.restart();
		// The result arrives between restart and resume; after resume the row reads Hall.
		shadowOf(a).receiveResult(edit, code, shadowOf(z.get()).getResultIntent());
		c.resume();
		assertEquals(Arrays.asList("Zones with Lights", "Z1", "Zones without Lights", "Hall"), rows(a));
		assertEquals("Hall", DatabaseUtils.stringForQuery(rule.app.getDatabase(),
				"SELECT name FROM Zone WHERE identifier = 2", null));
		assertEquals(Arrays.asList(), rule.controller.received());
		assertEquals(Activity.RESULT_OK, code);
	}
}
