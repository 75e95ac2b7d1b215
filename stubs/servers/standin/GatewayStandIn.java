// A plain stand-in for the remote gateway server (TCP, default port 4001), not the real server.
// It speaks the app's two gateway protocols on the same port, told apart by the key that opens
// the request line:
//  - remote node gateway (GatewayClient2): {"id","ms","ps"} -> relays "ms" over UDP to the
//    controller (stand-in) and answers DELIVERED while the relay runs, then RETURN with sn = the
//    command and rc = the device's reply without its terminator (TIMEOUT when it never answers);
//  - NMS (NmsConnection): {"id","ms","vl","ps"} -> relays "ms" the same way and answers
//    {"id","ms":"GSAOK","vl":<device reply>}, or ms NODATA when the device does not answer.
// Each request line gets exactly one reply line; a connection may carry many requests.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GatewayStandIn extends TcpStandIn {

	public static final int DEFAULT_PORT = 4001;

	private final InetSocketAddress controller;
	private volatile int relayTimeoutMs = 2000;
	private volatile int relayTries = 3;
	private volatile boolean splitReplies = false;

	/** Relays device commands to the controller at controllerHost:controllerPort. */
	public GatewayStandIn(String controllerHost, int controllerPort) throws IOException {
		this.controller = new InetSocketAddress(InetAddress.getByName(controllerHost), controllerPort);
	}

	/** Starts on 127.0.0.1:port (0 = free port), relaying to 127.0.0.1:controllerPort. */
	public static GatewayStandIn start(int port, int controllerPort) throws IOException {
		GatewayStandIn g = new GatewayStandIn("127.0.0.1", controllerPort);
		g.listen("127.0.0.1", port);
		return g;
	}

	public synchronized GatewayStandIn listen(String host, int port) throws IOException {
		bind(host, port, "gateway-standin");
		return this;
	}

	/** How long one relay try waits for the device, and how many tries before TIMEOUT/NODATA. */
	public void setRelayTimeout(int timeoutMs, int tries) {
		relayTimeoutMs = timeoutMs;
		relayTries = tries;
	}

	/** Sends each reply line in two TCP segments, 300 ms apart. */
	public void setSplitReplies(boolean split) {
		splitReplies = split;
	}

	public void clearReceived() {
		received.clear();
	}

	/** A relay of one device command that runs while the client polls. */
	private final class Relay implements Runnable {
		final String command;
		volatile boolean done;
		volatile String reply; // null when the device never answered

		Relay(String command) {
			this.command = command;
		}

		public void run() {
			reply = relay(command);
			done = true;
		}
	}

	void serve(Socket s) {
		Map<String, Relay> pending = new HashMap<String, Relay>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty()) {
					continue;
				}
				String answer;
				Map<String, Object> req = Wire.openObject(line, Wire.GATEWAY_KEY);
				if (req != null) {
					answer = Wire.seal(node(req, pending), Wire.GATEWAY_KEY);
				} else if ((req = Wire.openObject(line, Wire.NMS_KEY)) != null) {
					answer = Wire.seal(nms(req), Wire.NMS_KEY);
				} else {
					received.add("UNREADABLE " + line);
					answer = Wire.seal(Wire.object("ms", "ERROR"), Wire.GATEWAY_KEY);
				}
				byte[] bytes = (answer + "\n").getBytes(StandardCharsets.ISO_8859_1);
				int first = splitReplies ? bytes.length / 2 : bytes.length;
				out.write(bytes, 0, first);
				out.flush();
				if (first < bytes.length) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						return;
					}
					out.write(bytes, first, bytes.length - first);
					out.flush();
				}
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

	/** GatewayClient2: the first poll starts the relay and gets DELIVERED; the result comes later. */
	private String node(Map<String, Object> req, Map<String, Relay> pending) {
		String id = Wire.str(req, "id");
		String ms = Wire.str(req, "ms");
		if (ms == null || ms.isEmpty()) {
			received.add("GW id=" + id + " ms=" + ms);
			return Wire.object("id", id, "ms", "ERROR");
		}
		Relay r = pending.get(ms);
		if (r == null) {
			received.add("GW id=" + id + " ms=" + ms);
			r = new Relay(ms);
			pending.put(ms, r);
			Thread t = new Thread(r, "gateway-relay");
			t.setDaemon(true);
			t.start();
			return Wire.object("id", id, "ms", "DELIVERED", "sn", ms);
		}
		if (!r.done) {
			return Wire.object("id", id, "ms", "DELIVERED", "sn", ms);
		}
		pending.remove(ms);
		if (r.reply == null) {
			return Wire.object("id", id, "ms", "TIMEOUT", "sn", ms);
		}
		return Wire.object("id", id, "ms", "RETURN", "sn", ms, "rc", r.reply);
	}

	/** NmsConnection: answered at once (its client waits on the socket). */
	private String nms(Map<String, Object> req) {
		String id = Wire.str(req, "id");
		String ms = Wire.str(req, "ms");
		String vl = Wire.str(req, "vl");
		received.add("NMS id=" + id + " ms=" + ms + " vl=" + vl);
		if (ms == null || ms.isEmpty()) {
			return Wire.object("id", id, "ms", "ERROR", "vl", "");
		}
		String reply = relay(ms);
		if (reply == null) {
			return Wire.object("id", id, "ms", "NODATA", "vl", "");
		}
		return Wire.object("id", id, "ms", "GSAOK", "vl", reply);
	}

	/** One command to the controller over UDP; its reply without the terminator, or null. */
	private String relay(String command) {
		DatagramSocket udp = null;
		try {
			udp = new DatagramSocket();
			udp.setSoTimeout(relayTimeoutMs);
			byte[] data = command.getBytes(StandardCharsets.ISO_8859_1);
			byte[] buf = new byte[2048];
			for (int i = 0; i < relayTries; i++) {
				udp.send(new DatagramPacket(data, data.length, controller));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (p.getLength() == 0) {
					return "";
				}
				return new String(p.getData(), 0, p.getLength() - 1, StandardCharsets.ISO_8859_1);
			}
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (udp != null) {
				udp.close();
			}
		}
	}

	/** java standin.GatewayStandIn [--host h] [--port p] [--controller-host h] [--controller-port p] */
	public static void main(String[] args) throws Exception {
		Map<String, String> a = StandIns.options(args);
		GatewayStandIn g = new GatewayStandIn(a.getOrDefault("controller-host", "127.0.0.1"),
				Integer.parseInt(a.getOrDefault("controller-port", String.valueOf(ControllerStandIn.DEFAULT_PORT))));
		g.listen(a.getOrDefault("host", "127.0.0.1"), Integer.parseInt(a.getOrDefault("port", String.valueOf(DEFAULT_PORT))));
		System.out.println("gateway stand-in: TCP " + g.getHost() + ":" + g.getPort() + " -> controller " + g.controller);
		Thread.currentThread().join();
	}
}
