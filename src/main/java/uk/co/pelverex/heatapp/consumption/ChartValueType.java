/*
 * Chooses between the consumption and price y-axis labels in getYLabel.
 */
package uk.co.pelverex.heatapp.consumption;

public enum ChartValueType {
	CONSUMPTION, PRICE
}
