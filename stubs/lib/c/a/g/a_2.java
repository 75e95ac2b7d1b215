// A plain stand-in for a chart library: a series of values with a title; the value at index i
// sits at x = i + 1.
package c.a.g;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
    private final String title;
    private final List<Double> values = new ArrayList<Double>();

    public a_2(String title) {
        this.title = title;
    }

    public void a(double value) {
        values.add(value);
    }

    public a_2 c() {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public double[] getValues() {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
