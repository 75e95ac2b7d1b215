// Plain stand-in for a sign-in service (the minified SDK SettingsAlexaLogin calls); not that service.
package b.a.a.a.a.l.c;

/** An authorisation request for the listener registered on a request context. */
public class d {
	final b.a.a.a.a.l.d.b_2 context;

	d(b.a.a.a.a.l.d.b_2 context) {
		this.context = context;
	}

	/** Builder. */
	public static class a_2 {
		private final b.a.a.a.a.l.d.b_2 context;

		public a_2(b.a.a.a.a.l.d.b_2 context) {
			this.context = context;
		}

		public a_2 a(h... scopes) {
			return this;
		}

		public d b() {
			return new d(context);
		}
	}
}
