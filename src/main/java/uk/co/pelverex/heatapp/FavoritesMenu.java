/*
 * Lists up to five stored favorite commands for the module type given in the launching intent, and
 * sends the tapped favorite to each of its zones. onResume reloads the favorites from the database
 * into FavoritesAdapter each time and restores the scroll position that onPause saved. A tap
 * starts SendFavoriteTask, which queries off the UI thread and reports back through MenuHandler,
 * which calls showDialog on the UI thread. The task writes a title and message into the shared
 * alertBuilder before posting code 1, so that builder is state shared between the worker and the
 * UI.
 */
package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms2.UiUtils;

public class FavoritesMenu extends ListActivity {

	private NexhoApplication app = null;

	/**
	 * Carries results from SendFavoriteTask back to the UI thread.
	 */
	private MenuHandler handler;
	private AlertDialog.Builder alertBuilder;
	/**
	 * Read from the "ModuleType" intent extra; it picks the favorites table, the query filter, the
	 * ER message text and the row formatting.
	 */
	private int moduleType;
	private ArrayList<FavoriteEntry> favorites;
	private FavoritesAdapter adapter;
	/**
	 * Kept as a field so onDestroy can close whichever cursor loadFavorites opened last.
	 */
	private Cursor cursor;
	/**
	 * Stays -1 when the preference is unset; it is passed to formatStatusText for each row.
	 */
	private int heatingUnits;
	private int scrollPosition = 0;
	private int scrollOffset = 0;

	/**
	 * Holds the activity weakly, so a pending message does not keep a destroyed activity alive;
	 * such messages are dropped.
	 */
	static class MenuHandler extends Handler {
		private final WeakReference<FavoritesMenu> menuRef;

		MenuHandler(FavoritesMenu menu) {
			this.menuRef = new WeakReference<FavoritesMenu>(menu);
		}

		@Override
		public void handleMessage(Message msg) {
			final FavoritesMenu thisActivity = menuRef.get();

			if (thisActivity == null) {
				return;
			}
			thisActivity.showDialog(msg);
		}
	}

