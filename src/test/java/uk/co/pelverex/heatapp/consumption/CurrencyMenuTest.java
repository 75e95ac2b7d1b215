/*
 * Drives the currency screen through Robolectric, reaching it the same way the consumption screen
 * launches it. It checks what the Accept and Cancel buttons leave in the preferences returned by
 * IdPreferences.getPrefs. After saving, each test reopens the screen so the stored currency and
 * price are read back into its views. One test checks the price field's input limit on its own.
 */
package uk.co.pelverex.heatapp.consumption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

@RunWith(RobolectricTestRunner.class)
public class CurrencyMenuTest {

	/** CurrencyMenu as ConsumptionMenu's currency button starts it. */
	private static CurrencyMenu openCurrency() {
		ArrayList<Zone> zones = new ArrayList<Zone>();
		zones.add(new Zone(1, "Z1"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsumptionMenu.class)
				.putExtra("zones", zones).putExtra("ModuleType", 199);
		ConsumptionMenu menu = Robolectric.buildActivity(ConsumptionMenu.class, intent).setup().get();
		menu.findViewById(R.id.b_currency).performClick();
		// The intent the consumption menu started on the click is replayed into a real
		// CurrencyMenu, so the screen gets exactly the extras that menu sends.
		return Robolectric.buildActivity(CurrencyMenu.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/**
	 * Searches the view tree depth first, in child order, for the first Button whose label equals
	 * text, and returns null when none matches; the tests use it to find Accept and Cancel by
	 * their labels.
	 */
	private static Button button(View root, String text) {
		if (root instanceof Button && ((Button) root).getText().toString().equals(text)) return (Button) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				Button b = button(((ViewGroup) root).getChildAt(i), text);
				if (b != null) return b;
			}
		}
		return null;
	}

	private static SharedPreferences prefs() {
		return IdPreferences.getPrefs(RuntimeEnvironment.getApplication());
	}

	@Test
	public void acceptStoresThePoundAndThePricePerKwh() {
		CurrencyMenu currency = openCurrency();
		assertEquals("1.0", ((EditText) currency.findViewById(R.id.et_kw_price)).getText().toString());
		// Choosing the right-hand option is what makes Accept store currency 1, which is later
		// shown as £.
		currency.findViewById(R.id.ctvbar_right).performClick();
		((EditText) currency.findViewById(R.id.et_kw_price)).setText("0.15");
		button(currency.getWindow().getDecorView(), "Accept").performClick();

		// Accept writes both preferences and then closes the screen.
		assertEquals(1, prefs().getInt("PREF_CURRENCY", 0));
		assertEquals(0.15f, prefs().getFloat("PREF_KW_PRICE", 0), 0);
		assertTrue(currency.isFinishing());

		// A fresh screen reads the stored values back: the right option checked, the left one
		// unchecked and the field holding 0.15.
		CurrencyMenu again = openCurrency();
		assertTrue(((CheckedTextView) again.findViewById(R.id.ctvbar_right)).isChecked());
		assertFalse(((CheckedTextView) again.findViewById(R.id.ctvbar_left)).isChecked());
		assertEquals("0.15", ((EditText) again.findViewById(R.id.et_kw_price)).getText().toString());
		assertEquals("£", ChartUtils.getCurrencySymbol(again));
	}

	@Test
	public void thePriceFieldRefusesAFifthWholeDigitAndStaysEditable() {
		EditText price = (EditText) openCurrency().findViewById(R.id.et_kw_price);
		// Appending "45" would give 12345, five whole digits, so the whole append is refused and
		// "123" stays.
		price.setText("123");
		price.append("45");
		assertEquals("123", price.getText().toString());
		// The field still takes input after the refusal: "4.5" makes 1234.5, and deleting index 5
		// removes the trailing 5 to leave "1234.".
		price.append("4.5");
		price.getText().delete(5, 6);
		assertEquals("1234.", price.getText().toString());
	}

	@Test
	public void anEmptyPriceSavesOneAndCancelSavesNothing() {
		// A price stored beforehand lets the Cancel step show that nothing was overwritten.
		prefs().edit().putFloat("PREF_KW_PRICE", 0.3f).commit();
		CurrencyMenu currency = openCurrency();
		currency.findViewById(R.id.ctvbar_right).performClick();
		// Cancel closes the screen without writing either key, even though the right option was
		// chosen.
		button(currency.getWindow().getDecorView(), "Cancel").performClick();
		assertTrue(currency.isFinishing());
		assertEquals(0.3f, prefs().getFloat("PREF_KW_PRICE", 0), 0);
		assertFalse(prefs().contains("PREF_CURRENCY"));

		currency = openCurrency();
		((EditText) currency.findViewById(R.id.et_kw_price)).setText("");
		// With the field empty and no option clicked, Accept stores a price of 1.0 and currency 0.
		button(currency.getWindow().getDecorView(), "Accept").performClick();
		assertEquals(1.0f, prefs().getFloat("PREF_KW_PRICE", 0), 0);
		// The default of -1 tells an explicitly stored 0 apart from a missing key.
		assertEquals(0, prefs().getInt("PREF_CURRENCY", -1));
	}
}
