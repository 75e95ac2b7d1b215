/*
 * Builds one TcpConnection to the host named by the "heatapp.server" system property, or a
 * built-in default, on port 4015. It passes each message through that connection and returns the
 * parsed reply header.
 */
package uk.co.pelverex.heatapp.comms;

import java.net.UnknownHostException;

public class GatewayClient {
	
	static private String commandServer = System.getProperty("heatapp.server", "203.0.113.10");
	static private int commandPort = 4015;

	private TcpConnection connection = null;
	
	public GatewayClient() {
		try {
			// Only resolves the host name; no socket is opened until send.
			connection  = new TcpConnection(commandServer, commandPort);
		
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	
	public ReplyHeader send(String message) {
		
		return this.connection.send(message);
		
	}
	
}
