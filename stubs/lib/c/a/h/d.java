// A plain stand-in for a chart library: the renderer of a bar chart. It keeps what it is given;
// the view (c.a.b_2) draws from the ranges, labels, colours, sizes and margins. Titles, legend,
// pan and zoom settings are kept but not drawn.
package c.a.h;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class d {
    private final List<c_2> seriesRenderers = new ArrayList<c_2>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
    private boolean applyBackgroundColor, flagR, flagU, flagV;
    private boolean[] pan = { true, true }, zoom = { true, true };
    private int axesColor, backgroundColor, labelsColor, marginsColor, xLabelsColor, yLabelsColor;
    private float titleTextSize, labelsTextSize, legendTextSize, zoomRate, axisTitleTextSize;
    private float yLabelsPadding, yLabelsVerticalPadding;
    private String title = "", xTitle = "", yTitle = "";
    private int[] margins = { 20, 30, 10, 20 };
    private double barSpacing, xMin, xMax, yMin, yMax;
    private int xLabels = 5, yLabels = 5;
    private NumberFormat labelFormat;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;

    public void a(c_2 renderer) { seriesRenderers.add(renderer); }
    public c_2 m(int index) { return seriesRenderers.get(index); }
    public void H(boolean apply) { applyBackgroundColor = apply; }
    public void I(int color) { axesColor = color; }
    public void J(int color) { backgroundColor = color; }
    public void K(String text) { title = text; }
    public void L(float size) { titleTextSize = size; }
    public void M(int color) { labelsColor = color; }
    public void N(float size) { labelsTextSize = size; }
    public void O(float size) { legendTextSize = size; }
    public void P(int[] topLeftBottomRight) { margins = topLeftBottomRight; }
    public void R(boolean flag) { flagR = flag; }
    public void U(boolean flag) { flagU = flag; }
    public void V(boolean flag) { flagV = flag; }
    public void W(float rate) { zoomRate = rate; }
    public void X(double x, String text) { xTextLabels.put(x, text); }
    public void U0(float size) { axisTitleTextSize = size; }
    public void V0(double spacing) { barSpacing = spacing; }
    public void W0(NumberFormat format) { labelFormat = format; }
    public void X0(int color) { marginsColor = color; }
    public void Y0(boolean x, boolean y) { pan = new boolean[] { x, y }; }
    public void a1(double max) { xMax = max; }
    public void c1(double min) { xMin = min; }
    public void e1(int count) { xLabels = count; }
    public void f1(Paint.Align align) { xLabelsAlign = align; }
    public void g1(int color) { xLabelsColor = color; }
    public void h1(String text) { xTitle = text; }
    public void i1(double max) { yMax = max; }
    public void k1(double min) { yMin = min; }
    public void m1(int count) { yLabels = count; }
    public void n1(Paint.Align align) { yLabelsAlign = align; }
    public void p1(int scale, int color) { yLabelsColor = color; }
    public void q1(float padding) { yLabelsPadding = padding; }
    public void r1(float padding) { yLabelsVerticalPadding = padding; }
    public void s1(String text) { yTitle = text; }
    public void u1(boolean x, boolean y) { zoom = new boolean[] { x, y }; }

    public TreeMap<Double, String> getXTextLabels() { return xTextLabels; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public int getAxesColor() { return axesColor; }
    public int getBackgroundColor() { return backgroundColor; }
    public int getMarginsColor() { return marginsColor; }
    public int getXLabelsColor() { return xLabelsColor; }
    public int getYLabelsColor() { return yLabelsColor; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public float getYLabelsVerticalPadding() { return yLabelsVerticalPadding; }
    public int[] getMargins() { return margins; }
    public double getBarSpacing() { return barSpacing; }
    public double getXMin() { return xMin; }
    public double getXMax() { return xMax; }
    public double getYMin() { return yMin; }
    public double getYMax() { return yMax; }
    public int getXLabels() { return xLabels; }
    public int getYLabels() { return yLabels; }
    public NumberFormat getLabelFormat() { return labelFormat; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
}
