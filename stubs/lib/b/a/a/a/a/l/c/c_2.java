// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

/** Authorisation listener: d on success, c on error, e on cancel. */
public abstract class c_2 implements b.a.a.a.a.l.b_2<e, b.a.a.a.a.c_2> {
	public abstract void e(a_2 cancellation);
}
