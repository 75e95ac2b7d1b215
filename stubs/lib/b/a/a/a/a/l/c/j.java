// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

import android.content.Context;

/**
 * A user profile. There is none until a test calls setProfile; an authorisation then signs that
 * profile in, and sign-out signs it out.
 */
public class j {
	static j profile;
	static boolean signedIn;

	private final String userId, userName;

	private j(String userId, String userName) {
		this.userId = userId;
		this.userName = userName;
	}

	/** Sets the profile an authorisation grants (null: none), signed out. */
	public static void setProfile(String userId, String userName) {
		profile = userId == null ? null : new j(userId, userName);
		signedIn = false;
	}

	/** Fetches the signed-in profile. */
	public static void a(Context context, b.a.a.a.a.l.b_2<j, b.a.a.a.a.c_2> listener) {
		if (signedIn)
			listener.d(profile);
		else
			listener.c(new b.a.a.a.a.c_2());
	}

	public String c() {
		return userId;
	}

	public String d() {
		return userName;
	}
}
