// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l;

/** Result listener: d on success, c on error. */
public interface b_2<S, E> {
	void d(S success);

	void c(E error);
}
