/*
 * Opens the offset list for zone 1, polling each heater's temperature and offset setting into
 * rows, and sends an offset picked for a tapped row to that heater alone. row renders the adapter
 * view for a position and returns its name, temperature and offset texts. clickRow fires the
 * list's item click, so the screen starts the picker that pick then answers.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.pelverex.heatapp.AdvScreens.alert;
import static uk.co.pelverex.heatapp.AdvScreens.open;
import static uk.co.pelverex.heatapp.AdvScreens.pick;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sensor offsets of a zone's heaters: polled into the list, one set through the picker. */
@RunWith(RobolectricTestRunner.class)
public class AdvConfigOffsetTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	@Before
	public void install() {
		rule.storeInstallation();
		rule.controller.setFirmware("VFS20.03.02"); // the advanced button shows on these controllers
	}

	private static String[] row(AdvConfigOffset screen, int position) {
		ListView list = screen.getListView();
		// Passing a null convertView builds a fresh row from the adapter's current data.
		View v = list.getAdapter().getView(position, null, list);
		return new String[] { ((TextView) v.findViewById(R.id.tv_heatername)).getText().toString(),
				((TextView) v.findViewById(R.id.tv_tempValue)).getText().toString(),
				((TextView) v.findViewById(R.id.tv_tempOffset)).getText().toString() };
	}

	private static void clickRow(AdvConfigOffset screen, int position) {
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void rowsShowEachHeaterAndAnOffsetIsSentToTheTappedOne() {
		rule.controller.getModule(199, 1, 2).adv.put("0#9", 251); // -0.5
		AdvConfigOffset screen = open(AdvConfigOffset.class, 1, R.id.b_config_offset);
		rule.settle();
		assertTrue(rule.controller.received().contains("R#1#2#0#0*?T/"));
		assertTrue(rule.controller.received().contains("R#1#2#0#0*?E#0#9/"));
		String[] first = row(screen, 0), second = row(screen, 1);
		// Heater 1 has no offset stored and shows OFF, while heater 2 shows the -0.5 of its code
		// 251.
		assertEquals("Heater 1 | 20.3\u00baC | OFF", String.join(" | ", first));
		assertEquals("Heater 2 | 20.1\u00baC | -0.5 \u00baC", String.join(" | ", second));

		clickRow(screen, 0);
		// From 0.0, three steps of 0.1 give 0.3, which is written as 3 to module 1 alone.
		assertEquals(9.9, pick(screen, 3).getDoubleExtra("max", 0), 0);
		rule.settle();
		assertTrue(rule.controller.received().contains("R#1#1#0#0*SEP#0#9#3/"));
		assertEquals(3, (int) rule.controller.getModule(199, 1, 1).adv.get("0#9"));
		// After the write the row's temperature shows in brackets and its offset shows 0.3.
		assertEquals("( 20.3\u00baC ) | 0.3 \u00baC", row(screen, 0)[1] + " | " + row(screen, 0)[2]);

		clickRow(screen, 1);
		// The picker starts from heater 2's -0.5; five steps down give -1.0, which goes out as
		// 246.
		assertEquals(-0.5, pick(screen, -5).getDoubleExtra("temperature", 0), 0);
		rule.settle();
		assertTrue(rule.controller.received().contains("R#1#2#0#0*SEP#0#9#246/"));
		assertEquals("-1.0 \u00baC", row(screen, 1)[2]);
		assertEquals(null, alert());
	}

	@Test
	public void aSilentHeaterIsReportedAndAnUnsentOffsetIsNotShown() {
		rule.controller.failModule(199, 1, 2);
		AdvConfigOffset screen = open(AdvConfigOffset.class, 1, R.id.b_config_offset);
		rule.settle();
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
		// The failed heater shows "--", and its offset is never asked for.
		assertEquals("--", row(screen, 1)[1]);
		assertTrue(!rule.controller.received().contains("R#1#2#0#0*?E#0#9/"));
		AdvScreens.clickOk();

		rule.controller.setSilent(true);
		// With the controller silent, the write of 0.3 gets the connection alert, and row 0 keeps
		// OFF and its unbracketed temperature.
		clickRow(screen, 0);
		pick(screen, 3);
		rule.settle();
		assertEquals(screen.getString(R.string.check_conn), alert());
		assertEquals("OFF", row(screen, 0)[2]);
		assertEquals("20.3\u00baC", row(screen, 0)[1]);
	}
}
