/*
 * Checks UdpClient's query and command calls against a loopback UDP peer that runs on a background
 * thread. Each test sets answer, and optionally onlyTo, before calling the client. The peer
 * replies with answer plus a NUL byte to the sender's address. It ignores a datagram when answer
 * is null or when the text differs from onlyTo, and it stops once its socket is closed.
 */
package uk.co.pelverex.heatapp.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The client against a plain UDP peer on 127.0.0.1 that answers each datagram with a fixed text. */
public class UdpClientTest {
	private DatagramSocket peer;
	private Thread answering;
	/**
	 * volatile, because the tests write these fields while the answering thread reads them.
	 */
	private volatile String answer;
	private volatile String onlyTo;

	@Before
	public void startPeer() throws Exception {
		peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		answering = new Thread(() -> {
			// One buffer serves every receive, so a datagram is capped at 1024 bytes, and only the
			// first in.getLength() bytes count for onlyTo.
			byte[] buffer = new byte[1024];
			while (!peer.isClosed()) {
				try {
					DatagramPacket in = new DatagramPacket(buffer, buffer.length);
					peer.receive(in);
					if (answer == null || (onlyTo != null && !onlyTo.equals(new String(buffer, 0, in.getLength())))) {
						continue;
					}
					byte[] out = (answer + "\0").getBytes();
					peer.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
				} catch (Exception e) {
					return;
				}
			}
		});
		answering.start();
	}

	@After
	public void stopPeer() throws Exception {
		// The socket is closed before join because the thread stays blocked in receive until then.
		peer.close();
		answering.join();
	}

	private UdpClient client() throws Exception {
		return new UdpClient("1", 0, peer.getLocalPort(), "127.0.0.1", UdpClient.ConnectionType.LAN);
	}

	@Test
	public void queryReturnsTheReplyWithoutItsTerminator() throws Exception {
		answer = "OK,21,20";
		// The returned text no longer has the NUL byte that the peer appended.
		assertEquals("OK,21,20", client().queryWithRetries("R#3#1#0#0*?T/", 3, 2000));
	}

	@Test
	public void queryGivesNullWhenNothingAnswers() throws Exception {
		answer = null;
		assertNull(client().queryWithRetries("R#3#1#0#0*?T/", 1, 200));
	}

	@Test
	public void sendCommandHandsBackAModuleReplyAsSent() throws Exception {
		answer = "ER,2";
		// An ER reply comes back exactly as it was sent, just as OK does.
		assertEquals("ER,2", client().sendCommand("D#3#2#0#0*T21/", 3, 2000));
		answer = "OK";
		assertEquals("OK", client().sendCommand("D#3#2#0#0*T21/", 3, 2000));
	}

	@Test(timeout = 20000)
	public void sendCommandGivesUpWhenOnlyTheEchoOfTheOrderAnswers() throws Exception {
		// The peer answers only an OPRR/ datagram, and only with the echo of the order, so
		// sendCommand returns null. The 20 second limit fails the test if the client keeps trying
		// instead.
		answer = "OPRRD#3#2#0#0*T21/";
		onlyTo = "OPRR/";
		assertNull(client().sendCommand("D#3#2#0#0*T21/", 5, 200));
	}

	@Test
	public void sendCommandGivesNullWhenNothingAnswers() throws Exception {
		answer = null;
		assertNull(client().sendCommand("OPZI199,3,1/", 1, 200));
	}
}
