package uk.co.pelverex.heatapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ControllerStandIn;
import uk.co.pelverex.heatapp.comms.UdpClient;

/**
 * For Robolectric tests: the controller stand-in on a free port of 127.0.0.1, the app's comms
 * pointed at it in LAN mode, and AsyncTasks queued so that {@link #settle()} runs them.
 */
public class ControllerRule extends ExternalResource {
	public ControllerStandIn controller;
	public NexhoApplication app;
	private PausedExecutorService background;
	private final String host;
	private final int port;

	public ControllerRule() {
		this("127.0.0.1", 0);
	}

	/**
	 * Port 0 starts the stand-in on a free port of host; another port means the stand-in already runs
	 * there (another process), and controller is a copy of its default state that does not listen.
	 */
	public ControllerRule(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	protected void before() throws Throwable {
		controller = port == 0 ? ControllerStandIn.start(host, 0, null) : new ControllerStandIn();
		app = (NexhoApplication) RuntimeEnvironment.getApplication();
		app.getComms();
		app.connect(host, port == 0 ? controller.getPort() : port, UdpClient.ConnectionType.LAN);
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Override
	protected void after() {
		controller.close();
		background.shutdownNow();
	}

	/** Writes the stand-in's zones and modules into the database, as a synchronisation would. */
	public void storeInstallation() {
		SQLiteDatabase db = app.getDatabase();
		for (int zone : controller.heatingZones()) {
			addZone(db, "Zone", zone);
			for (int type : new int[] {199, 201, 202}) {
				for (int i = 0; i < controller.moduleCount(type, zone); i++) {
					addModule(db, "Module", type, zone);
				}
			}
		}
		for (int zone : controller.loadZones()) {
			addZone(db, "ZoneLoad", zone);
			for (int i = 0; i < controller.moduleCount(200, zone); i++) {
				addModule(db, "ModuleLoad", 200, zone);
			}
		}
	}

	/** The phone on Wi-Fi (Robolectric starts it without). */
	public static void wifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Wi-Fi connected, the stand-in's installation stored and this app installed on it (ids, sync id). */
	public void installed(int idA) {
		wifi(app);
		storeInstallation();
		ContentValues cv = new ContentValues();
		cv.put("instalationIdA", idA);
		cv.put("instalationIdB", controller.getIdB());
		cv.put("synchronizationId", controller.getSyncId());
		app.getDatabase().insertOrThrow("General", null, cv);
	}

	/** The query's rows, columns joined by ':' and rows by ' '. */
	public String rows(String sql) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = app.getDatabase().rawQuery(sql, null)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++)
					sb.append(i == 0 ? "" : ":").append(c.getString(i));
				sb.append(' ');
			}
		}
		return sb.toString().trim();
	}

	private static void addZone(SQLiteDatabase db, String table, int zone) {
		ContentValues cv = new ContentValues();
		cv.put("identifier", zone);
		cv.put("name", "Z" + zone);
		db.insertOrThrow(table, null, cv);
	}

	private static void addModule(SQLiteDatabase db, String table, int type, int zone) {
		ContentValues cv = new ContentValues();
		cv.put("moduleType", type);
		cv.put("associatedZone", zone);
		db.insertOrThrow(table, null, cv);
	}

	/** Runs queued AsyncTasks and the main looper until neither has work left. */
	public void settle() {
		do {
			shadowOf(getMainLooper()).idle();
		} while (background.runAll() > 0);
		shadowOf(getMainLooper()).idle();
	}

	/** Settles until the condition holds (work on plain threads too), failing after ten seconds. */
	public void settleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (settle(); !condition.getAsBoolean(); settle()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not reached in ten seconds");
			}
			Thread.sleep(20);
		}
	}
}
