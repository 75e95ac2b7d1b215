/*
 * Holds app-wide state: login and offline flags, the gateway host and port, the local SQLite
 * database and the UDP client. onCreate builds the database helper and the client up front and
 * catches any failure so startup continues. getDatabase, getDatabaseHelper and ensureDatabase
 * rebuild the helper or handle when it is null or closed. connect and startSession use the comms
 * field directly, so the client must already exist.
 */
package uk.co.pelverex.heatapp;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.UnknownHostException;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

public class NexhoApplication extends Application {
	private boolean loggedIn = false;
	private boolean offline = false;
	private String host = null;
	private int port = 0;
	private SQLiteDatabase database; // local sqlite database
	private UdpClient comms;
	private HeatAppDatabase databaseHelper;
	private Cursor lastCursor = null;
	public uk.co.pelverex.heatapp.KUtils.FirmwareVersionStore settings = null;

	public boolean isLoggedIn() {
		return this.loggedIn;
	}

	/**
	 * Builds the client lazily with the current port; if construction throws, the exception is
	 * printed and null can be returned.
	 */
	public UdpClient getComms() {
		try {
			if (comms == null) {
				comms = new UdpClient(
						IdPreferences.getUserId(this), port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return comms;
	}

	/**
	 * Builds a new helper only when none exists; otherwise it reopens through the existing helper
	 * when the handle is null or closed. Errors are printed, and the old or null handle is
	 * returned.
	 */
	public SQLiteDatabase getDatabase() {
		try {
			if (databaseHelper == null){
            	databaseHelper = new HeatAppDatabase(this); // make helper
            	database = databaseHelper.getDatabase();
            }
			else if (database == null || database.isOpen() == false){
				database = databaseHelper.getDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return database;
	}

	public HeatAppDatabase getDatabaseHelper() {
		if (databaseHelper == null){
        	databaseHelper = new HeatAppDatabase(this); // make helper
        	database = databaseHelper.getDatabase();
        }
		return databaseHelper;
	}

	public String getHost() {

		return host;
	}

	public int getPort() {

		return port;
	}

	public boolean isOffline() {
		return offline;
	}

	/**
	 * Unlike getDatabase, this replaces the helper as well whenever the handle is missing or
	 * closed; it returns false only when that rebuild throws.
	 */
	public boolean ensureDatabase() {
		try {
			if (databaseHelper == null || database == null || database.isOpen() == false){
            	databaseHelper = new HeatAppDatabase(this); // make helper
            	database = databaseHelper.getDatabase();
            }
			return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void connect(String address, int port,
			UdpClient.ConnectionType mode)
	throws UnknownHostException {
		comms.configure(address, port, mode);

	}

	/**
	 * Passes the stored port, so setPort must run first for a value other than 0.
	 */
	public void startSession() {
		comms.selectGateway(port);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	@Override
	public void onCreate() {
		try {
			
			databaseHelper = new HeatAppDatabase(this); // make helper
			database = databaseHelper.getDatabase(); // get HeatAppDatabase
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			comms = new UdpClient(
					IdPreferences.getUserId(this), port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		settings = new uk.co.pelverex.heatapp.KUtils.FirmwareVersionStore(this, this);
		ActivityLifecycleTracker.getInstance(this);
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		if (database != null && database.isOpen()) {
			database.close();
		}
		if (lastCursor != null && !lastCursor.isClosed()) {
			lastCursor.close();
		}
		super.onTerminate();
	}
}
