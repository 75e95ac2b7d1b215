/*
 * Downloads the heating programs of a list of zones from the device and stores them in the local
 * database. start keeps the context, application, zones and result handler in static fields,
 * builds an error dialog and a confirmation dialog, then runs SyncTask in mode 0. Mode 0 sends
 * "OPS1/", reads a sync id from the reply and compares it with programsClimaSyncId in the General
 * table. When they match, the handler gets 42. Otherwise the confirmation dialog is shown: yes
 * runs SyncTask in mode 1, which deletes and re-downloads each zone's program and its seven days
 * and reports 43, and no sends 45. Errors send 44. Both task runs read the static fields set by
 * start, so start must run first.
 */
package uk.co.pelverex.heatapp.programs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

import uk.co.pelverex.heatapp.NexhoApplication;
import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class ProgramSync2 {
	
	
	// Fields
	private static int syncId;
	/**
	 * Must be an Activity: it is cast to reach the application, to run code on the UI thread and
	 * to own the dialogs.
	 */
	private static Context context;
	private static NexhoApplication app;
	private static List<Zone> zones;
	/**
	 * One shared builder; each error path sets its title and message before calling
	 * showErrorDialog.
	 */
	private static AlertDialog.Builder errorDialog;
	private static AlertDialog.Builder confirmDialog;
	/**
	 * Receives the result codes: 42 up to date, 43 synchronized, 44 error, 45 resync rejected by
	 * the user.
	 */
	private static Handler handler;
	
	
	
	/**
	 * Starts the synchronization of programs
	 */
	public static void start(Context ctx, Handler resultHandler, List<Zone> zoneList) {
		
		// Returns without starting a task or notifying the handler.
		if(ctx == null || zoneList == null || zoneList.isEmpty())
			return;
		
		// Set fields
		context = ctx;
		// Any Context that is not an Activity throws ClassCastException here.
		app = (NexhoApplication) ((Activity)context).getApplication();
		zones = zoneList;
		handler = resultHandler;
		
		// Error dialog
		errorDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		// OK only closes the dialog.
		errorDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { }
        });
		
		// Resynchro dialog
		confirmDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		confirmDialog.setTitle(R.string.resynchronization_title);
		confirmDialog.setMessage(R.string.resynchronization_programs_msg);
		// Yes starts a second task in mode 1, which downloads every zone's programs.
		confirmDialog.setPositiveButton(R.string.yes_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Do resync
				new SyncTask().execute(1);

			}
        });
		// No only tells the handler, with 45, and downloads nothing.
		confirmDialog.setNegativeButton(R.string.no_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				// Notify that the resync was rejected
				handler.sendEmptyMessage(45);
					
			}
		});
		// Mode 0 only checks whether the stored sync id matches the device's.
		new SyncTask().execute(0);
		
	}
	
	
	
	
	/**
	 * Checks if the programs should be resynchronized.
	 * Returns 0 if they are up to date, 1 if they should be resynchronized and 2 on error
	 */
	private static int checkSyncState() {
		
		// Local vars
		Cursor c = null;
		int ret = 0;
		
		try {
			
			// Get the last known synchronization ID
			String[] cols = {"programsClimaSyncId"};
			c = app.getDatabase().query("General", cols,
					null, null, null, null, null);
			// An empty General table counts as out of date.
			if(!c.moveToFirst())
				return 1;
			int climaSyncId = c.getInt(0);
			// A negative stored id never matches. For example, stored -1 with device id 7 gives 1,
			// and stored 7 with device id 7 gives 0.
			if(climaSyncId >= 0 && climaSyncId == syncId)
				ret = 0;
			else
				ret = 1;
			
		} catch(Exception e) {
			// Any database failure, including a null cursor, yields 2.
			e.printStackTrace();
			ret = 2;
		} finally {
			if(c != null && !c.isClosed())
				c.close();
		}
		
		return ret;
		
	}
	
	
	
	
	/**
	 * Called from doInBackground, so the show has to be posted to the UI thread.
	 */
	private static void showErrorDialog() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				errorDialog.show();
			}
		});
	}
	
	
	
	/**
	 * Checks and performs the synchronization of programs in background
	 */
	private static class SyncTask extends AsyncTask<Integer, Integer, Integer> {

		
		// Fields
		private ProgressDialog progressDialog;
		private int mode;
		
		
		/**
		 * Constructor
		 */
		public SyncTask() {
			
			super();
			
			// Init vars
			progressDialog = null;
			
		}
		
		
		
		/**
		 * Executed on UI thread
		 */
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
		
		
		/**
		 * Executed on background thread
		 */
		protected Integer doInBackground(Integer... params) {
			
			// Local vars
			String[] data;
			String resp;
			
			this.mode = params[0];
			switch(this.mode) {
				
				// Check synchronization state
				case 0:
					
					// Progress 0 makes onProgressUpdate show the checking dialog on the UI thread.
					publishProgress(0);
					
					// Send command
					resp = app.getComms().sendCommand("OPS1/", 3, 5000);
					// A null reply is treated as a failed connection.
					if(resp == null) {
						errorDialog.setTitle(R.string.impossible_conn);
						errorDialog.setMessage(R.string.check_conn);
						showErrorDialog();
						return 44;
					}
					
					data = resp.split(",");
					
					// Parse response
					switch(ResponseParser.parseResponse(resp)) {

						case OK_PARAM:
							// Index 3 of the comma-split reply holds the sync id. A shorter or
							// non-numeric reply falls into the catch and reports a command error.
							try {
								
								// Get sync.iD
								syncId = Integer.parseInt(data[3]);
								
								// Get how to proceed
								switch(checkSyncState()) {
									// Programs up to date
									case 0:
										// Programs up to date: the handler gets 42.
										return 42;
									// Ask the user for a resynchronization
									case 1:
										((Activity)context).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												confirmDialog.show();
											}
										});
										// A null result makes onPostExecute skip the handler. The
										// outcome comes later from the confirmation dialog's
										// buttons.
										return null;
									default:
										return 44;
								}
								
							} catch(Exception e) {
								errorDialog.setTitle(R.string.command_error_title);
								errorDialog.setMessage(R.string.command_error_msg);
								showErrorDialog();
								return 44;
							}
							
						default:
							errorDialog.setTitle(R.string.command_error_title);
							errorDialog.setMessage(R.string.command_error_msg);
							showErrorDialog();
							return 44;
							
					}
				
				// Synchronize
				case 1:
					
					// Progress 1 replaces the dialog with a horizontal bar whose maximum is the
					// number of zones.
					publishProgress(1);
					
					return syncPrograms();
					
				// Unknown
				default:
					
					return 44;
					
			}
			
		}
		
		
		
		/**
		 * Executed on UI thread
		 */
		protected void onProgressUpdate(Integer... values) {
			
			// Value 2 uses the bar created for value 1. syncPrograms publishes it only after mode
			// 1 has published 1.
			switch(values[0]) {
			
				// Check synchronization
				case 0:
					
					// Init checking dialog
					progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);
					progressDialog.setMessage(context.getString(R.string.checking_sync));
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
					progressDialog.show();
					break;
					
				// Init progress bar for save
				case 1:
					
					// Init dialog
					progressDialog = new ProgressDialog(context, R.style.MyDialogTheme);
					progressDialog.setMessage(context.getString(R.string.synchronizing));
					progressDialog.setCancelable(false);
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(zones.size());
					progressDialog.show();
					break;

				// Increase pb
				case 2:
					
					progressDialog.incrementProgressBy(1);
					break;
			
			}
			
		}
		
		
		
		/**
		 * Executed on UI thread
		 */
		protected void onPostExecute(Integer result) {
			
			try {
				
				// Errors while dismissing, such as when the activity is gone, are ignored.
				if(progressDialog != null)
					progressDialog.dismiss();
				
			} catch(Exception e) { }
			
			if(result != null)
				handler.sendEmptyMessage(result);
			
			super.onPostExecute(result);
			
		}
		
		
		
		/**
		 * Downloads the programs of every zone and stores them in the database
		 */
		private int syncPrograms() {
			
			// Loop through zones
			int id, prog_id, syncError = 0, numModules;
			String cmd, resp;
			Zone zone;
			ContentValues cv;
			for(Iterator<Zone> i = zones.iterator(); i.hasNext();) {
				
				zone = i.next();
				id = zone.getIdentifier();
				
				// Get number of modules
				numModules = app.getDatabaseHelper().countModules(199, id);
				// A zone with no modules of type 199 ends the whole sync with 44, and zones before
				// it are already rewritten.
				if(numModules <= 0) {
					Log.e("Program_aeroflow", "Error en getNumberOfModules(). numMod = " + numModules);
					return 44;
				}
				
				// The bar advances once per zone, before that zone's download, so it is full once
				// the last zone starts.
				publishProgress(2);
				
				// Delete old data
				if(!deleteZonePrograms(id)) {
					Log.e("Program_aeroflow", "Error en deleteData()");
					errorDialog.setTitle(R.string.op_err);
					errorDialog.setMessage(R.string.op_err);
					showErrorDialog();
					return 44;
				}
				
				// Insert Program
				cv = new ContentValues();
				cv.put("programType", 199);
				/* Get status */
				cmd = "R#" + String.valueOf(id) + "#1#0#0*?F/";
				resp = app.getComms().sendCommand(cmd, 5, 5000);
				if(resp == null) {
					errorDialog.setTitle(R.string.impossible_conn);
					errorDialog.setMessage(R.string.check_conn);
					showErrorDialog();
					return 44;
				}
				switch(ResponseParser.parseResponse(resp)) {
                    case OK_PARAM:
                        String[] res = resp.split(",");
                        // Status comes from the ninth field: above 11 gives 1, otherwise 2. A
                        // missing or non-numeric field is reported as a command error.
                        try {
                            if (Integer.parseInt(res[8]) > 11)
                                cv.put("status", 1);
                            else
                                cv.put("status", 2);
                        } catch(Exception e) {
                            errorDialog.setTitle(R.string.command_error_title);
                            errorDialog.setMessage(R.string.command_error_msg);
                            showErrorDialog();
                            return 44;
                        }
                        break;
                    // ER skips this zone without inserting a program and sets syncError, so the
                    // sync id is not saved; the loop moves on to the next zone.
                    case ER:
                        errorDialog.setMessage(String.format(context.getResources().getString(R.string.error_sync_programs),
                                zone.getName(), context.getString(R.string.temp)));
                        showErrorDialog();
                        syncError = 1;
                        continue;
                    // Any other reply still inserts the program, without a status.
                    default:
                        break;
                }
				/* Associated zone */
				cv.put("associatedZone", id);
				// The new row id links the day rows inserted below to this program.
				prog_id = (int) app.getDatabase().insert("Program", null, cv);
				
				// Get Program
				cmd = "R#" + String.valueOf(id) + "#1#0#0*?P";
				boolean insertedReally = false;
				dayLoop:
				for(int j = 0; j < 7; j++) {
					// One request per day, j from 0 to 6, with the day number appended; zone 4,
					// day 2 sends "R#4#1#0#0*?P2/".
					resp = app.getComms().sendCommand(cmd + String.valueOf(j) + "/", 5, 5000);
					if(resp == null) {
						errorDialog.setTitle(R.string.impossible_conn);
						errorDialog.setMessage(R.string.check_conn);
						showErrorDialog();
						return 44;
					}
					switch(ResponseParser.parseResponse(resp)) {
					
						case OK_PARAM:
							
							try {
								
								// Drops the first three characters of the reply before splitting
								// it into fields.
								String allData = resp.substring(3);
								String[] data = allData.split(",");
								
								cv = new ContentValues();
								
								// Init .dayOfWeek
								cv.put("dayOfWeek", j);
								
								int temp, hour, block = 0;
								// Up to six blocks of five fields each, starting at index 2:
								// command, start hour, start minute, end hour, end minute. Block
								// k/5 uses indexes 2+k to 6+k.
								for(int k = 0; k < (6 * 5); k += 5) {
									temp = Integer.parseInt(data[2 + k]);
									hour = Integer.parseInt(data[3 + k]);
									// A command above 240 or an hour above 23 ends the list, so
									// blocks after it are not read.
									if(temp > 240 || hour > 23)
										break;
									++block;
									cv.put("block" + String.valueOf(block) + "Command", temp);
									cv.put("block" + String.valueOf(block) + "Init", hour*60 + Integer.parseInt(data[4+k]));
									// An end of 00:00 is stored as 1440, the end of the day. For
									// example, 0 and 0 gives 1440, while 17 and 30 gives 1050.
									if((temp=(Integer.parseInt(data[5+k])*60+Integer.parseInt(data[6+k]))) == 0)
										temp = 1440;
									cv.put("block" + String.valueOf(block) + "Finish", temp);
								}
								// A day with no valid block gets no row.
								if(block != 0) {
									cv.put("associatedProgram", prog_id);
									app.getDatabase().insert("ProgramDayDB", null, cv);
									insertedReally = true;
								}
								
							} catch(NumberFormatException nfe) {
								nfe.printStackTrace();
								errorDialog.setTitle(R.string.command_error_title);
								errorDialog.setMessage(R.string.command_error_msg);
								showErrorDialog();
								return 44;
							}
							
							break;
							
						case ER:
							errorDialog.setMessage(String.format(context.getResources().getString(R.string.error_sync_programs), zone.getName(),
									context.getString(R.string.temp)));
							showErrorDialog();
							syncError = 1;
							// ER stops this zone's day loop but keeps the program row and any days
							// already stored.
							break dayLoop;
							
						default:
							errorDialog.setTitle(R.string.command_error_title);
							errorDialog.setMessage(R.string.command_error_msg);
							showErrorDialog();
							// Any other reply ends the whole sync with 44.
							return 44;
							
					}
					
				}
				
				/* Mark program as not synchronized if no block was received */
				if(!insertedReally) {
					// When no day had a block, the program gets status 0. The update matches every
					// type-199 program of the zone, and after the delete that is only the new one.
					cv = new ContentValues();
					cv.put("status", 0);
					app.getDatabase().update("Program", cv, "associatedZone=" + id + " AND programType=199", null);
				}
					
			}
			
			
			// Save sync Id
			if (syncError == 0) {
				cv = new ContentValues();
				// The sync id is stored only when no zone answered ER, so the next check asks to
				// resynchronize again.
				cv.put("programsClimaSyncId", syncId);
				app.getDatabase().update("General", cv, null, null);
			}
			
			// 43 is returned even when some zone answered ER.
			return 43;
			
		}
		
		
		
		/**
		 * Deletes the programs of the zone along with their days
		 */
		private boolean deleteZonePrograms(int zoneId) {
			
			// Local vars
			Cursor c = null;
			long id;
			
			try {
				
				String[] cols = {"id"};
				String sel = "associatedZone=? AND programType=?";
				String[] selArgs = {String.valueOf(zoneId),
						String.valueOf(199)};
				c = app.getDatabase().query("Program", cols, sel, selArgs, null, null, null);
				if(c != null && c.moveToFirst()) {
					
					do {
						
						// Each program's days are deleted before the program itself.
						id = c.getLong(0);
						
						/* Delete day */
						app.getDatabase().delete("ProgramDayDB",
								"associatedProgram=?",
								new String[] {String.valueOf(id)});
						
						/* Delete program */
						app.getDatabase().delete("Program",
								"id=?",
								new String[] {String.valueOf(id)});
						
					} while(c.moveToNext());
					
				}
				
			} catch(Exception e) {
				e.printStackTrace();
				// Any failure returns false, and rows deleted before the failure stay deleted.
				return false;
			} finally {
				if(c != null && !c.isClosed())
					c.close();
			}
			
			return true;
			
		}
		
		
		
	}
	
	
}
