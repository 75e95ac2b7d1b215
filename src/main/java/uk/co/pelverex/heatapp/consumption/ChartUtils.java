/*
 * Static helpers for the consumption charts. They read the stored currency and price per unit
 * through IdPreferences, turn consumption arrays into prices, give localized day and month
 * abbreviations and axis labels, and add headroom to the y-axis maximum. populateLabels builds
 * x-axis labels backwards from the current date using getMonthAbbrev or getDayAbbrev, and
 * getYLabel uses getCurrencySymbol for the price label.
 */
package uk.co.pelverex.heatapp.consumption;

import android.content.Context;
import android.content.SharedPreferences;

import c.a.h.d;

import java.math.BigDecimal;
import java.util.Calendar;

import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

public class ChartUtils {

	/**
	 * Index 1 gives the pound sign; any other stored value, including the default 0 when nothing
	 * is saved, gives the euro sign. CurrencyMenu writes the same index.
	 */
	public static String getCurrencySymbol(Context context){
		SharedPreferences prefs = IdPreferences.getPrefs(context);

        String result;
        int currencyIndex = prefs.getInt("PREF_CURRENCY", 0);

        if(currencyIndex == 1){
            result = "£";
        }else{
            result = "€";
        }

        return result;
	}
	
	/**
	 * Returns a new array and leaves the input untouched; null input returns null. Each value is
	 * multiplied by the stored price (1.0 when unset) and rounded to 2 places, e.g. 3.456 with a
	 * price of 0.15 gives about 0.5184, stored as 0.52.
	 */
	public static double[] applyPriceFactor(double[] data, Context context){
        if(data == null){
            return null;
        }

		SharedPreferences prefs = IdPreferences.getPrefs(context);
		float priceFactor = prefs.getFloat("PREF_KW_PRICE", 1.0f);

        double[] auxData = new double[data.length];

        for(int i=0;i<data.length;i++){
            double val = data[i] * priceFactor;
            auxData[i] = roundTo(val, 2);
        }

        return auxData;
	}
	
	/**
	 * dayNum follows Calendar.DAY_OF_WEEK numbering, 1 for Sunday through 7 for Saturday; any
	 * other number returns an empty string.
	 */
	public static String getDayAbbrev(Context context, int dayNum){
		
		String result = "";
		
		switch(dayNum){
			case 1:
				result = context.getString(R.string.sunday_abbrev);
				break;
			case 2:
				result = context.getString(R.string.monday_abbrev);
				break;
			case 3:
				result = context.getString(R.string.tuesday_abbrev);
				break;
			case 4:
				result = context.getString(R.string.wednesday_abbrev);
				break;
			case 5:
				result = context.getString(R.string.thursday_abbrev);
				break;
			case 6:
				result = context.getString(R.string.friday_abbrev);
				break;
			case 7:
				result = context.getString(R.string.saturday_abbrev);
				break;
		}
		
		return result;
	}
	
	/**
	 * monthNum follows Calendar.MONTH numbering, 0 for January through 11 for December; any other
	 * number returns an empty string.
	 */
	public static String getMonthAbbrev(Context context, int monthNum){
		
		String result = "";
		
		switch(monthNum){
			case 0:
				result = context.getString(R.string.january_abbrev);
				break;
			case 1:
				result = context.getString(R.string.february_abbrev);
				break;
			case 2:
				result = context.getString(R.string.march_abbrev);
				break;
			case 3:
				result = context.getString(R.string.april_abbrev);
				break;
			case 4:
				result = context.getString(R.string.may_abbrev);
				break;
			case 5:
				result = context.getString(R.string.june_abbrev);
				break;
			case 6:
				result = context.getString(R.string.july_abbrev);
				break;
			case 7:
				result = context.getString(R.string.august_abbrev);
				break;
			case 8:
				result = context.getString(R.string.sept_abbrev);
				break;
			case 9:
				result = context.getString(R.string.october_abbrev);
				break;
			case 10:
				result = context.getString(R.string.november_abbrev);
				break;
			case 11:
				result = context.getString(R.string.december_abbrev);
				break;
		}
		
		return result;
	}

