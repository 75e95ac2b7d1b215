/*
 * Runs the remote paths over loopback. Before each test a controller starts on a free port and a
 * gateway starts on ServerConfig.serverPort, pointed at that controller, and both are closed
 * afterwards, gateway first. The last test uses neither and opens its own socket that never
 * answers.
 */
package uk.co.pelverex.heatapp.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;
import standin.GatewayStandIn;

/** The gateway and NMS paths through the gateway stand-in on the server port, pointed at 127.0.0.1 by heatapp.server (the launcher's remote session: MainActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {
	private ControllerStandIn controller;
	private GatewayStandIn gateway;

	@Before
	public void startServers() throws Exception {
		// Port 0 lets the system choose a free port, which is then passed to the gateway.
		controller = ControllerStandIn.start(0);
		gateway = GatewayStandIn.start(ServerConfig.serverPort, controller.getPort());
	}

	@After
	public void stopServers() {
		gateway.close();
		controller.close();
	}

	@Test
	public void nmsQueriesAreAnsweredThroughTheServer() {
		String reply = new NmsClient("auth").query("OPF/", "74565");
		// OPOK, is five characters long, so searching for a comma from index 5 finds the one after
		// the firmware field; the rest of the reply is not checked.
		assertEquals("OPOK," + controller.getFirmware(), reply.substring(0, reply.indexOf(',', 5)));
	}

	@Test
	public void aGatewayReplyInTwoSegmentsIsReadWhole() {
		// The gateway then writes each reply in two parts, and the client must still return the
		// whole text.
		gateway.setSplitReplies(true);
		UdpClient comms = new UdpClient("74565", 0);
		comms.selectGateway(1);
		assertTrue(comms.query("OPF/").startsWith("OPOK," + controller.getFirmware() + ","));
	}

	@Test
	public void aGatewayThatNeverAnswersGivesNoReply() throws Exception {
		// The socket takes connections into its backlog but never reads or writes; it closes when
		// the test ends.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			FutureTask<NodeJsGwResponse> send = new FutureTask<NodeJsGwResponse>(
					() -> new GatewayClient2("74565", InetAddress.getLoopbackAddress(), silent.getLocalPort()).send("OPF/"));
			// The send runs on its own thread so that get can bound it at 20 seconds: a client
			// that never gives up fails with a timeout instead of hanging the run.
			new Thread(send).start();
			assertNull(send.get(20, TimeUnit.SECONDS));
		}
	}
}
