/*
 * Drives AdvConfigGetTemp under Robolectric with the extras its callers put, tapping the repeat
 * buttons and reading the result that accept sets. picker builds the starting intent, and accept
 * checks RESULT_OK and finishing before it reads the returned double. The tests cover clamping,
 * exact decimal stepping, the OFF display and both ways of returning nothing.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.AdvScreens.tap;
import static uk.co.pelverex.heatapp.AdvScreens.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The value picker with the extras its callers give. */
@RunWith(RobolectricTestRunner.class)
public class AdvConfigGetTempTest {

	/**
	 * No "threshold" extra is put, so the picker's default of 0.05 around the off value 0.0
	 * applies; no "description" is put either, which hides that view.
	 */
	private static AdvConfigGetTemp picker(double value, int decimals, double step, double min, double max) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AdvConfigGetTemp.class);
		i.putExtra("temperature", value);
		i.putExtra("decimals", decimals);
		i.putExtra("increments", step);
		i.putExtra("max", max);
		i.putExtra("min", min);
		i.putExtra("off", 0.0);
		i.putExtra("subtitle", "Sensor");
		return Robolectric.buildActivity(AdvConfigGetTemp.class, i).setup().get();
	}

	/**
	 * The default of -100 lies outside every range these tests use, so a missing extra cannot pass
	 * as a picked value.
	 */
	private static double accept(AdvConfigGetTemp p) {
		p.findViewById(R.id.b_accept).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
		return shadowOf(p).getResultIntent().getDoubleExtra("temperature", -100);
	}

	@Test
	public void stepsStayWithinTheLimitsAndReturnExactValues() {
		// The offset picker: a failed read (-100) starts at the minimum, and tenths add up exactly.
		AdvConfigGetTemp p = picker(-100, 1, 0.1, -9.9, 9.9);
		// setValue clamps the -100 start to the minimum of -9.9 before anything is shown.
		assertEquals("-9.9 \u00baC", text(p, R.id.tv_get_temp_value));
		tap(p.findViewById(R.id.b_get_temp_less), 1);
		// One step below the minimum gives -10.0, which the clamp pulls back to -9.9.
		assertEquals("-9.9 \u00baC", text(p, R.id.tv_get_temp_value));
		assertEquals(View.GONE, p.findViewById(R.id.tv_get_temp_description).getVisibility());
		assertEquals("Sensor", text(p, R.id.tv_get_temp_subtitle));
		// From -9.9, 102 steps of 0.1 reach 0.3; each step is snapped and rounded to one decimal,
		// so no floating drift builds up and the delta of 0 can hold.
		tap(p.findViewById(R.id.b_get_temp_plus), 102);
		assertEquals("0.3 \u00baC", text(p, R.id.tv_get_temp_value));
		assertEquals(0.3, accept(p), 0);

		// The holiday picker: half degrees, clamped at 35.
		p = picker(34.0, 1, 0.5, 0, 35);
		tap(p.findViewById(R.id.b_get_temp_plus), 1);
		assertEquals(34.5, accept(p), 0);
		p = picker(34.0, 1, 0.5, 0, 35);
		// The three taps give 34.5, 35.0 and 35.5, and the last is clamped back to the maximum of
		// 35.
		tap(p.findViewById(R.id.b_get_temp_plus), 3);
		assertEquals("35.0 \u00baC", text(p, R.id.tv_get_temp_value));
		assertEquals(35.0, accept(p), 0);
	}

	@Test
	public void theOffValueShowsOffAndIsReturned() {
		AdvConfigGetTemp p = picker(1, 0, 1.0, 0, 17);
		assertEquals("1 \u00baC", text(p, R.id.tv_get_temp_value));
		// 1 minus 1 is 0.0, which is within the threshold of the off value, so OFF shows while 0.0
		// is what returns.
		tap(p.findViewById(R.id.b_get_temp_less), 1);
		assertEquals("OFF", text(p, R.id.tv_get_temp_value));
		assertEquals(0.0, accept(p), 0);
	}

	@Test
	public void cancelOrNoStartValueReturnsNothing() {
		AdvConfigGetTemp p = picker(5, 0, 1.0, 0, 17);
		p.findViewById(R.id.b_cancel).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		assertNull(shadowOf(p).getResultIntent());

		// An intent without a "temperature" extra makes onCreate finish before any view is bound.
		Intent empty = new Intent(RuntimeEnvironment.getApplication(), AdvConfigGetTemp.class);
		assertTrue(Robolectric.buildActivity(AdvConfigGetTemp.class, empty).setup().get().isFinishing());
		assertFalse(picker(5, 0, 1.0, 0, 17).isFinishing());
	}
}
