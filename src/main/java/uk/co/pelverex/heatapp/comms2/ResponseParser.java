/*
 * Builds text commands for a zone device by its code, 199 to 202, classifies reply prefixes as
 * SyncResult values, and converts levels and raw values to device codes or display text. The
 * three-argument constructor and buildCommand build a query, and the four-argument constructor
 * builds an order; both store the result in command, which getCommand returns. The static helpers
 * need no instance.
 */
package uk.co.pelverex.heatapp.comms2;

import uk.co.pelverex.heatapp.comms2.CursorUtils.MessageType;
import uk.co.pelverex.heatapp.comms2.CursorUtils.SyncResult;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class ResponseParser {
	private String command;
	private int code;
	private Zone device;
	private int value;
	private int level;
    
	public ResponseParser(int value, Zone device, int code) {	
		this.device = device;
		this.value = value;
		this.code = code;
		setType(MessageType.QUERY);

    	// Example: code 200, identifier 7, value 3 gives R#200#7#3#0#0*?N/; code 199 leaves out
    	// the code and ends in *?T/, and any other code leaves command null.
    	switch (code) {
		case 199:
			command = "R#" + device.getIdentifier() + "#" + value + "#0#0*?T/";
			break;
		case 200:
		case 201:
		case 202:
			command = "R#" + code + "#" + device.getIdentifier() + "#" + value + "#0#0*?N/";
			break;
		}
    }

	public ResponseParser(int value, Zone device, int code, int level) {
		this.device = device;
		this.value = value;
		this.level = level;
		this.code = code;
		setType(MessageType.ORDER);
		
		// Codes 199 and 200 send the level as given, and 201 and 202 send its level code; level 50
		// on code 202 gives D#202#7#3#0#0*M#10/, and a level with no case puts -1 in the command.
		switch (code) {
		case 199:
			command = "D#" + device.getIdentifier() + "#" + value + "#0#0*T" + level + "/";
			break;
			
		case 200:
			command = "D#" + code + "#" + device.getIdentifier() + "#" + value + "#0#0*Q#" + level + "/";
			break;
			
		case 201:
			command = "D#" + code + "#" + device.getIdentifier() + "#" + value + "#0#0*L#" + toLevelCode(level) + "/";
			break;
			
		case 202:
			command = "D#" + code + "#" + device.getIdentifier() + "#" + value + "#0#0*M#" + toLevelCode(level) + "/";
			break;
		}
	}

	public static SyncResult parseResponse(String response) {
		
		// The comma forms are tested before the bare prefixes, because OK and OPOK would also
		// match them; a reply with no known prefix gives OPER.
		if (response.startsWith("OK,"))
			return SyncResult.OK_PARAM;
		else if (response.startsWith("OPOK,"))
			return SyncResult.OK_PARAM;
		else if (response.startsWith("OK"))
			return SyncResult.OK;
		else if (response.startsWith("OPOK"))
			return SyncResult.OPOK;
		else if (response.startsWith("ER"))
			return SyncResult.ER;
		else
			return SyncResult.OPER;
		
	}
	
	public void setType(MessageType type) {
	}
	
	/**
	 * Rebuilds the query from the current value and device, so it reflects setValue and setDevice
	 * and replaces an order built by the constructor.
	 */
	public String buildCommand() {
    	switch (code) {
		case 199:
			command = "R#" + device.getIdentifier() + "#" + value + "#0#0*?T/";
			break;
		case 200:
		case 201:
		case 202:
			command = "R#" + code + "#" + device.getIdentifier() + "#" + value + "#0#0*?N/";
			break;
		}
    	
    	return command;
	}
	
	/**
	 * Levels 10 to 90 map to level / 10 + 5, so 70 gives 12; 100 and 0 give 1 and 2 for code 201,
	 * and 15 and 5 for any other code; toLevelCode applies the same table with the stored code.
	 */
	public static int toLevelCodeFor(int level, int code) {
		
		switch(level) {
		case 100:
			return code==201?1:15;
		case 90:
			return 14;
		case 80:
			return 13;
		case 70:
			return 12;
		case 60:
			return 11;
		case 50:
			return 10;
		case 40:
			return 9;
		case 30:
			return 8;
		case 20:
			return 7;
		case 10:
			return 6;
		case 0:
			return code==201?2:5;

		default:
			return -1;
		}
	}
	
	public int toLevelCode(int level) {
		
		switch(level) {
		case 100:
			return code==201?1:15;
		case 90:
			return 14;
		case 80:
			return 13;
		case 70:
			return 12;
		case 60:
			return 11;
		case 50:
			return 10;
		case 40:
			return 9;
		case 30:
			return 8;
		case 20:
			return 7;
		case 10:
			return 6;
		case 0:
			return code==201?2:5;

		default:
			return -1;
		}
	}

	public static String formatValue(int value, int code, int type) {
		
		switch (code) {
		case 199:
			// Types 0x24 and 0x88 need more than 0x20 to show a value, e.g. 68 with type 0x24
			// gives 68 ºF; any other type shows a value above 0 as it is.
			switch (type) {
			case 0x24:
			case 0x88:
				// Fahrenheit
				if (value > 0x20)
					return String.valueOf(value) + " ºF";
				else
					return "OFF";
			default:
				// Celsius
				if (value > 0)
					return String.valueOf(value) + " ºC";
				else
					return "OFF";
			}

		case 200:
			if (value == 1)
				return "ON";
			else
				return "OFF";

		default:	// Level
			// 0, 2 and 4 read OFF for code 201 and 0 % otherwise; 1 and 3 read 100 %; every other
			// value gives itself with a percent sign, so 35 gives 35 %.
			switch(value) {
			case 0:
			case 2:
			case 4:
				if (code == 201)
					return "OFF";
				return "0 %";
			case 1:
			case 3:
				return "100 %";
			case 10:
				return "10 %";
			case 20:
				return "20 %";
			case 30:
				return "30 %";
			case 40:
				return "40 %";
			case 50:
				return "50 %";
			case 60:
				return "60 %";
			case 70:
				return "70 %";
			case 80:
				return "80 %";
			case 90:
				return "90 %";
			case 100:
				return "100 %";
			}
			
			return value + " %";
		}
			
	}

	public static String formatValueDecimal(int value, int code, int type) {
		
		switch (code) {
		case 199:
			switch (type) {
			case 0x24:
			case 0x88:
				// Fahrenheit
				if (value > 0x20)
					return String.valueOf(value) + " ºF";
				else
					return "OFF";
			default:
				// Celsius
				if (value > 0) {
					// Uses a double, so 20 shows as 20.0 ºC; from 0x80 up, 127.5 is taken off, so
					// 0xA5 (165) shows as 37.5 ºC.
					double tempValue = value;

					// Values from 0x80 up carry a half degree
					if (value >= 0x80)
						tempValue -= 127.5;

					return String.valueOf(tempValue) + " ºC";
				} else {
					return "OFF";
				}
			}

		case 200:
			if (value == 1)
				return "ON";
			else
				return "OFF";

		default:	// Level
			switch(value) {
			case 0:
			case 2:
			case 4:
				if (code == 201)
					return "OFF";
				return "0 %";
			case 1:
			case 3:
				return "100 %";
			case 10:
				return "10 %";
			case 20:
				return "20 %";
			case 30:
				return "30 %";
			case 40:
				return "40 %";
			case 50:
				return "50 %";
			case 60:
				return "60 %";
			case 70:
				return "70 %";
			case 80:
				return "80 %";
			case 90:
				return "90 %";
			case 100:
				return "100 %";
			}
			
			return value + " %";
		}
			
	}

	public String getCommand() {
		return command;
	}

	public int getValue() {
		return value;
	}

	public Zone getDevice() {
		return device;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public void setDevice(Zone device) {
		this.device = device;
	}

}
