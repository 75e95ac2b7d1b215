// A plain stand-in for a chart library: the bar chart, with its type.
package c.a.f;

public class b_2 {
    public enum a_2 { STACKED }
}
