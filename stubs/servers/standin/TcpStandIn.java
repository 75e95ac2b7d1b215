// The part the plain TCP stand-ins (gateway, registration) share: a server socket on a thread,
// each connection served on a thread of its own, and the list of requests received.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class TcpStandIn implements Closeable {

	protected final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private ServerSocket server;

	/** Serves one connection until it closes. */
	abstract void serve(Socket s);

	/** Binds host:port (0 = free port) and starts accepting on a thread named name-port. */
	synchronized void bind(String host, int port, final String name) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				accept(name);
			}
		}, name + "-" + server.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server == null ? -1 : server.getLocalPort();
	}

	public String getHost() {
		return server == null ? null : server.getInetAddress().getHostAddress();
	}

	/** Every request, in order. */
	public List<String> received() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	@Override
	public void close() {
		try {
			if (server != null) {
				server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void accept(String name) {
		while (!server.isClosed()) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}, name + "-conn");
			t.setDaemon(true);
			t.start();
		}
	}
}
