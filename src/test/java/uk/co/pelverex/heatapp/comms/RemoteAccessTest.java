package uk.co.pelverex.heatapp.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ControllerStandIn;
import standin.GatewayStandIn;
import uk.co.pelverex.heatapp.NexhoApplication;

/** The remote path: the gateway and NMS stand-ins on the server port, pointed at 127.0.0.1 by heatapp.server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {
	private ControllerStandIn controller;
	private GatewayStandIn gateway;

	@Before
	public void startServers() throws Exception {
		controller = ControllerStandIn.start(0);
		gateway = GatewayStandIn.start(ServerConfig.serverPort, controller.getPort());
	}

	@After
	public void stopServers() {
		gateway.close();
		controller.close();
	}

	@Test
	public void aSessionSendsQueriesThroughTheGatewayToTheController() {
		NexhoApplication app = (NexhoApplication) RuntimeEnvironment.getApplication();
		app.setPort(3);
		app.startSession();

		UdpClient comms = app.getComms();
		assertEquals(UdpClient.ConnectionType.GATEWAY_NODE_JS, comms.getMode());
		String reply = comms.queryWithRetries("R#1#1#0#0*?T/", 1, 2000);
		assertTrue(reply, reply.startsWith("OK,") && reply.endsWith("," + controller.getModule(199, 1, 1).setpoint));
		assertTrue(controller.received().contains("R#1#1#0#0*?T/"));
		assertEquals("OK", comms.sendCommand("D#1#1#0#0*T19/", 1, 2000));
		assertEquals(19, controller.getModule(199, 1, 1).setpoint);
	}

	@Test
	public void nmsQueriesAreAnsweredThroughTheServer() {
		String reply = new NmsClient("auth").query("OPF/", "74565");
		assertEquals("OPOK," + controller.getFirmware(), reply.substring(0, reply.indexOf(',', 5)));
	}
}
