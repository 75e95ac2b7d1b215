package uk.co.pelverex.heatapp.comms;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ControllerStandIn;
import standin.GatewayStandIn;

/** The NMS path through the gateway stand-in on the server port, pointed at 127.0.0.1 by heatapp.server (the launcher's remote session: MainActivityTest). */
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
	public void nmsQueriesAreAnsweredThroughTheServer() {
		String reply = new NmsClient("auth").query("OPF/", "74565");
		assertEquals("OPOK," + controller.getFirmware(), reply.substring(0, reply.indexOf(',', 5)));
	}
}
