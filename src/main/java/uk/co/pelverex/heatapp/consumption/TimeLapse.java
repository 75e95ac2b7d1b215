/*
 * Chart period, either the week view or the six-month view, chosen in ConsumptionMenu.
 */
package uk.co.pelverex.heatapp.consumption;

public enum TimeLapse {
	WEEK, SIX_MONTHS
}