	/**
	 * The one builder is reused for every alert, so a title or message stays in place until
	 * something overwrites it.
	 */
	private void buildDialog() {
		alertBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

		alertBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Queries favorite numbers 1 to 5 one at a time; a favorite can have several rows, one per
	 * associated zone, but command and multipleZones come from its first row only. Slots with no
	 * rows are skipped, so the list can hold fewer than five entries. For example, two rows for
	 * favorite 2 with zones 3 and 7 give one entry with two zones. Any exception makes it return
	 * null.
	 */
	private ArrayList<FavoriteEntry> loadFavorites() {

		SQLiteDatabase db = app.getDatabase();
		// When no database is open yet, ensureDatabase is called and the handle fetched again.
		if (db == null) {
			app.ensureDatabase();
			db = app.getDatabase();
		}
		// All five queries run inside one transaction; it is ended in the finally block on both
		// the success and the failure path.
		db.beginTransaction();

		String tableName;
		// Type 200 has its own table, and its queries do not filter on moduleType.
		if (moduleType == 200) {
			tableName = "FavoritesLoad";
		} else {
			tableName = "Favorites";
		}

		ArrayList<FavoriteEntry> favList = new ArrayList<FavoriteEntry>();
		cursor = null;
		try {
			String[] columns = { "command", "favoriteNumber", "multipleZones", "associatedZone" };

			for (int i = 0; i < 5; i++) {

				// The selection is built from integers only; "1 ASC" orders rows by the first
				// selected column, command.
				if (moduleType == 200)
					cursor = db.query(tableName, columns, "favoriteNumber = " + (i + 1), null, null, null, "1 ASC");
				else
					cursor = db.query(tableName, columns, "favoriteNumber = " + (i + 1) + " AND moduleType = " + moduleType,
							null, null, null, "1 ASC");

				if (cursor.moveToFirst()) {
					int responseCommand = cursor.getInt(cursor.getColumnIndex("command"));
					final int multiZone = cursor.getInt(cursor.getColumnIndex("multipleZones"));
					List<Integer> zoneIds = new ArrayList<Integer>();
					// Starts on the first row, so every row's zone is collected, the first one
					// included.
					while (!cursor.isAfterLast()) {
						int zoneId = cursor.getInt(cursor.getColumnIndex("associatedZone"));
						zoneIds.add(zoneId);
						cursor.moveToNext();
					}

					List<Zone> zones = new ArrayList<Zone>();
					for (int idx = 0; idx < zoneIds.size(); idx++) {
						zones.add(new Zone(zoneIds.get(idx),
								Zone.loadZoneName(db, moduleType, zoneIds.get(idx))));
					}

					if (multiZone != 0) {
						favList.add(new FavoriteEntry(responseCommand, zones, true, moduleType));
					} else {
						favList.add(new FavoriteEntry(responseCommand, zones, false, moduleType));
					}

				}
				// Closing the cursor on each pass leaves at most one cursor open.
				cursor.close();
			}
			db.setTransactionSuccessful();
			return favList;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		// Reached only after an exception was caught.
		return null;
	}

	/**
	 * What 0 does nothing. What 1 shows the builder with whatever title and message the send task
	 * last set on it, or with the message that an ER report brings.
	 */
	private void showDialog(Message msg) {
		switch (msg.what) {
		case 0:
			break;

		case 1:
			try {
				if (msg.obj != null) alertBuilder.setMessage((CharSequence) msg.obj);
				alertBuilder.show();
			} catch (WindowManager.BadTokenException e) {
				Log.e("FavoritesMenu", "BadTokenException: " + e.getMessage());
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites_menu);
		app = (NexhoApplication) this.getApplication();

		handler = new MenuHandler(this);
		buildDialog();

		moduleType = getIntent().getIntExtra("ModuleType", -1);
		// Without the extra there is nothing to load, so the activity closes at once.
		if (moduleType == -1) {
			finish();
			return;
		}

		heatingUnits = IdPreferences.getPrefs(this).getInt("heating_units", -1);
	}

	@Override
	protected void onDestroy() {

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		FavoriteEntry entry = (FavoriteEntry) l.getItemAtPosition(position);
		new SendFavoriteTask().execute(entry);
	}

	@Override
	protected void onPause() {
		// Saves the first visible row and its pixel offset, because onResume replaces the adapter
		// and would otherwise reset the scroll position.
		scrollPosition = getListView().getFirstVisiblePosition();
		View firstVisChild = getListView().getChildAt(0);
		scrollOffset = firstVisChild != null ? firstVisChild.getTop() : 0;
		super.onPause();
	}

	@Override
	protected void onResume() {

		// Reloaded on every resume, so changes made elsewhere show up here.
		favorites = loadFavorites();
		this.adapter = new FavoritesAdapter(this, R.layout.favorites_row, favorites);
		setListAdapter(this.adapter);
		getListView().setSelectionFromTop(scrollPosition, scrollOffset);

		super.onResume();
		// When the tracker reports a return from the background, the flag is cleared and
		// MainActivity is started as a fresh task.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent intent = Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
		}
	}

	/**
	 * Sends the favorite to each zone in turn. A missing reply or an unrecognised reply sets the
	 * builder text and stops with 1. An ER reply posts its own message and moves on to the next
	 * zone. Null means every zone was handled, and then no dialog is shown.
	 */
	private class SendFavoriteTask extends AsyncTask<FavoriteEntry, Void, Integer> {
		private ProgressDialog progressDialog;

		SendFavoriteTask() {
			progressDialog = new ProgressDialog(FavoritesMenu.this, R.style.MyDialogTheme);
		}

		@Override
		protected Integer doInBackground(FavoriteEntry... params) {
			FavoriteEntry entry = params[0];
			if (entry == null) {
				return null;
			}

			for (Zone zone : entry.getZones()) {
				// The module count for this zone goes into the command that ResponseParser builds.
				int moduleCount = app.getDatabaseHelper().countModules(moduleType,
						zone.getIdentifier());
				ResponseParser command = new ResponseParser(moduleCount, zone, entry.getModuleType(), entry.getCommand());
				String response = app.getComms().queryWithRetries(command.getCommand(), 5, 5000);

				if (response == null) {
					alertBuilder.setTitle(R.string.impossible_conn);
					alertBuilder.setMessage(R.string.check_conn);
					return 1;
				}

				// The part count feeds the ER message: the reply "ER,a,b" has three parts, so 2 is
				// reported.
				String[] responseParts = response.split(",");

				switch (ResponseParser.parseResponse(response)) {
				case OK:
					break;
				case ER:
					String message;
					// Type 199 uses a different message string.
					if (moduleType == 199)
						message = String.format(FavoritesMenu.this.getResources()
								.getString(R.string.impossible_to_comm_with_heaters), responseParts.length - 1,
								command.getValue(), command.getDevice().getName());
					else
						message = String.format(FavoritesMenu.this.getResources()
								.getString(R.string.impossible_to_comm_with), responseParts.length - 1, command.getValue(),
								command.getDevice().getName());
					// Posted at once as code 1 with the text as obj; the dialog keeps whatever
					// title the builder already holds.
					handler.obtainMessage(1, message).sendToTarget();
					break;
				default:
					alertBuilder.setTitle(R.string.command_error_title);
					alertBuilder.setMessage(R.string.command_error_msg);
					return 1;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// dismiss can throw IllegalArgumentException when the dialog's window is no longer
			// attached; this is ignored.
			try {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {

			}

			// A null result means all zones were sent.
			if (result != null) {
				handler.sendEmptyMessage(result);
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.sending_consignment));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Keeps its own reference to the list; getItem and getCount read it directly.
	 */
	public class FavoritesAdapter extends ArrayAdapter<FavoriteEntry> {

		private ArrayList<FavoriteEntry> items;

		public FavoritesAdapter(Context context, int textViewResourceId, ArrayList<FavoriteEntry> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public FavoriteEntry getItem(int i) {
			return items.get(i);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent view group.
				v = vi.inflate(R.layout.favorites_row, null);
			}

			FavoriteEntry favEntry = items.get(position);
			if (favEntry != null) {
				TextView favActionTv = (TextView) v.findViewById(R.id.tv_fav_action);

				TextView affectedZonesTv = (TextView) v.findViewById(R.id.tv_affected_zones);

				if (affectedZonesTv != null) {
					affectedZonesTv.setText(favEntry.getZoneNames());
				}

				if (favActionTv != null) {

					// For types 201 and 202, the entry's command is mapped through
					// ResponseParser.toLevelCodeFor before formatting.
					if (moduleType == 201 || moduleType == 202) {
						favActionTv.setText(new UiUtils(FavoritesMenu.this).formatStatusText(moduleType, ResponseParser
								.toLevelCodeFor(favEntry.getCommand(), moduleType), heatingUnits));
					} else {
						favActionTv.setText(new UiUtils(FavoritesMenu.this).formatStatusText(moduleType, favEntry.getCommand(),
                                heatingUnits));
					}
				}
			}

			return v;
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}
	}
}
