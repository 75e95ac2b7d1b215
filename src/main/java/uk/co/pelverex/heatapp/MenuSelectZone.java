/*
 * Lists the zones linked to the module type given by the launching intent, and opens a follow-up
 * menu for one zone, a hand-picked set, or the whole list. onCreate reads the type and wires three
 * mode toggles and a modify button. onStart reloads the zones from the local database each time
 * and builds a new adapter whose selection flags all start false. The adapter's flag array runs in
 * step with the zones list, so a ticked index maps straight back to a Zone. openMenu picks the
 * target activity from the consumption flag, the module type and a settings check, then passes the
 * zones and the type as extras.
 */
package uk.co.pelverex.heatapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.consumption.ConsumptionMenu;

public class MenuSelectZone extends ListActivity {
	private int moduleType;
	private boolean consumption;
	private CheckedTextView oneZoneBox, someZonesBox, allZonesBox;
	private Button modifyButton;
	private ArrayList<Zone> zones;
	private Cursor cursor;
	private ZoneAdapter adapter;
	/**
	 * True while one-zone mode is active; the all-zones click uses it to choose between opening
	 * the menu at once and ticking every row.
	 */
	private boolean singleZone;
	private NexhoApplication app = null;
	/**
	 * First visible row and its pixel offset, saved in onPause so onResume can restore the scroll
	 * position after the list is rebuilt.
	 */
	private int savedPosition = 0;
	private int savedOffset = 0;

	public MenuSelectZone() {
		super();
		consumption = false;
	}

	/**
	 * Relies on the adapter's flags having the same length and order as zones, which holds because
	 * onStart builds both from one list. For example, flags {false, true, true} yield zones 1 and
	 * 2, in list order.
	 */
	private ArrayList<Zone> getSelectedZones() {
		final boolean[] selected = adapter.getSelected();
		if (selected == null) {
			return new ArrayList<Zone>();
		}

		final ArrayList<Zone> newList = new ArrayList<Zone>();
		for (int i = 0, sSize = selected.length; i < sSize; ++i) {
			if (selected[i]) {
				newList.add(zones.get(i));
			}
		}

		return newList;
	}

