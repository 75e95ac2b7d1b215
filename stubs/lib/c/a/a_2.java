// A plain stand-in for a chart library: its chart factory, which makes the bar chart view.
package c.a;

import android.content.Context;

public class a_2 {
    public static b_2 b(Context context, c.a.g.d dataset, c.a.h.d renderer, c.a.f.b_2.a_2 type) {
        return new b_2(context, dataset, renderer);
    }
}
