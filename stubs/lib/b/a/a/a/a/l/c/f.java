// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

/** The scopes. */
public final class f {
	private static final h A = new h() {}, B = new h() {}, C = new h() {};

	public static h a() {
		return A;
	}

	public static h b() {
		return B;
	}

	public static h c() {
		return C;
	}
}
