package uk.co.pelverex.heatapp.programs;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ProgramBlock implements Serializable {
	
	
	// Fields
	/** Position of this block in its day, 0 to 5 */
	private int index;
	/** Type of block */
	public int type;
	/** Value of the block */
	public int value;
	/** Start time */
	public int startHour;
	public int startMinute;
	/** End time */
	public int endHour;
	public int endMinute;
	/** Indicates whether the block has been set manually by the user */
	public boolean manual;
	
	
	// Methods
	/**
	 * Empty block
	 */
	public ProgramBlock(int index, int type, int value) {
		
		this.index = index;
		this.type = type;
		this.value = value;
		
		// Not manually set
		this.manual = false;
		
	}
	
	
	/**
	 * Constructor. Initializes all fields manually, receiving them from parameters
	 */
	public ProgramBlock(int index, int type, int value, int startH, int startM, int endH, int endM, boolean m) {
		
		this.index = index;
		this.type = type;
		this.value = value;
		this.startHour = startH;
		this.startMinute = startM;
		this.endHour = endH;
		this.endMinute = endM;
		this.manual = m;
		
	}
	
	
	/**
	 * Returns how many minutes lie between the two times specified in the parameters (1st - 2nd)
	 */
	public static int minutesBetween(int h1, int m1, int h2, int m2) {
		// Positive when the first time is later. For example, (10, 30, 8, 0) gives 630 − 480 =
		// 150.
		return (h1*60 + m1) - (h2*60 + m2);
	}
	
	
	/**
	 * Returns the number of minutes since the beginning of the day for the end time
	 */
	public int getEndMinutes() {
		return ((this.endHour * 60) + this.endMinute);
	}
	
	
	/**
	 * Returns the number of minutes since the beginning of the day for the start time
	 */
	public int getStartMinutes() {
		return ((this.startHour * 60) + this.startMinute);
	}
	
	
	/**
	 * Sets the value and the start and end times from minutes since the beginning of the day.
	 * An end of 0 stands for the end of the day
	 */
	public void setFromMinutes(int value, int from, int to) {
		
		// Fill it
		this.value = value;
		// Start
		this.startHour  = from / 60;
		this.startMinute = from % 60;
		// End
		if(to == 0)
			to = 1440;
		this.endHour = to / 60;
		this.endMinute = to % 60;
		
		// Mark as manually set
		this.manual = true;
		
	}


	/**
	 * Sets the values of this program block
	 */
	public void setValues(int value, int sh, int sm, int eh, int em, boolean manual) {
		
		// Fill it
		this.value = value;
		// Start
		this.startHour = sh;
		this.startMinute = sm;
		// End
		this.endHour = eh;
		this.endMinute = em;
		// Mark as manually set
		this.manual = manual;
		
	}

	
	/**
	 * Sets the times of the block
	 */
	public void setTimes(int sh, int sm, int eh, int em, boolean manual) {
		
		// Start
		this.startHour = sh;
		this.startMinute = sm;
		// End
		this.endHour = eh;
		this.endMinute = em;
		// Mark as manually set
		this.manual = manual;
		
	}


	/**
	 * Returns the proper representation of the block value
	 */
	public String formatValue(int type, boolean temperaturesAsfloat) {
		
		// The block's own type selects the format. The type parameter only matters for 199, where
		// 36 and 136 choose Fahrenheit.
		switch(this.type) {
		
			/* Temperature */
			case 199:
				
				switch(type) {
				
				/* Fahrenheit */
				case 36:
				case 136:
					// Fahrenheit values of 32 or below are shown as OFF.
					if(this.value > 32)
						return String.valueOf(this.value) + " ºF";
					else
						return "OFF";
						
				default:
					if(this.value > 0) {
						if(temperaturesAsfloat) {
							double value = this.value;
							// Values of 0x80 and above carry an extra half degree. For example,
							// 149 gives 149 − 128 + 0.5 = "21.5 ºC", while 21 gives "21.0 ºC".
							if(value >= 0x80) {
								value -= 0x80;
								value += 0.5;
							}
							return String.valueOf(value) + " ºC";
						} else
							return String.valueOf(this.value) + " ºC";
					} else
						return "OFF";
				}
				
			/* Binary (ON/OFF) */
			case 200:
			case 232:
				
				if(this.value == 1)
					return "ON";
				else
					return "OFF";

			/* Percentage */
			default:
							
				// Codes outside 1–15 give an empty string.
				switch(this.value) {
				
					case 1: return "100 %";
					case 2: return "OFF";
					case 3: return "100 %";
					case 4: return "OFF";
					case 5: return "0 %";
					case 6: return "10 %";
					case 7: return "20 %";
					case 8: return "30 %";
					case 9: return "40 %";
					case 10: return "50 %";
					case 11: return "60 %";
					case 12: return "70 %";
					case 13: return "80 %";
					case 14: return "90 %";
					case 15: return "100 %";
					default:
						return "";
				}
			
			
		}
		
	}
	
	
	/**
	 * Returns whether this block was set manually by the user
	 */
	public boolean isManual() {
		return manual;
	}


	public int getIndex() {
		return index;
	}


	public void setManual(boolean manual) {
		this.manual = manual;
	}


	/**
	 * Sets the end time
	 */
	public void setEnd(int h, int m) {
		this.endHour = h;
		this.endMinute = m;
	}


	/**
	 * Sets the start time
	 */
	public void setStart(int h, int m) {
		this.startHour = h;
		this.startMinute = m;
	}


	/**
	 * Computes the end time from the start time
	 */
	public void deriveEndFromStart() {
		
		// Proceed
		int start = this.startHour*60 + this.startMinute;
		this.endHour = (start+15) / 60;
		this.endMinute = (start+15) % 60;
		
	}


	/**
	 * Computes the start time from the end time
	 */
	public void deriveStartFromEnd() {
		
		// Proceed
		int end = this.endHour*60 + this.endMinute;
		this.startHour = (end-15) / 60;
		this.startMinute = (end-15) % 60;
		
	}

	
}
