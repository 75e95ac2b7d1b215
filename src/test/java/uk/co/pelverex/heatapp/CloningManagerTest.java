/*
 * Checks that CloningManager.receiveClone, running on a worker thread, takes a configuration sent
 * as a UDP datagram to loopback port 6654 and writes it to the app database. The test thread keeps
 * sending until the receive finishes. It then reads back the Zone, Program and ProgramDayDB rows
 * to see zone 3 renamed and its heating program replaced.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.comms2.CursorUtils.SyncResult;

@RunWith(RobolectricTestRunner.class)
public class CloningManagerTest {

	/**
	 * One zone and one program day; the zone name holds a comma, and the SQL check expects it kept
	 * as sent.
	 */
	private static final String CONFIGURATION = "<configuration><zones>"
			+ "<zone><identifier>3</identifier><zonename>Kitchen, upstairs</zonename></zone></zones>"
			+ "<heatingprograms><heatingprogram><associatedheatingzoneid>3</associatedheatingzoneid>"
			+ "<heatingprogramstatus>2</heatingprogramstatus><dayofweek>1</dayofweek>"
			+ "<block1init>07:00:00</block1init><block1finish>09:30:00</block1finish>"
			+ "<block1command>21°C</block1command></heatingprogram></heatingprograms></configuration>";

	@Test
	public void aReceivedConfigurationRenamesZonesAndReplacesPrograms() throws Exception {
		NexhoApplication app = (NexhoApplication) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDatabase();
		ContentValues zone = new ContentValues();
		// Zone 3 exists beforehand as Z3 so that the rename can be seen.
		zone.put("identifier", 3);
		zone.put("name", "Z3");
		db.insertOrThrow("Zone", null, zone);

		ExecutorService receiver = Executors.newSingleThreadExecutor();
		// receiveClone blocks on its socket, so it runs on its own executor and its result comes
		// back through the Future.
		Future<SyncResult> result = receiver.submit(() -> new CloningManager(app, app).receiveClone());
		// The fixed prefix and the XML travel in one datagram, encoded as UTF-8 so the degree sign
		// is carried intact.
		byte[] chunk = (",,0,0,," + CONFIGURATION).getBytes("UTF-8");
		try (DatagramSocket sender = new DatagramSocket()) {
			// Resent until the receiver has bound its port and stops.
			while (!result.isDone()) {
				sender.send(new DatagramPacket(chunk, chunk.length, InetAddress.getLoopbackAddress(), 6654));
				Thread.sleep(100);
			}
		}
		receiver.shutdown();

		// get() rethrows anything receiveClone threw, wrapped in an ExecutionException.
		assertEquals(SyncResult.OK, result.get());
		try (Cursor c = db.rawQuery("SELECT name FROM Zone WHERE identifier = 3", null)) {
			c.moveToFirst();
			assertEquals("Kitchen, upstairs", c.getString(0));
		}
		try (Cursor c = db.rawQuery("SELECT p.status, d.dayOfWeek, d.block1Init, d.block1Finish, d.block1Command"
				+ " FROM Program p JOIN ProgramDayDB d ON d.associatedProgram = p.id WHERE p.associatedZone = 3", null)) {
			c.moveToFirst();
			assertEquals(2, c.getInt(0));
			assertEquals(1, c.getInt(1));
			// Times are stored as minutes since midnight: 07:00 gives 7*60 = 420, 09:30 gives
			// 9*60+30 = 570, and the command 21°C is stored as 21.
			assertEquals(420, c.getInt(2));
			assertEquals(570, c.getInt(3));
			assertEquals(21, c.getInt(4));
		}
	}
}
