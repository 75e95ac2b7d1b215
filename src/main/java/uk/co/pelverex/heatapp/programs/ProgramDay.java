package uk.co.pelverex.heatapp.programs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One day of a program, holding up to six time blocks. Every field starts at -1, so a block that
 * was never read stays marked as unused.
 */
public class ProgramDay implements Serializable {
	
	// Fields
	/** Block 1 init time. In minutes from the start of the day */
    public int block1Init;
    /** Block 1 finish time. In minutes from the start of the day */
    public int block1Finish;
    /** Block 1 command */
    public int block1Command;

    /** Block 2 init time. In minutes from the start of the day */
    public int block2Init;
    /** Block 2 finish time. In minutes from the start of the day */
    public int block2Finish;
    /** Block 2 command */
    public int block2Command;

    /** Block 3 init time. In minutes from the start of the day */
    public int block3Init;
    /** Block 3 finish time. In minutes from the start of the day */
    public int block3Finish;
    /** Block 3 command */
    public int block3Command;

    /** Block 4 init time. In minutes from the start of the day */
    public int block4Init;
    /** Block 4 finish time. In minutes from the start of the day */
    public int block4Finish;
    /** Block 4 command */
    public int block4Command;

    /** Block 5 init time. In minutes from the start of the day */
    public int block5Init;
    /** Block 5 finish time. In minutes from the start of the day */
    public int block5Finish;
    /** Block 5 command */
    public int block5Command;

    /** Block 6 init time. In minutes from the start of the day */
    public int block6Init;
    /** Block 6 finish time. In minutes from the start of the day */
    public int block6Finish;
    /** Block 6 command */
    public int block6Command;

    /** Day of week to which this program day belongs */
    public int dayOfWeek;
    
    
    
    // Methods
    /**
     * Constructor
     */
    public ProgramDay() {
    	// -1 marks an unset block. getProgramDays2 stops filling at the first missing block, so
    	// later blocks keep this value.
    	this.block1Init = -1;
    	this.block1Finish = -1;
    	this.block1Command = -1;
    	
    	this.block2Init = -1;
    	this.block2Finish = -1;
    	this.block2Command = -1;
    	
    	this.block3Init = -1;
    	this.block3Finish = -1;
    	this.block3Command = -1;
    	
    	this.block4Init = -1;
    	this.block4Finish = -1;
    	this.block4Command = -1;
    	
    	this.block5Init = -1;
    	this.block5Finish = -1;
    	this.block5Command = -1;
    	
    	this.block6Init = -1;
    	this.block6Finish = -1;
    	this.block6Command = -1;
    	
    	this.dayOfWeek = -1;
    }
    
    
    
    /**
     * Get the program days associated to a program
     */
    public static List<ProgramDay> getProgramDays2(SQLiteDatabase db, int idProgram) {
    	
    	// Local vars
    	Cursor c = null;
    	List<ProgramDay> daysList = new ArrayList<ProgramDay>();
    	// The getInt indexes below depend on this order: command, init and finish for each block,
    	// then dayOfWeek at index 18.
    	String[] cols = {"block1Command",
    			"block1Init",
    			"block1Finish",
    			"block2Command",
    			"block2Init",
    			"block2Finish",
    			"block3Command",
    			"block3Init",
    			"block3Finish",
    			"block4Command",
    			"block4Init",
    			"block4Finish",
    			"block5Command",
    			"block5Init", 
    			"block5Finish",
    			"block6Command",
    			"block6Init",
    			"block6Finish",
    			"dayOfWeek"};
    	String sel = "associatedProgram=" + idProgram;
    	// "1" is the position of a result column, so rows are sorted by block1Command and not by
    	// dayOfWeek.
    	String orderBy = "1 ASC";

    	try {
    		c = db.query("ProgramDayDB", cols, sel, null, null, null, orderBy);

    		if(c != null && c.moveToFirst()) {

            	int dayOfWeek, cmd;
    			do {

                    ProgramDay pd = new ProgramDay();

                    /* DAY OF WEEK */
                    dayOfWeek = c.getInt(18);
                    // A row with a negative day is dropped completely.
                    if(dayOfWeek < 0)
                        continue;
                    pd.dayOfWeek = dayOfWeek;

                    // Block 1
                    cmd = c.getInt(0);
                    // A day whose first block has a negative command is never added to the list.
                    // For later blocks, the day is added with the blocks read so far.
                    if(cmd < 0)
                        continue;
                    pd.block1Command = cmd;
                    pd.block1Init = c.getInt(1);
                    pd.block1Finish = c.getInt(2);


                    // Block 2
                    cmd = c.getInt(3);
                    // The first negative command ends the day. Blocks stored after it in the row
                    // are ignored and stay at -1.
                    if(cmd < 0) {
                        daysList.add(pd);
                        continue;
                    }
                    pd.block2Command = cmd;
                    pd.block2Init = c.getInt(4);
                    pd.block2Finish = c.getInt(5);


                    // Block 3
                    cmd = c.getInt(6);
                    if(cmd < 0) {
                        daysList.add(pd);
                        continue;
                    }
                    pd.block3Command = cmd;
                    pd.block3Init = c.getInt(7);
                    pd.block3Finish = c.getInt(8);


                    // Block 4
                    cmd = c.getInt(9);
                    if(cmd < 0) {
                        daysList.add(pd);
                        continue;
                    }
                    pd.block4Command = cmd;
                    pd.block4Init = c.getInt(10);
                    pd.block4Finish = c.getInt(11);


                    // Block 5
                    cmd = c.getInt(12);
                    if(cmd < 0) {
                        daysList.add(pd);
                        continue;
                    }
                    pd.block5Command = cmd;
                    pd.block5Init = c.getInt(13);
                    pd.block5Finish = c.getInt(14);
                    
                    
                    // Block 6
                    cmd = c.getInt(15);
                    if(cmd < 0) {
                        daysList.add(pd);
                        continue;
                    }
                    pd.block6Command = cmd;
                    pd.block6Init = c.getInt(16);
                    pd.block6Finish = c.getInt(17);

                    // Reached only when all six blocks have a command of 0 or more.
                    daysList.add(pd);

                } while (c.moveToNext());
            }

    	} catch (Exception e) {
    		Log.e("ProgramDay", "Excepcion en getProgramDays(): " + e.getMessage());
    		// On any failure the days already read are discarded. An error therefore looks the
    		// same to callers as a program with no days.
    		daysList.removeAll(daysList);
    	} finally {
    		if(c != null && !c.isClosed())
    			c.close();
    	}
    	
    	return daysList;
    	
    }

}
