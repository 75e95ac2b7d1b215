// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

import android.content.Context;

/** Sign-in manager: authorise, get the token, sign out. */
public final class b_2 {

	/** Authorises: signs in the profile set by setProfile, or cancels when there is none. */
	public static void a(d request) {
		c_2 listener = request.context.listener();
		if (j.profile == null) {
			listener.e(new a_2());
			return;
		}
		j.signedIn = true;
		listener.d(new e("token"));
	}

	/** Gets the token: null when signed out. */
	public static void c(Context context, h[] scopes, b.a.a.a.a.l.b_2<e, b.a.a.a.a.c_2> listener) {
		listener.d(new e(j.signedIn ? "token" : null));
	}

	/** Signs out. */
	public static void e(Context context, b.a.a.a.a.l.b_2<Void, b.a.a.a.a.c_2> listener) {
		j.signedIn = false;
		listener.d(null);
	}
}
