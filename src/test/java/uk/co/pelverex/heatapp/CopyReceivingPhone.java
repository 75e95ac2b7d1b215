package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The receiving phone of CopyBetweenPhonesTest, which runs it in its own JVM and network namespace
 * (its name does not end in Test, so the normal run skips it). The controller stand-in runs in the
 * sending test, at -Dcopy.controller=host:port.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyReceivingPhone {
	private static final String[] CONTROLLER = System.getProperty("copy.controller").split(":");

	@Rule
	public ControllerRule rule = new ControllerRule(CONTROLLER[0], Integer.parseInt(CONTROLLER[1]));

	@Test
	public void receivesACopy() {
		rule.installed(rule.controller.getIdA()); // its own names: Z1, Z2, C1
		SettingsCommunications s = Robolectric.buildActivity(SettingsCommunications.class).setup().get();
		rule.settle();
		s.findViewById(R.id.b_settings_comm_recv_data).performClick();
		rule.settle(); // OPS1/, OPBR/, then up to 45 s on 6654 for the copy, which it imports

		String imported = rule.rows("SELECT identifier, name FROM Zone ORDER BY identifier") + " / "
				+ rule.rows("SELECT name FROM ZoneLoad") + " / " + rule.rows("SELECT p.associatedZone, p.status,"
				+ " d.dayOfWeek, d.block1Init, d.block1Finish, d.block1Command FROM Program p"
				+ " JOIN ProgramDayDB d ON d.associatedProgram = p.id");
		System.out.println("IMPORTED " + imported);
		assertEquals("1:Kitchen & Diner 2:Hall / <Garage> / 2:1:0:420:570:21", imported);
	}
}
