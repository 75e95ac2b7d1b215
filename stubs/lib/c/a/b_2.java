// A plain stand-in for a chart library: the chart view. It draws plain bars from the data set and
// renderer it is given: bar i of a series at x = i + 1, the Y axis from yMin to yMax with a few
// numbered ticks, the X text labels, and each value over its bar when the series asks for it.
package c.a;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;
import java.util.Map;

public class b_2 extends View {
    private final c.a.g.d dataset;
    private final c.a.h.d renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    b_2(Context context, c.a.g.d dataset, c.a.h.d renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    public c.a.g.d getDataset() {
        return dataset;
    }

    public c.a.h.d getRenderer() {
        return renderer;
    }

    public void a() {
        invalidate();
    }

    private float toX(double x, float left, float right) {
        return (float) (left + (x - renderer.getXMin()) * (right - left) / (renderer.getXMax() - renderer.getXMin()));
    }

    private float toY(double y, float top, float bottom) {
        return (float) (bottom - (y - renderer.getYMin()) * (bottom - top) / (renderer.getYMax() - renderer.getYMin()));
    }

    private static String format(NumberFormat format, double value) {
        return format != null ? format.format(value) : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] margins = renderer.getMargins();
        float top = margins[0], left = margins[1];
        // The X labels sit under the plot, inside the bottom margin plus one line of text
        float bottom = getHeight() - margins[2] - renderer.getLabelsTextSize() - 8, right = getWidth() - margins[3];
        canvas.drawColor(renderer.getMarginsColor());
        if (renderer.isApplyBackgroundColor()) {
            paint.setColor(renderer.getBackgroundColor());
            canvas.drawRect(left, top, right, bottom, paint);
        }
        if (renderer.getXMax() <= renderer.getXMin() || renderer.getYMax() <= renderer.getYMin()) return;

        paint.setColor(renderer.getAxesColor());
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // Y ticks, numbered with the label format
        paint.setTextSize(renderer.getLabelsTextSize());
        paint.setColor(renderer.getYLabelsColor());
        paint.setTextAlign(renderer.getYLabelsAlign());
        for (int i = 0; i <= renderer.getYLabels() && renderer.getYLabels() > 0; i++) {
            double value = renderer.getYMin() + (renderer.getYMax() - renderer.getYMin()) * i / renderer.getYLabels();
            float y = toY(value, top, bottom);
            canvas.drawText(format(renderer.getLabelFormat(), value), left - renderer.getYLabelsPadding(),
                    y - renderer.getYLabelsVerticalPadding(), paint);
        }

        // X labels: numbers at whole x values when asked for, then the text labels
        paint.setColor(renderer.getXLabelsColor());
        paint.setTextAlign(renderer.getXLabelsAlign());
        float labelY = bottom + renderer.getLabelsTextSize() + 4;
        if (renderer.getXLabels() > 0) {
            for (double x = Math.ceil(renderer.getXMin()); x <= renderer.getXMax(); x++) {
                canvas.drawText(format(renderer.getLabelFormat(), x), toX(x, left, right), labelY, paint);
            }
        }
        for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(label.getValue(), toX(label.getKey(), left, right), labelY, paint);
        }

        // Bars: a unit of x holds one bar and its share of the spacing
        float unit = (right - left) / (float) (renderer.getXMax() - renderer.getXMin());
        float half = (float) (unit / (1 + renderer.getBarSpacing()) / 2);
        float base = toY(Math.max(renderer.getYMin(), 0), top, bottom);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int s = 0; s < dataset.getSeries().size(); s++) {
            c.a.h.c_2 series = renderer.m(s);
            double[] values = dataset.getSeries().get(s).getValues();
            for (int i = 0; i < values.length; i++) {
                float x = toX(i + 1, left, right), y = toY(values[i], top, bottom);
                paint.setColor(series.getColor());
                canvas.drawRect(x - half, Math.min(y, base), x + half, Math.max(y, base), paint);
                if (series.isDisplayValues()) {
                    paint.setTextSize(series.getValuesTextSize());
                    canvas.drawText(format(series.getValuesFormat(), values[i]), x, Math.min(y, base) - 4, paint);
                }
            }
        }
    }
}
