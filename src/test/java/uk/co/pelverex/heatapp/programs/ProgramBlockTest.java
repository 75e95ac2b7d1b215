/*
 * Checks ProgramBlock's time arithmetic and value formatting as plain JUnit tests, without the
 * Robolectric runner.
 */
package uk.co.pelverex.heatapp.programs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgramBlockTest {

	private static String times(ProgramBlock b) {
		return b.startHour + ":" + b.startMinute + "-" + b.endHour + ":" + b.endMinute;
	}

	@Test
	public void aDerivedEndOrStartLiesAQuarterHourAway() {
		ProgramBlock b = new ProgramBlock(0, 199, 21, 10, 50, 10, 50, true);
		// The end is derived 15 minutes after the start, giving 10:50 to 11:05; then, from an end
		// of 9:05, the start comes to 8:50.
		b.deriveEndFromStart();
		assertEquals("10:50-11:5", times(b));

		b.setEnd(9, 5);
		b.deriveStartFromEnd();
		assertEquals("8:50-9:5", times(b));
	}

	@Test
	public void minutesOfTheDayMapToTimesWithZeroAsTheEndOfTheDay() {
		ProgramBlock b = new ProgramBlock(0, 201, 2);
		// 1290 minutes is 21:30, and an end of 0 is taken as 24:00, so getEndMinutes gives 1440;
		// 23:00 and 21:30 are 90 minutes apart.
		b.setFromMinutes(1, 1290, 0);
		assertEquals("21:30-24:0", times(b));
		assertEquals(1440, b.getEndMinutes());
		assertEquals(90, ProgramBlock.minutesBetween(23, 0, 21, 30));
	}

	@Test
	public void valuesAreShownInTheUnitOfTheirType() {
		assertEquals("21.5 ºC", new ProgramBlock(0, 199, 149).formatValue(-1, true));
		// Under unit setting 36 the value 32 shows as OFF; under 136 the value 41 shows in ºF;
		// types 200 and 202 show ON and a percentage.
		assertEquals("OFF", new ProgramBlock(0, 199, 32).formatValue(36, false));
		assertEquals("41 ºF", new ProgramBlock(0, 199, 41).formatValue(136, false));
		assertEquals("ON", new ProgramBlock(0, 200, 1).formatValue(-1, false));
		assertEquals("50 %", new ProgramBlock(0, 202, 10).formatValue(-1, false));
	}
}