	public static String getXLabel(Context context, TimeLapse timeLapse){
		String result = "";
		
		switch(timeLapse){
			case WEEK:
				result = context.getString(R.string.consumption_chart_x_label_week);
				break;
			case SIX_MONTHS:
				result = context.getString(R.string.consumption_chart_x_label_month);
				break;
		}
		
		return result;
	}
	
	/**
	 * The start value of 0 means null, empty or all-negative data gives a maximum of 0. The margin
	 * depends on the digit count of the truncated maximum: 7.5 gives 8.5, 42 gives 52, and 1234
	 * (four digits) gives 1234 + 250 = 1484.
	 */
	public static double calcYMax(double[] data) {
		double maxIn = 0;
		if(data != null && data.length > 0) {
			for(double val : data) {
				if(val > maxIn) {
					maxIn = val;
				}
			}
		}
		double maxOut;
		int digits = String.valueOf((int)maxIn).length();
		if(digits < 2){
			maxOut = maxIn + 1;
		}else if(digits < 3){
			maxOut = maxIn + 10;
		}else {
			maxOut = maxIn + (Math.pow(10, digits - 1) * 0.25);
		}
		return maxOut;
	}
	
	/**
	 * Both time lapses give the same labels; the price label has the currency symbol put into its
	 * format string.
	 */
	public static String getYLabel(Context context, TimeLapse timeLapse, ChartValueType valueType){
		String result = "";
		
		switch(timeLapse){
			case WEEK:
				switch(valueType){
					case CONSUMPTION:
						result = context.getString(R.string.consumption_chart_y_label_consumption);
						break;
					case PRICE:
						result = String.format(context.getString(R.string.consumption_chart_y_label_price), getCurrencySymbol(context));
						break;
				}
				break;
			case SIX_MONTHS:
				switch(valueType){
					case CONSUMPTION:
						result = context.getString(R.string.consumption_chart_y_label_consumption);
						break;
					case PRICE:
						result = String.format(context.getString(R.string.consumption_chart_y_label_price), getCurrencySymbol(context));
						break;
				}
				break;
		}
		
		return result;
	}
	
	/**
	 * new BigDecimal(double) takes the exact binary value, so a value such as 2.675, held slightly
	 * below that, rounds to 2.67 and not 2.68.
	 */
	public static double roundTo(double val, int decimalPlaces){
        BigDecimal bd = new BigDecimal(val);
        bd = bd.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
	
	/**
	 * Position 1 holds the current month or the "today" string. SIX_MONTHS fills positions 2 to 7
	 * with the six previous months. WEEK fills positions 2 to 8 with the seven previous days, so
	 * position 8 is today's weekday a week ago.
	 */
	public static d populateLabels(Context context, d renderer, TimeLapse timeLapse){
		Calendar cal = Calendar.getInstance();
		
		switch(timeLapse){
			case SIX_MONTHS:
				int month = cal.get(Calendar.MONTH);
				renderer.e1(0);
				renderer.X(1, getMonthAbbrev(context, month));
				for(int i=1;i<=6;i++){
					month -= 1;
					// Wraps past January, e.g. March (2) counts down 1, 0, then -1 becomes 11 for
					// December.
					if(month<0) month = 12 + month;
					renderer.X(i+1, getMonthAbbrev(context, month));
				}
				break;
			case WEEK:
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				renderer.e1(0);
				renderer.X(1, context.getString(R.string.chart_today));
				for(int i=1;i<=7;i++){
					dayOfWeek -= 1;
					// Wraps past Sunday, e.g. Tuesday (3) counts down 2, 1, then 0 becomes 7 for
					// Saturday.
					if(dayOfWeek <= 0) dayOfWeek = 7 + dayOfWeek;
					renderer.X(i+1, getDayAbbrev(context, dayOfWeek));
				}
				break;
		}
		
		return renderer;
	}
	
}
