// A plain stand-in for the voice-assistant device registration server (TCP, default port 4015),
// not the real server. It reads the app's GatewayClient/TcpConnection lines (64 spaces + JSON from
// GatewayCommands, AES/CBC zero IV with TcpConnection's key, Base64 text), keeps the devices
// registered per user, and answers {"cmd","rst","idm"}:
//  ADD -> cmd ADD, rst ASOK (ASER when a field is missing), idm echoed;
//  DEL with ntidu -> removes that user's devices of that installation: cmd DEL, rst = the user;
//  DEL without ntidu -> removes all the user's devices: cmd DELALL, rst = the user.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistrationStandIn extends TcpStandIn {

	public static final int DEFAULT_PORT = 4015;

	/** user id -> registered devices (each the ADD request's fields, CMD and idm left out). */
	private final Map<String, List<Map<String, Object>>> devices = new LinkedHashMap<String, List<Map<String, Object>>>();

	public static RegistrationStandIn start(int port) throws IOException {
		return new RegistrationStandIn().listen("127.0.0.1", port);
	}

	public synchronized RegistrationStandIn listen(String host, int port) throws IOException {
		bind(host, port, "registration-standin");
		return this;
	}

	/** The devices registered for a user (copies); empty when none. */
	public synchronized List<Map<String, Object>> devices(String user) {
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> list = devices.get(user);
		if (list != null) {
			for (Map<String, Object> d : list) {
				out.add(new LinkedHashMap<String, Object>(d));
			}
		}
		return out;
	}

	/** Users with at least one device. */
	public synchronized List<String> users() {
		return new ArrayList<String>(devices.keySet());
	}

	public synchronized void clear() {
		devices.clear();
		received.clear();
	}

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				Map<String, Object> req = Wire.openObject(line, Wire.REGISTRATION_KEY);
				String answer;
				if (req == null) {
					received.add("UNREADABLE " + line);
					answer = Wire.object("cmd", "", "rst", "ERROR", "idm", 0);
				} else {
					received.add(Wire.object(req));
					answer = handle(req);
				}
				out.write((Wire.seal(answer, Wire.REGISTRATION_KEY) + "\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
			}
		} catch (IOException e) {
			// client gone
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	/** The reply JSON for one request. */
	synchronized String handle(Map<String, Object> req) {
		String cmd = Wire.str(req, "CMD");
		Integer idm = Wire.integer(req, "idm");
		int id = idm == null ? 0 : idm;
		if ("ADD".equals(cmd)) {
			String user = Wire.str(req, "amazonUser");
			if (user == null || Wire.integer(req, "ntidu") == null || Wire.integer(req, "devzone") == null) {
				return Wire.object("cmd", "ADD", "rst", "ASER", "idm", id);
			}
			Map<String, Object> device = new LinkedHashMap<String, Object>(req);
			device.remove("CMD");
			device.remove("idm");
			List<Map<String, Object>> list = devices.get(user);
			if (list == null) {
				list = new ArrayList<Map<String, Object>>();
				devices.put(user, list);
			}
			// the same installation and zone registered again replaces the old entry
			for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
				Map<String, Object> d = it.next();
				if (Wire.integer(d, "ntidu").equals(Wire.integer(req, "ntidu"))
						&& Wire.integer(d, "devzone").equals(Wire.integer(req, "devzone"))) {
					it.remove();
				}
			}
			list.add(device);
			return Wire.object("cmd", "ADD", "rst", "ASOK", "idm", id);
		}
		if ("DEL".equals(cmd)) {
			String user = Wire.str(req, "delUser");
			if (user == null) {
				return Wire.object("cmd", "DEL", "rst", "ERROR", "idm", id);
			}
			Integer ntidu = Wire.integer(req, "ntidu");
			List<Map<String, Object>> list = devices.get(user);
			if (ntidu == null) {
				devices.remove(user);
				return Wire.object("cmd", "DELALL", "rst", user, "idm", id);
			}
			if (list != null) {
				for (Iterator<Map<String, Object>> it = list.iterator(); it.hasNext();) {
					if (ntidu.equals(Wire.integer(it.next(), "ntidu"))) {
						it.remove();
					}
				}
				if (list.isEmpty()) {
					devices.remove(user);
				}
			}
			return Wire.object("cmd", "DEL", "rst", user, "idm", id);
		}
		return Wire.object("cmd", cmd == null ? "" : cmd, "rst", "ERROR", "idm", id);
	}

	/** java standin.RegistrationStandIn [--host h] [--port p] */
	public static void main(String[] args) throws Exception {
		Map<String, String> a = StandIns.options(args);
		RegistrationStandIn r = new RegistrationStandIn().listen(a.getOrDefault("host", "127.0.0.1"),
				Integer.parseInt(a.getOrDefault("port", String.valueOf(DEFAULT_PORT))));
		System.out.println("registration stand-in: TCP " + r.getHost() + ":" + r.getPort());
		Thread.currentThread().join();
	}
}
