// Starts the plain stand-ins together (not the real device or servers): the controller (UDP 6653),
// the remote gateway with NMS (TCP 4001, relaying to the controller) and the voice-assistant
// registration server (TCP 4015), on 127.0.0.1 unless told otherwise, and runs until killed.
//
//   java -cp <stand-in classes>:<app AesCipher class> standin.StandIns
//        [--host h] [--controller-port p] [--gateway-port p] [--registration-port p]
//        [--seed controller.properties] [--firmware VFS...]
package standin;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;

public final class StandIns implements Closeable {

	public final ControllerStandIn controller;
	public final GatewayStandIn gateway;
	public final RegistrationStandIn registration;

	private StandIns(ControllerStandIn controller, GatewayStandIn gateway, RegistrationStandIn registration) {
		this.controller = controller;
		this.gateway = gateway;
		this.registration = registration;
	}

	/** All three on host; a port of 0 picks a free one. seedFile may be null. */
	public static StandIns start(String host, int controllerPort, int gatewayPort, int registrationPort, String seedFile)
			throws Exception {
		ControllerStandIn c = ControllerStandIn.start(host, controllerPort, seedFile);
		GatewayStandIn g = null;
		try {
			g = new GatewayStandIn(host.equals("0.0.0.0") ? "127.0.0.1" : host, c.getPort()).listen(host, gatewayPort);
			RegistrationStandIn r = new RegistrationStandIn().listen(host, registrationPort);
			return new StandIns(c, g, r);
		} catch (Exception e) {
			c.close();
			if (g != null) {
				g.close();
			}
			throw e;
		}
	}

	/** All three on 127.0.0.1, on free ports, default seed (for tests). */
	public static StandIns startOnFreePorts() throws Exception {
		return start("127.0.0.1", 0, 0, 0, null);
	}

	@Override
	public void close() {
		registration.close();
		gateway.close();
		controller.close();
	}

	/** "--name value" pairs into a map (keys without the dashes). */
	static Map<String, String> options(String[] args) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--")) {
				throw new IllegalArgumentException("unexpected argument " + args[i]);
			}
			String key = args[i].substring(2);
			if (i + 1 >= args.length) {
				throw new IllegalArgumentException("missing value for " + args[i]);
			}
			m.put(key, args[++i]);
		}
		return m;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> a = options(args);
		String host = a.getOrDefault("host", "127.0.0.1");
		StandIns s = start(host,
				Integer.parseInt(a.getOrDefault("controller-port", String.valueOf(ControllerStandIn.DEFAULT_PORT))),
				Integer.parseInt(a.getOrDefault("gateway-port", String.valueOf(GatewayStandIn.DEFAULT_PORT))),
				Integer.parseInt(a.getOrDefault("registration-port", String.valueOf(RegistrationStandIn.DEFAULT_PORT))),
				a.get("seed"));
		if (a.containsKey("firmware")) {
			s.controller.setFirmware(a.get("firmware"));
		}
		System.out.println("controller stand-in:   UDP " + s.controller.getHost() + ":" + s.controller.getPort());
		System.out.println("gateway stand-in:      TCP " + s.gateway.getHost() + ":" + s.gateway.getPort()
				+ " (node gateway + NMS, relays to the controller)");
		System.out.println("registration stand-in: TCP " + s.registration.getHost() + ":" + s.registration.getPort());
		System.out.print(s.controller.describe());
		System.out.flush();
		Thread.currentThread().join();
	}
}
