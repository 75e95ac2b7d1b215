// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

/** An authorisation result: the access token, or null when signed out. */
public class e {
	private final String token;

	public e(String token) {
		this.token = token;
	}

	public String a() {
		return token;
	}
}
