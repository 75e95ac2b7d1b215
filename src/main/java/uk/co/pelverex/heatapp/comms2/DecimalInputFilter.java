/*
 * Input filter that refuses any edit whose resulting text would not match a decimal pattern built
 * from two digit limits.
 */
package uk.co.pelverex.heatapp.comms2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
	Pattern pattern;
	
	/**
	 * The first limit caps digits before the point and the second caps digits after it: with 5 and
	 * 3, "12.345" passes and "12.3456" does not.
	 */
	public DecimalInputFilter(int total_digits, int decimal_digits) {
		// Example: 5 and 3 give "[0-9]{0,5}+((\.[0-9]{0,3})?)||(\.)?".
		pattern = Pattern.compile("[0-9]{0," + total_digits + "}+((\\.[0-9]{0," + decimal_digits + "})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// Rebuilds the text as it would be after the edit: dest before dstart, the new source
		// span, then dest from dend; returning an empty string drops the inserted text, and null
		// keeps it.
		Matcher matcher = pattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
				+ dest.subSequence(dend, dest.length()));
		if(!matcher.matches())
			return "";

		return null;
	}
}
