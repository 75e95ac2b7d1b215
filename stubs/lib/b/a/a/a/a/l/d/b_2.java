// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.d;

import android.app.Activity;

/** Request context of a screen: holds its authorisation listener. */
public class b_2 {
	private b.a.a.a.a.l.c.c_2 listener;

	public static b_2 d(Activity activity) {
		return new b_2();
	}

	public void n(b.a.a.a.a.l.c.c_2 listener) {
		this.listener = listener;
	}

	public b.a.a.a.a.l.c.c_2 listener() {
		return listener;
	}

	/** onResume hook: nothing to do. */
	public void k() {
	}
}
