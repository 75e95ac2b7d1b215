package uk.co.pelverex.heatapp.comms;

/**
 * Static, writable server port and host; host honours heatapp.server.
 */
public final class ServerConfig {
	public static int serverPort = 4001;

	public static String serverHost = System.getProperty("heatapp.server", "203.0.113.10");
}
