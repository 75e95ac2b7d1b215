/*
 * Builds consumption and reset request strings for a zone block, and turns a comma-separated
 * consumption reply into scaled readings. The time lapse chosen at construction picks both the
 * command letter and how many readings the reply must carry, so requestConsumption and
 * parseConsumption on one object agree.
 */
package uk.co.pelverex.heatapp.comms2;

import android.util.Log;

import uk.co.pelverex.heatapp.comms2.CursorUtils.MessageType;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.consumption.TimeLapse;

public class ModuleRequest extends Message2 {
	private TimeLapse lapse = TimeLapse.WEEK;

	public ModuleRequest(int code, Zone device, int block, TimeLapse lapse) {
		super(code, MessageType.QUERY, device, block);
		
		this.lapse = lapse;
	}

	/**
	 * Example: code 201, identifier 7, block 3, WEEK gives "R#200#7#3#0#0*?UD/". The command is
	 * stored through setCommand.
	 */
	public void requestConsumption(int block) {
		String appendHeader;
		String cmdCode;
		if (lapse == TimeLapse.SIX_MONTHS) {
			cmdCode = "M";
		} else {
			cmdCode = "D";
		}
		
		// Any code but 199 gets the fixed R#200# header, so 200, 201 and 202 all send 200; code
		// 199 puts the identifier straight after R#.
		if (getCode() != 199)
			appendHeader = "R#" + 200 + "#";
		else
			appendHeader = "R#";
			
		String cmd = appendHeader + getDevice().getIdentifier()
							+ "#" + block + "#" + "0#0" + "*?U" + cmdCode + "/";
		
		setCommand(cmd);
	}

	/**
	 * Same addressing as requestConsumption, with the fixed suffix *UDEL/ in place of the query,
	 * e.g. code 199, identifier 7, block 2 gives R#7#2#0#0*UDEL/.
	 */
	public void requestReset(int block) {
		String appendHeader;
		
		if (getCode() != 199)
			appendHeader = "R#" + 200 + "#";
		else
			appendHeader = "R#";
			
		String cmd = appendHeader + getDevice().getIdentifier()
							+ "#" + block + "#" + "0#0" + "*UDEL/";
		
		setCommand(cmd);
	}
	
	public double[] parseConsumption(String response) {
		if (response == null)
			return null;
		
		// Field 0 is skipped, field 1 is the coefficient and the readings follow: eight for WEEK,
		// seven for SIX_MONTHS; extra fields are ignored.
		String parts[] = response.split(",");
		int[] items = null;
		int coeff = 0;
		
		try {
			switch (lapse) {
			case WEEK:
				if (parts.length < 10)
					return null;

				coeff = Integer.parseInt(parts[1]);
				// items is assigned only after every field parses, so one bad number leaves it
				// null and the method returns null.
				items = new int[] { 
						Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
						Integer.parseInt(parts[4]), Integer.parseInt(parts[5]),
						Integer.parseInt(parts[6]), Integer.parseInt(parts[7]),
						Integer.parseInt(parts[8]), Integer.parseInt(parts[9]) };
				break;
				
			case SIX_MONTHS:
				if (parts.length < 9)
					return null;
				
				coeff = Integer.parseInt(parts[1]);
				items = new int[] { 
						Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
						Integer.parseInt(parts[4]), Integer.parseInt(parts[5]),
						Integer.parseInt(parts[6]), Integer.parseInt(parts[7]),
						Integer.parseInt(parts[8]) };
				break;
				
			default:
				Log.e("ConsumptionMessage", "processResponse: lapse " + lapse);
			}
		} catch (NumberFormatException e) {
			// Malformed numbers leave no values to return
		} catch (Exception e) {
			Log.e("ConsumptionMessage", "processResponse", e);
		}

		// Example: coefficient 500 gives factor 0.5, and a reading of 120 becomes 120 × 6 / 60 ×
		// 0.5 = 6.0.
		double factor = ((double)coeff)/1000.0;
		
		if (items != null) {
			int size = items.length;
			double[] values = new double[size];
			
			for (int i=0; i < size; i++) {
				// Each reading is scaled by 6/60 and the coefficient
				values[i] = (items[i] * 6.0 / 60.0 * factor);
			}
			return values;
		}
		
		return null;
	}

}
