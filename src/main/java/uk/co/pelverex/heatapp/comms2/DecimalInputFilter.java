package uk.co.pelverex.heatapp.comms2;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
	Pattern pattern;
	
	public DecimalInputFilter(int total_digits, int decimal_digits) {
		// total_digits must be at least 1, or the quantifier becomes {0,-1} and compiling fails.
		// Example: 5 and 3 give "[0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)?".
		pattern = Pattern.compile("[0-9]{0," + (total_digits-1) + "}+((\\.[0-9]{0," + (decimal_digits-1) + "})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		Matcher matcher = pattern.matcher(dest);
		// Returning "" rejects the edit, and null keeps it.
		if(!matcher.matches())
			return "";

		return null;
	}
}
