// A plain stand-in for a chart library: how one series is drawn (bar colour, values over bars).
package c.a.h;

import java.text.NumberFormat;

public class c_2 {
    private int color;
    private float valuesTextSize;
    private NumberFormat valuesFormat;
    private boolean displayValues;

    public void r(int color) { this.color = color; }
    public void q(float size) { this.valuesTextSize = size; }
    public void p(NumberFormat format) { this.valuesFormat = format; }
    public void s(boolean display) { this.displayValues = display; }

    public int getColor() { return color; }
    public float getValuesTextSize() { return valuesTextSize; }
    public NumberFormat getValuesFormat() { return valuesFormat; }
    public boolean isDisplayValues() { return displayValues; }
}
