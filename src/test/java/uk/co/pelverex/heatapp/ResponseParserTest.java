/*
 * Plain JUnit checks, without the Android runtime, of the command strings ResponseParser builds
 * for zone 7 and of its static reply and value helpers.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.CursorUtils.SyncResult;
import uk.co.pelverex.heatapp.comms2.ResponseParser;

public class ResponseParserTest {
	private final Zone zone = new Zone(7, "Hall");

	@Test
	public void queriesNameTheTypeExceptForHeating() {
		// Type 199 commands carry no type field. Other types put the type first, as in
		// R#200#7#2#0#0*?N/.
		assertEquals("R#7#2#0#0*?T/", new ResponseParser(2, zone, 199).getCommand());
		assertEquals("R#200#7#2#0#0*?N/", new ResponseParser(2, zone, 200).getCommand());
	}

	@Test
	public void ordersCarryTheLevelOrItsCode() {
		// The last constructor argument is sent as is for 199 (T21) but as a code for other types:
		// 1 stays 1 for 200, 100 becomes 1 for 201, and 40 becomes 9 for 202.
		assertEquals("D#7#1#0#0*T21/", new ResponseParser(1, zone, 199, 21).getCommand());
		assertEquals("D#200#7#1#0#0*Q#1/", new ResponseParser(1, zone, 200, 1).getCommand());
		assertEquals("D#201#7#1#0#0*L#1/", new ResponseParser(1, zone, 201, 100).getCommand());
		assertEquals("D#202#7#1#0#0*M#9/", new ResponseParser(1, zone, 202, 40).getCommand());
		assertEquals(2, ResponseParser.toLevelCodeFor(0, 201));
		assertEquals(5, ResponseParser.toLevelCodeFor(0, 202));
	}

	@Test
	public void repliesAreClassifiedByTheirPrefix() {
		// Anything after an OK or OPOK prefix makes the reply OK_PARAM. A bare prefix maps to its
		// own result, and ER or OPER to the error results.
		assertEquals(SyncResult.OK_PARAM, ResponseParser.parseResponse("OK,21,20"));
		assertEquals(SyncResult.OK_PARAM, ResponseParser.parseResponse("OPOK,VT1,1,2"));
		assertEquals(SyncResult.OK, ResponseParser.parseResponse("OK"));
		assertEquals(SyncResult.OPOK, ResponseParser.parseResponse("OPOK"));
		assertEquals(SyncResult.ER, ResponseParser.parseResponse("ER,1,2"));
		assertEquals(SyncResult.OPER, ResponseParser.parseResponse("OPER"));
	}

	@Test
	public void valuesFormatPerTypeAndUnits() {
		// The third argument picks the form: under 0x27, 21 prints in degrees, and under 0x24, 30
		// prints OFF. formatValueDecimal turns 150 into 22.5 under 0x27.
		assertEquals("21 ºC", ResponseParser.formatValue(21, 199, 0x27));
		assertEquals("OFF", ResponseParser.formatValue(30, 199, 0x24));
		assertEquals("22.5 ºC", ResponseParser.formatValueDecimal(150, 199, 0x27));
		assertEquals("OFF", ResponseParser.formatValue(2, 201, 0));
		assertEquals("0 %", ResponseParser.formatValue(2, 202, 0));
	}
}
