/*
 * Opens ChartView the way the app does, through ConsumptionMenu, and checks what it asks each
 * heater, what it draws and how it handles heaters that do not answer. expected recomputes each
 * series from the module data held by the rule's controller, and shown reads the first series of
 * the chart placed in R.id.chart, so the two can be compared slot by slot. b1 leads to the
 * eight-slot week chart and b2 to the seven-slot six-month chart. When heaters fail, a retry
 * dialog appears: its negative button asks only the failed heaters again, and its positive button
 * draws what has arrived.
 */
package uk.co.pelverex.heatapp.consumption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ControllerStandIn;
import uk.co.pelverex.heatapp.ControllerRule;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** The consumption chart against the controller stand-in (zone 1: 2 heaters, zone 2: 1 heater). */
@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
	@Rule public ControllerRule rule = new ControllerRule();

	@Before
	public void installation() {
		rule.storeInstallation();
	}

	/** ChartView as ConsumptionMenu starts it, itself started as MenuSelectZone does. */
	private ChartView openChart(int button) {
		// One Zone for each heating zone the controller has, named Z plus its id.
		ArrayList<Zone> zones = new ArrayList<Zone>();
		for (int id : rule.controller.heatingZones()) zones.add(new Zone(id, "Z" + id));
		Intent menuIntent = new Intent(rule.app, ConsumptionMenu.class).putExtra("zones", zones).putExtra("ModuleType", 199);
		ConsumptionMenu menu = Robolectric.buildActivity(ConsumptionMenu.class, menuIntent).setup().get();
		menu.findViewById(button).performClick();
		// The chart is built from the intent that ConsumptionMenu started, so it receives the
		// extras the menu put there.
		ChartView chart = Robolectric.buildActivity(ChartView.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		rule.settle();
		return chart;
	}

	/** Sum over the heaters of the given zones of count * 6 / 60 * coefficient / 1000, slot by slot. */
	private double[] expected(boolean week, Integer... zones) {
		// Eight slots for the week and seven for six months, matching the counts arrays read
		// below.
		double[] sum = new double[week ? 8 : 7];
		for (int zone : zones) {
			for (int n = 1; n <= rule.controller.moduleCount(199, zone); n++) {
				ControllerStandIn.Module m = rule.controller.getModule(199, zone, n);
				int[] counts = week ? m.week : m.sixMonths;
				// For example, a count of 10 with coefficient 1000 adds 10 * 6 / 60 * 1000 / 1000
				// = 1.0.
				for (int i = 0; i < sum.length; i++) sum[i] += counts[i] * 6.0 / 60.0 * m.coefficient / 1000.0;
			}
		}
		return sum;
	}

	private static c.a.b_2 chartOf(ChartView chart) {
		// Null until a chart has been added, which the retry test checks.
		return (c.a.b_2) ((LinearLayout) chart.findViewById(R.id.chart)).getChildAt(0);
	}

	private static double[] shown(ChartView chart) {
		return chartOf(chart).getDataset().getSeries().get(0).getValues();
	}

	private static String yTitle(ChartView chart) {
		return ((TextView) chart.findViewById(R.id.tv_y_title)).getText().toString();
	}

	private void click(int button) {
		// Presses a button on the latest dialog, then settles so that any commands it started are
		// answered before the caller checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		rule.settle();
	}

	@Test
	public void theWeekChartShowsTheConsumptionOfEveryHeater() {
		ChartView chart = openChart(R.id.b1);

		// One UD read for each of the three heaters.
		assertEquals(Arrays.asList("R#1#1#0#0*?UD/", "R#1#2#0#0*?UD/", "R#2#1#0#0*?UD/"), rule.controller.received());
		assertArrayEquals(expected(true, 1, 2), shown(chart), 1e-9);
		assertEquals("Today", chartOf(chart).getRenderer().getXTextLabels().get(1.0));
		assertEquals(8, chartOf(chart).getRenderer().getXTextLabels().size());
		assertEquals("Consumption (kWh)", yTitle(chart));
		// No retries fragment exists when every heater answered.
		assertNull(chart.getSupportFragmentManager().findFragmentByTag("retries"));
	}

	@Test
	public void theSixMonthChartShowsMoneyAtTheStoredPriceAndBack() {
		// Currency 1 and a price of 0.5 are stored before opening, so the cost view shows £ and
		// halves each kWh value.
		IdPreferences.getPrefs(rule.app).edit().putInt("PREF_CURRENCY", 1).putFloat("PREF_KW_PRICE", 0.5f).commit();
		ChartView chart = openChart(R.id.b2);
		assertTrue(rule.controller.received().get(0).endsWith("*?UM/"));
		double[] kwh = expected(false, 1, 2);

		// The right bar switches to cost and becomes checked; the left bar below restores the kWh
		// series and its title.
		chart.findViewById(R.id.ctvbar_right).performClick();
		double[] money = new double[kwh.length];
		for (int i = 0; i < kwh.length; i++) money[i] = kwh[i] * 0.5;
		assertArrayEquals(money, shown(chart), 1e-9);
		assertEquals("  Cost (£)  ", yTitle(chart));
		assertTrue(((CheckedTextView) chart.findViewById(R.id.ctvbar_right)).isChecked());

		chart.findViewById(R.id.ctvbar_left).performClick();
		assertArrayEquals(kwh, shown(chart), 1e-9);
		assertEquals("Consumption (kWh)", yTitle(chart));
	}

	@Test
	public void noRetriesOnlyTheHeatersThatFailedUntilAllAnswer() {
		// With zone 2's single heater failing, 1 of 3 heaters is reported.
		rule.controller.failModule(199, 2, 1);
		ChartView chart = openChart(R.id.b1);
		assertEquals("1 of 3 heaters did not respond. Do you want to try again?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		rule.controller.clearReceived();
		// The negative button asks only the failed heater again, and while it still fails no chart
		// exists.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("R#2#1#0#0*?UD/"), rule.controller.received());
		assertNull(chartOf(chart));

		rule.controller.clearFaults();
		// Once that heater answers, the next retry completes the data, and the chart includes all
		// three heaters.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertArrayEquals(expected(true, 1, 2), shown(chart), 1e-9);
	}

	@Test
	public void yesDrawsWhatAnsweredWhenAZoneGivesNoReply() {
		// A silent zone counts the same as a failure, and the positive button draws zone 1's
		// heaters alone.
		rule.controller.silenceZone(199, 2);
		ChartView chart = openChart(R.id.b1);
		assertEquals("1 of 3 heaters did not respond. Do you want to try again?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(expected(true, 1), shown(chart), 1e-9);
	}

	@Test
	public void aeroflowFirmwareReadsTheLegacyBlockForSevenMonths() {
		// Aeroflow firmware switches the six-month read to UI, and the values still match the
		// sixMonths data.
		rule.app.settings.storeFirmware("VFS20.03.02");
		ChartView chart = openChart(R.id.b2);

		assertEquals(Arrays.asList("R#1#1#0#0*?UI/", "R#1#2#0#0*?UI/", "R#2#1#0#0*?UI/"), rule.controller.received());
		assertArrayEquals(expected(false, 1, 2), shown(chart), 1e-9);
	}

	@Test
	public void legacyModulesWithABlankCoefficientAreOfferedForRetry() {
		rule.app.settings.storeFirmware("VFS20.03.02");
		// Every module answers its 36 fields with field 9 left blank.
		String reply = "OK" + ",0".repeat(8) + "," + ",0".repeat(26);
		for (String module : new String[] {"1#1", "1#2", "2#1"}) rule.controller.answer("R#" + module + "#0#0*?UI/", reply);
		openChart(R.id.b2);
		assertEquals("3 of 3 heaters did not respond. Do you want to try again?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
