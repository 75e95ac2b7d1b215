/*
 * Builds a Linux network namespace joined to this host by a veth pair, runs the receiving phone as
 * a separate JUnit run inside it, and plays the sending phone here. The RuleChain creates the
 * namespace and the host address first, so the rule's controller can bind to that address, and it
 * removes them only after the controller is closed. The test stores an installation with renamed
 * zones and one program, then starts the child JVM. It waits until the controller has recorded the
 * child as the receiving party and then presses send. Passing needs both exit code 0 from the
 * child and its printed import line matching the data stored here.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A copy between two phones, both this app: this test is the sending phone; the receiving phone
 * (CopyReceivingPhone) runs in a second JVM in its own network namespace, since both sides of the
 * copy bind UDP 6654. The namespace reaches this host, and the controller stand-in, over a veth pair.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyBetweenPhonesTest {
	/**
	 * NET is 20 plus the process id modulo 200, so 20 to 219; pid 12345 gives 145 and NET 165,
	 * namespace heatapp-copy-165, veth hcopy165 and host 10.77.165.1. Runs whose ids differ modulo
	 * 200 get separate names and subnets.
	 */
	private static final int NET = 20 + (int) (ProcessHandle.current().pid() % 200);
	private static final String NS = "heatapp-copy-" + NET, VETH = "hcopy" + NET;
	private static final String HOST = "10.77." + NET + ".1", PHONE = "10.77." + NET + ".2";

	private static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		// Standard error is merged into standard output and all of it is read before waitFor, so a
		// failing command's message ends up in the exception text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
	}

	private final ControllerRule rule = new ControllerRule(HOST, 0);

	/** The namespace with its end of the veth pair, made before the stand-in binds to this host's end. */
	@Rule
	public RuleChain chain = RuleChain.outerRule(new ExternalResource() {
		@Override
		protected void before() throws Throwable {
			try {
				ip("netns", "add", NS);
				ip("link", "add", VETH, "type", "veth", "peer", "name", "eth0", "netns", NS);
				ip("addr", "add", HOST + "/24", "dev", VETH);
				ip("link", "set", VETH, "up");
				ip("-n", NS, "addr", "add", PHONE + "/24", "dev", "eth0");
				ip("-n", NS, "link", "set", "eth0", "up");
				ip("-n", NS, "link", "set", "lo", "up");
			} catch (Throwable t) {
				// If any step fails, after removes whatever was already made before the error is
				// rethrown.
				after();
				throw t;
			}
		}

		@Override
		protected void after() {
			// Each deletion is tried on its own, so a missing link does not keep the namespace
			// from being removed.
			try {
				ip("link", "del", VETH);
			} catch (Exception e) {
				// not made
			}
			try {
				ip("netns", "del", NS);
			} catch (Exception e) {
				// not made
			}
		}
	}).around(rule);

	@Test
	public void aCopySentByOneSideIsImportedByTheOther() throws Exception {
		rule.installed(rule.controller.getIdA());
		ContentValues cv = new ContentValues();
		cv.put("name", "Kitchen & Diner");
		rule.app.getDatabase().update("Zone", cv, "identifier=1", null);
		cv.put("name", "Hall");
		rule.app.getDatabase().update("Zone", cv, "identifier=2", null);
		cv.put("name", "<Garage>");
		rule.app.getDatabase().update("ZoneLoad", cv, "identifier=1", null);
		cv.clear();
		cv.put("programType", 199);
		cv.put("status", 1);
		cv.put("associatedZone", 2);
		long program = rule.app.getDatabase().insertOrThrow("Program", null, cv);
		cv.clear();
		cv.put("associatedProgram", program);
		cv.put("dayOfWeek", 0);
		cv.put("block1Init", 420);
		cv.put("block1Finish", 570);
		cv.put("block1Command", 21);
		rule.app.getDatabase().insertOrThrow("ProgramDayDB", null, cv);

		// The receiving phone asks first (OPBR/) and then listens on 6654.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child gets this run's class path, and copy.controller carries the controller's host
		// address and port on this side of the veth pair.
		Process phone = new ProcessBuilder("ip", "netns", "exec", NS, System.getProperty("java.home") + "/bin/java",
				"-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false", "-Dheatapp.server=127.0.0.1",
				"-Dcopy.controller=" + HOST + ":" + rule.controller.getPort(),
				"org.junit.runner.JUnitCore", "uk.co.pelverex.heatapp.CopyReceivingPhone").redirectErrorStream(true).start();
		// A StringBuffer is used because the forwarding thread appends to it while the main thread
		// reads it only after join.
		StringBuffer output = new StringBuffer();
		Thread forward = new Thread(() -> new BufferedReader(new InputStreamReader(phone.getInputStream())).lines()
				.forEach(line -> {
					System.out.println("receiving phone: " + line);
					output.append(line).append('\n');
				}));
		forward.start();
		try {
			long end = System.currentTimeMillis() + 180000;
			// Polls every 200 ms until the receiving party is set, the child exits, or 180 seconds
			// pass.
			while (rule.controller.cloneParties()[1] == null && phone.isAlive() && System.currentTimeMillis() < end)
				Thread.sleep(200);
			assertEquals(PHONE, rule.controller.cloneParties()[1]);

			SettingsCommunications s = Robolectric.buildActivity(SettingsCommunications.class).setup().get();
			rule.settle();
			s.findViewById(R.id.b_settinsg_comm_send_data).performClick();
			rule.settle(); // OPS1/, OPBS/ (the other phone's address), the data until its ACK, OPBI/
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no error after the progress

			// The remaining time can be zero or less; waitFor then returns at once, reporting
			// whether the child has already exited.
			assertTrue(phone.waitFor(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
			forward.join();
			assertEquals(output.toString(), 0, phone.exitValue());
		} finally {
			// Runs even when an assertion fails, so no child JVM outlives the test.
			phone.destroyForcibly().waitFor();
		}
		assertTrue(output.toString(), output.toString().contains("IMPORTED 1:Kitchen & Diner 2:Hall / <Garage> / 2:1:0:420:570:21"));
		assertTrue(rule.controller.received().containsAll(Arrays.asList("OPS1/", "OPBR/", "OPBS/", "OPBI/")));
	}
}
