/*
 * Checks, through the app's database under Robolectric, that reading program 7's days keeps only
 * days whose first block is used, and cuts each kept day at its first unused block, marked -1.
 */
package uk.co.pelverex.heatapp.programs;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.pelverex.heatapp.NexhoApplication;

@RunWith(RobolectricTestRunner.class)
public class ProgramDayTest {

	@Test
	public void aDayKeepsItsBlocksUpToTheFirstUnusedOne() {
		SQLiteDatabase db = ((NexhoApplication) RuntimeEnvironment.getApplication()).getDatabase();
		String insert = "INSERT INTO ProgramDayDB (associatedProgram, dayOfWeek, block1Command, block1Init, block1Finish,"
				+ " block2Command, block2Init, block2Finish, block3Command, block3Init, block3Finish) VALUES ";
		// Block 3 is set here but follows the unused block 2, so the assertion expects it read
		// back as -1.
		db.execSQL(insert + "(7, 2, 21, 420, 540, -1, -1, -1, 20, 600, 660)");
		// This day starts with an unused block, so the test expects it left out even though block
		// 2 is set.
		db.execSQL(insert + "(7, 4, -1, -1, -1, 20, 600, 660, -1, -1, -1)");
		// This row belongs to program 8, so it must not appear in the result for program 7.
		db.execSQL(insert + "(8, 5, 21, 420, 540, -1, -1, -1, -1, -1, -1)");

		List<ProgramDay> days = ProgramDay.getProgramDays2(db, 7);
		assertEquals(1, days.size());
		ProgramDay day = days.get(0);
		assertEquals("2 21 420 540 -1 -1", day.dayOfWeek + " " + day.block1Command + " " + day.block1Init + " "
				+ day.block1Finish + " " + day.block2Command + " " + day.block3Command);
	}
}
