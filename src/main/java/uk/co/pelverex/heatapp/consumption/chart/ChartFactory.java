/*
 * Static helpers for a charting library. One turns labelled value arrays into a series set, one
 * builds a renderer styled from app resources with one sub-renderer per colour, and one applies
 * titles, axis ranges and colours to a renderer.
 */
package uk.co.pelverex.heatapp.consumption.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import c.a.g.d;
import c.a.h.c_2;

import java.text.NumberFormat;
import java.util.List;

import uk.co.pelverex.heatapp.R;

public abstract class ChartFactory {
	public static d buildSeries(String[] labels, List<double[]> values) {
		d series = new d();
		
		int i = 0;
		// Labels pair with value arrays by position, so values must hold at least as many arrays
		// as there are labels or get throws; extra arrays are ignored.
		for (String name:labels) {
			c.a.g.a_2 seriesDatas = new c.a.g.a_2(name);
			double[] dataset = values.get(i++);
			for (double value: dataset) {
				seriesDatas.a(value);
			}
			series.a(seriesDatas.c());
		}
		
		return series;
	}
	
	public static c.a.h.d buildChart(Context context, int[] colors) {
		// Now we create the renderer
		c.a.h.d renderer = new c.a.h.d();
		// Sizes come from dimension resources as pixel sizes, so they follow the screen density.
		renderer.U0(context.getResources().getDimensionPixelSize(R.dimen.text_medium));
		renderer.L(context.getResources().getDimensionPixelSize(R.dimen.text_medium_large));
		renderer.N(context.getResources().getDimensionPixelSize(R.dimen.chart_labels_size));
		renderer.O(context.getResources().getDimensionPixelSize(R.dimen.text_medium));
		renderer.q1(context.getResources().getDimensionPixelSize(R.dimen.chart_labels_padding));
		renderer.g1(context.getResources().getColor(R.color.chart_labels));
		renderer.p1(0, context.getResources().getColor(R.color.chart_labels));
		
		renderer.R(true);
		renderer.U(false);
		renderer.f1(Paint.Align.CENTER);
		renderer.n1(Paint.Align.RIGHT);
		renderer.H(true);
		// Alpha 0 makes both of these colours fully transparent.
		renderer.J(Color.argb(0, 0x01, 0x01, 0x01));
		renderer.X0(Color.argb(0, 0xF1, 0x01, 0x01));
		renderer.V(false);
		renderer.W(1.1f);

		// Now add some renderers to play with:
		for (int color:colors) {
			
			c_2 sRenderer = new c_2();
			sRenderer.r(color);
			sRenderer.q(context.getResources().getDimensionPixelSize(R.dimen.chart_values_text_size));
			// Each sub-renderer gets its own default-locale number format capped at two fraction
			// digits, so 3.14159 formats as 3.14.
			NumberFormat format = NumberFormat.getNumberInstance();
			format.setMaximumFractionDigits(2);
			sRenderer.p(format);
			
			renderer.a(sRenderer);
		}
		
		return renderer;
	}

	/**
	 * Forwards each argument to the renderer unchanged and creates nothing.
	 */
	public static void configureChart(c.a.h.d renderer, String title, String xAxisTitle, 
			String yAxisTitle, double xMin, double xMax, double yMin, double yMax, 
			int axesColor, int labelsColor) {
		
		renderer.K(title);
		renderer.h1(xAxisTitle);
		renderer.s1(yAxisTitle);
		renderer.c1(xMin);
		renderer.a1(xMax);
		renderer.k1(yMin);
		renderer.i1(yMax);
		
		renderer.I(axesColor);
		renderer.M(labelsColor);
	}
	
}