	/**
	 * Module type 200 reads its links from ModuleLoad and its names from ZoneLoad; any other type
	 * uses Module and Zone. Column 1 (associatedZone) of the first query gives the zone ids, and
	 * each id is then looked up by identifier. Returns an empty list when no ids come back, and
	 * null when any query throws; onStart treats null as having no adapter.
	 */
	private ArrayList<Zone> loadZones() {
		SQLiteDatabase db = app.getDatabase(); // get HeatAppDatabase from helper

		// This local cursor shadows the field of the same name; the finally block closes whichever
		// cursor is open last.
		Cursor cursor = null;
		try {
			List<Integer> associated;
			if (this.moduleType == 200) {
				cursor = db.query("ModuleLoad", new String[] { "id",
						"associatedZone" }, "moduleType = " + moduleType, null,
						null, null, "1 ASC");

				associated = CursorUtils.readIntColumn(cursor, 1, true);
				final ArrayList<Zone> ret = new ArrayList<Zone>();

				if (associated != null) {

					final String[] nameColumn = { "name" };

					// Each cursor is closed before it is replaced, so only the last one is left
					// for the finally block.
					for (int id : associated) {
						cursor.close();
						cursor = db.query("ZoneLoad", nameColumn, "identifier = "
								+ id, null, null, null, null);
						cursor.moveToFirst();
						ret.add(new Zone(id, cursor.getString(cursor
								.getColumnIndex("name"))));

					}

				}

				return ret;
			} else {
				cursor = app.getDatabase().query("Module",
						new String[] { "id", "associatedZone" },
						"moduleType = " + moduleType, null, null, null, "1 ASC");
			}

			associated = CursorUtils.readIntColumn(cursor, 1, true);
			final ArrayList<Zone> ret = new ArrayList<Zone>();

			if (associated != null) {

				final String[] nameColumn = { "name" };

				for (int id : associated) {
					cursor.close();
					cursor = app.getDatabase().query("Zone", nameColumn,
							"identifier = " + id, null, null, null, null);
					cursor.moveToFirst();
					ret.add(new Zone(id, cursor.getString(cursor
							.getColumnIndex("name"))));

				}

			}

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Called from onStart on every reload, so the screen always comes back in one-zone mode with
	 * the modify button hidden.
	 */
	private void resetSelection() {
		oneZoneBox.setChecked(true);
		singleZone = true;
		someZonesBox.setChecked(false);
		allZonesBox.setChecked(false);
		modifyButton.setVisibility(View.GONE);
	}

	private void bindClickListeners() {
		// Clicking a mode box that is already checked does nothing; switching to one-zone also
		// clears every row flag.
		oneZoneBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!oneZoneBox.isChecked()) {
					oneZoneBox.toggle();
					modifyButton.setVisibility(View.GONE);
					singleZone = true;
					someZonesBox.setChecked(false);
					allZonesBox.setChecked(false);
					adapter.selectAll(false);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Keeps the current row flags and shows the modify button; the refresh redraws the rows
		// with checkboxes instead of arrows.
		someZonesBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!someZonesBox.isChecked()) {
					someZonesBox.toggle();
					modifyButton.setVisibility(View.VISIBLE);
					oneZoneBox.setChecked(false);
					allZonesBox.setChecked(false);
					singleZone = false;
					adapter.notifyDataSetChanged();
				}
			}
		});

		// In one-zone mode this opens the menu with every zone straight away; in the other modes
		// it only ticks every row and leaves opening the menu to the modify button.
		allZonesBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (singleZone) {
					if (zones != null && !zones.isEmpty()) {
						openMenu(zones);
					}
				} else {
					allZonesBox.setChecked(true);
					adapter.selectAll(true);
				}
			}
		});

		modifyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Zone> selectedZones = getSelectedZones();
				if (selectedZones != null && !selectedZones.isEmpty()) {
					openMenu(selectedZones);
				}
			}
		});
	}

	/**
	 * Consumption takes priority, then any type other than 199 goes to LoadMenu, and 199 goes to
	 * one of two temperature menus depending on settings.isAeroflow(). The cast to Serializable
	 * holds for every caller in this class, since each passes an ArrayList.
	 */
	protected void openMenu(List<Zone> selectedZones) {
		final Intent intent;
		if (consumption) {
			intent = new Intent(this, ConsumptionMenu.class);
		} else if (moduleType != 199) {
			intent = new Intent(this, LoadMenu.class);

		} else {
			if (app.settings.isAeroflow()) {
				intent = new Intent(this, TemperatureMenu_aeroflow.class);
			} else {
				intent = new Intent(this, TemperatureMenu.class);
			}
		}
		intent.putExtra("zones", (Serializable) selectedZones);
		intent.putExtra("ModuleType", moduleType);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zones);

		app = (NexhoApplication) getApplication(); // get application

		final Intent intent = getIntent(); // get intent
		moduleType = intent.getIntExtra("ModuleType", -1); // get module type
		consumption = intent.getBooleanExtra("consumption", false);

		// -1 is the default used when the extra is missing, so the screen closes without setting
		// up its views.
		if (moduleType == -1) {
			finish();
			return;
		}

		oneZoneBox = (CheckedTextView) findViewById(R.id.one_zone);
		someZonesBox = (CheckedTextView) findViewById(R.id.some_zones);
		allZonesBox = (CheckedTextView) findViewById(R.id.all_zones);
		modifyButton = (Button) findViewById(R.id.modify);

		bindClickListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	/**
	 * Tapping a row toggles its checkbox and its flag. In one-zone mode it opens the menu for that
	 * zone alone, then undoes the toggle so no flag stays set.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		if (adapter == null) {
			return;
		}

		final Object item = listView.getItemAtPosition(position);
		if (item == null) {
			return;
		}

		final Zone zone = (Zone) item;

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
		if (checkBox == null) {
			return;
		}

		checkBox.toggle();
		adapter.setSelected(position, checkBox.isChecked());

		if (oneZoneBox.isChecked()) {
			final ArrayList<Zone> newList = new ArrayList<Zone>();
			newList.add(zone);
			openMenu(newList);

			checkBox.toggle();
			adapter.setSelected(position, false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savedPosition = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		savedOffset = (view == null ? 0 : view.getTop());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView list = getListView();
		if (list != null) {
			list.setSelectionFromTop(savedPosition, savedOffset);
		}
		// When the tracker reports a return from the background, the flag is cleared and the task
		// is restarted at MainActivity.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent intent = new Intent(getApplicationContext(),
					MainActivity.class);
			startActivity(Intent.makeRestartActivityTask(intent
					.getComponent()));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This empty list is replaced straight away by the result of loadZones, which may be null.
		zones = new ArrayList<Zone>();

		if ((zones = loadZones()) != null) {
			resetSelection();
			adapter = new ZoneAdapter(this, zones);
			setListAdapter(adapter);
		} else {
			adapter = null;
		}
	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		CheckBox checkBox;
		TextView nameView;
		public ImageView iconView;
		ImageView arrowView;
	}

	/**
	 * The flag array is sized once, in the constructor; instead of resizing it, onStart builds a
	 * new adapter whenever the zones are reloaded.
	 */
	private class ZoneAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		List<Zone> zones;
		private boolean[] selected;

		public ZoneAdapter(Context context, List<Zone> zones) {
			this.zones = zones;
			inflater = LayoutInflater.from(context);
			selected = new boolean[zones.size()];
		}

		@Override
		public int getCount() {
			return zones.size();
		}

		@Override
		public Object getItem(int position) {
			return zones.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public boolean[] getSelected() {
			return selected;
		}

		/**
		 * Returns the length of the array, not the number of ticked rows: three zones with one
		 * ticked give 3.
		 */
		public int selectionCount() {
			return selected == null ? 0 : selected.length;
		}

		public void setSelected(int position, boolean select) {
			selected[position] = select;
		}

		/**
		 * Loops through the activity's adapter field, which onStart points at this instance.
		 */
		public void selectAll(boolean select) {
			for (int i = 0; i < adapter.selectionCount(); ++i) {
				adapter.setSelected(i, select);
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.zonesrow, parent,
						false);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_zone_row_icon);
				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.iv_item_select_arrow);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.zone_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// One-zone mode shows the arrow and hides the checkbox. INVISIBLE keeps each view's
			// space, so the row layout doesn't shift between modes.
			if (oneZoneBox.isChecked()) {
				holder.checkBox.setVisibility(View.INVISIBLE);
				holder.arrowView.setVisibility(View.VISIBLE);
			} else {
				holder.arrowView.setVisibility(View.INVISIBLE);
				holder.checkBox.setVisibility(View.VISIBLE);
			}

			final Zone zone = (Zone) getItem(position);
			holder.nameView.setText(zone.getName());

			applyIcon(holder.iconView);

			// Set on every bind, because a recycled row still carries the previous row's checked
			// state.
			holder.checkBox.setChecked(selected[position]);
			convertView.setTag(holder);

			return convertView;
		}

		/**
		 * Follows the same branching as openMenu, so the icon matches the menu the row leads to.
		 */
		private void applyIcon(ImageView iconView) {
			if (consumption) {
				iconView.setImageResource(R.drawable.ic_consumption);
			} else {
				if (moduleType != 199) {
					iconView.setImageResource(R.drawable.ic_other);
				} else {
					iconView.setImageResource(R.drawable.ic_temperature);
				}
			}
		}
	}
}
