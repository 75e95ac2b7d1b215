// A plain stand-in for a chart library: the data set, a list of series.
package c.a.g;

import java.util.ArrayList;
import java.util.List;

public class d {
    private final List<a_2> series = new ArrayList<a_2>();

    public void a(a_2 s) {
        series.add(s);
    }

    public List<a_2> getSeries() {
        return series;
    }
}
