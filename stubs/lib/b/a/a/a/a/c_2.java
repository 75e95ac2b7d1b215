// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a;

/** A sign-in error. */
public class c_2 extends Exception {
}
