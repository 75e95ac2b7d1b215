/*
 * Checks three chart helpers: the price factor read from PREF_KW_PRICE, the headroom that calcYMax
 * adds, and the month and day labels that populateLabels puts on a renderer, counted back from the
 * current date.
 */
package uk.co.pelverex.heatapp.consumption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.pelverex.heatapp.comms2.IdPreferences;

@RunWith(RobolectricTestRunner.class)
public class ChartUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void thePriceFactorDefaultsToOneAndRoundsToCents() {
		// With no price stored the factor is 1, so only the rounding to cents applies: 10.333
		// becomes 10.33.
		assertArrayEquals(new double[] { 10.33, 2.0 }, ChartUtils.applyPriceFactor(new double[] { 10.333, 2 }, context), 0);
		IdPreferences.getPrefs(context).edit().putFloat("PREF_KW_PRICE", 0.25f).commit();
		// At 0.25, 10.333 gives 2.58325, which rounds to 2.58; a null array gives null.
		assertArrayEquals(new double[] { 2.58, 0.0 }, ChartUtils.applyPriceFactor(new double[] { 10.333, 0 }, context), 0);
		assertNull(ChartUtils.applyPriceFactor(null, context));
	}

	@Test
	public void theYMaximumLeavesHeadroomByTheDigitsOfTheLargestValue() {
		// The headroom grows with the digits of the largest value: 7.4 gains 1, 45 gains 10 and
		// 1234 gains 250, while null or all zeros give 1.
		assertEquals(8.4, ChartUtils.calcYMax(new double[] { 7.4, 3 }), 1e-9);
		assertEquals(55, ChartUtils.calcYMax(new double[] { 45, 12 }), 1e-9);
		assertEquals(1484, ChartUtils.calcYMax(new double[] { 1234 }), 1e-9);
		assertEquals(1, ChartUtils.calcYMax(null), 1e-9);
		assertEquals(1, ChartUtils.calcYMax(new double[] { 0, 0 }), 1e-9);
	}

	@Test
	public void monthLabelsStepBackFromThisMonthAndDayLabelsFromToday() {
		Calendar now = Calendar.getInstance();
		// Six months get seven labels, keyed 1.0 to 7.0 from this month backwards. Adding 12 keeps
		// the index in range across the year, so in January (0) i = 1 gives 11, December.
		Map<Double, String> months = ChartUtils.populateLabels(context, new c.a.h.d(), TimeLapse.SIX_MONTHS).getXTextLabels();
		assertEquals(7, months.size());
		for (int i = 0; i < 7; i++) {
			assertEquals(ChartUtils.getMonthAbbrev(context, (now.get(Calendar.MONTH) - i + 12) % 12), months.get(i + 1.0));
		}
		c.a.h.d renderer = new c.a.h.d();
		renderer.e1(8);
		// The week gets eight labels: Today at 1.0, then one day back per key, with DAY_OF_WEEK
		// running 1 to 7. On a Monday (2), i = 1 gives (2 - 1 - 1 + 7) % 7 + 1 = 1, Sunday, and
		// key 8.0 falls on today's weekday one week back.
		Map<Double, String> days = ChartUtils.populateLabels(context, renderer, TimeLapse.WEEK).getXTextLabels();
		assertEquals(8, days.size());
		assertEquals("Today", days.get(1.0));
		for (int i = 1; i < 8; i++) {
			assertEquals(ChartUtils.getDayAbbrev(context, (now.get(Calendar.DAY_OF_WEEK) - 1 - i + 7) % 7 + 1), days.get(i + 1.0));
		}
		assertEquals(ChartUtils.getDayAbbrev(context, now.get(Calendar.DAY_OF_WEEK)), days.get(8.0));
		// getXLabels reads 0 afterwards, although e1(8) was called before populateLabels.
		assertEquals(0, renderer.getXLabels());
	}
}
