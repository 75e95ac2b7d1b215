/*
 * TimeSlot is a serializable day, hour and minute with an enabled flag, and a slot built from just
 * a day starts disabled at 00:00. Static helpers format a time, turn a quarter-hour step into
 * minutes and translate module codes.
 */
package uk.co.pelverex.heatapp.comms.zone;

import java.io.Serializable;

public class TimeSlot implements Serializable {

    private int day;
    private int hour;
    private int minute;
    private boolean enabled;

    public TimeSlot(int day) {
        this.day = day;
        enabled = false;
        hour = 0;
        minute = 0;
    }

    /**
     * The hour is padded to two digits and a zero minute is written as "00", so hour 9 with minute
     * 30 gives "09:30".
     */
    public static String formatTime(int hour, int minute) {
        String m =(minute == 0)? "00" : minute + "";
        String h =(hour < 10)? "0" + hour : hour +"";
        return h + ":" + m;
    }
    
    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getDay() {
        return day;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setTime(int hour, int minute, boolean enabled) {
        this.hour = hour;
        this.minute = minute;
        this.enabled = enabled;
    }

    public TimeSlot(int day, int hour, int minute, boolean enabled) {
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.enabled = enabled;
    }

    /**
     * Steps 0 to 3 map to quarter hours, so step 2 gives 30; any other step falls through to 0.
     */
    public static int getMinutesForStep(int step) {
        int minutes = 0;

        switch (step) {
            case 0: {
                minutes = 0;
                break;
            }
            case 1: {
                minutes = 15;
                break;
            }
            case 2: {
                minutes = 30;
                break;
            }
            case 3: {
                minutes = 45;
                break;
            }
        }

        return minutes;
    }

    /**
     * Code 0 splits on subtype, becoming 41 for subtypes 36 and 136 and 5 otherwise. Code 3
     * becomes 1, code 4 becomes -1, and every other code passes through unchanged, so 7 stays 7.
     */
    public static int mapModuleCode(int code, int subtype) {
        int _code = 0;
        switch (code) {
            case 0: {
                if (subtype == 36 || subtype == 136) {
                    _code = 41;
                }
                else {
                    _code = 5;
                }
                break;
            }
            case 3: {
                _code = 1;
                break;
            }
            case 4: {
                _code = -1;
                break;
            }
            default:{
                _code = code;
                break;
            }
        }

        return _code;
    }

}
