// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

/** A cancelled authorisation. */
public class a_2 {
}
