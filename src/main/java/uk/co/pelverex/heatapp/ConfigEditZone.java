/*
 * Shows two sections of zones for one module type: the zones already linked to it, then the zones
 * found in the database that are not in that first list. onStart rebuilds both lists every time
 * the activity becomes visible. Existing zones come from Zone.loadModuleZones, and
 * queryUnassignedZones filters the table rows against them. Tapping a zone row opens ConfigZone
 * with the module type and that zone. onPause and onResume keep the scroll position across these
 * trips.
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
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.ListRow;
import uk.co.pelverex.heatapp.comms2.ValueItem;
import uk.co.pelverex.heatapp.comms2.ZoneItem;

public class ConfigEditZone extends ListActivity
{
	/**
	 * Refilled in every onStart before queryUnassignedZones runs, because that query filters
	 * against this list.
	 */
	private List<Zone> existingZones = new ArrayList<Zone>();
	private List<Zone> unassignedZones = new ArrayList<Zone>();
	private NexhoApplication app = null;
	/**
	 * Read from the ModuleType extra. The value 199 picks heater wording and the temperature icon,
	 * and 200 reads from ZoneLoad instead of Zone.
	 */
	private int moduleType;
	/**
	 * Saved in onPause and applied in onResume so that returning from ConfigZone keeps the scroll
	 * position.
	 */
	private int savedFirstVisible = 0;
	private int savedTopOffset = 0;
	/**
	 * The adapter keeps this same list object, so listAdapter.clear() in onStart empties it before
	 * new rows are added.
	 */
	private ArrayList<ListRow> items = new ArrayList<ListRow>();
	private ZoneListAdapter listAdapter;
	
	/**
	 * Section rows are ValueItem headers and all other rows are ZoneItem entries, so getView casts
	 * according to isSection().
	 */
	public class ZoneListAdapter extends ArrayAdapter<ListRow>
	{
		private ArrayList<ListRow> items;
		private LayoutInflater inflater;
		
		public ZoneListAdapter(Context context, ArrayList<ListRow> items)
		{
			super(context, 0, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private void setIcon(ImageView icon)
		{
			if (moduleType != 199)
			{
				icon.setImageResource(R.drawable.ic_other);
			}
			else
			{
				icon.setImageResource(R.drawable.ic_temperature);
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ListRow row = items.get(position);
			
			if (row != null)
			{
				if (row.isSection())
				{
					ValueItem section = (ValueItem)row;
					// A new view is inflated on every call and convertView is never reused.
					convertView = inflater.inflate(R.layout.list_item_section, null);
					// Headers get no click handlers and cannot be long-clicked. onListItemClick
					// also skips them.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
					convertView.setLongClickable(false);
					
					TextView tvText = (TextView)convertView.findViewById(R.id.list_item_section_text);
					tvText.setText(section.getValue());
				}
				else
				{
					ZoneItem entry = (ZoneItem)row;
					convertView = inflater.inflate(R.layout.list_item_entry, null);
					TextView tvText = (TextView)convertView.findViewById(R.id.tv_edit_zone_item_text);
					ImageView ivIcon = (ImageView)convertView.findViewById(R.id.iv_edit_zone_item_icon);
					setIcon(ivIcon);
					tvText.setText(entry.name);
				}
			}

			return convertView;
		}
	}

	private String getModuleTypeName()
	{
		switch (moduleType)
		{
			case 199:
				return getString(R.string.temp);
			case 200:
				return getString(R.string.others);
			case 201:
				return getString(R.string.ligths);
			case 202:
				return getString(R.string.blinds);
			default:
				return "?";
		}
	}

	/**
	 * Reads identifier and name from Zone, or from ZoneLoad when moduleType is 200, and keeps only
	 * the rows whose identifier is not in existingZones. It returns null on any exception.
	 */
	private List<Zone> queryUnassignedZones()
	{
		SQLiteDatabase database = app.getDatabase();
		List<Zone> fZones = new ArrayList<Zone>();
		Cursor cZone = null;
		
		try 
		{
			database.beginTransaction();
			
			if (moduleType != 200)
			{
				// The sort "1 ASC" orders by the first result column, identifier.
				cZone = database.query("Zone", new String[] { "identifier", "name" }, null, null, null, null, "1 ASC");
			}
			else
			{
				cZone = database.query("ZoneLoad", new String[] { "identifier", "name" }, null, null, null, null, "1 ASC");
			}
			
			int idxId = cZone.getColumnIndex("identifier");
			int idxName = cZone.getColumnIndex("name");
			
			// Move to first record
			if (cZone.moveToFirst())
			{
				// Loop through all records and build array list
				do
				{
					fZones.add(new Zone(cZone.getInt(idxId), cZone.getString(idxName)));
				}
				while (cZone.moveToNext());
			}
			
			// Even on this early return, the finally block ends the transaction and closes the
			// cursor.
			if (fZones.isEmpty())
			{
				return fZones;
			}
			
			// This local list is separate from the field of the same name. onStart assigns the
			// returned list to the field.
			List<Zone> unassignedZones = new ArrayList<Zone>();
			
			for (Zone zone : fZones)
			{
				boolean isExisting = false;
				
				for (Zone existingZone : existingZones)
				{
					// Matching is by identifier only, so a row with the same id but a different
					// name still counts as assigned.
					if (existingZone.getIdentifier() == zone.getIdentifier())
					{
						isExisting = true;
						break;
					}
				}
				if (!isExisting)
				{
					// Skips a zone already collected, as judged by contains().
					if (!unassignedZones.contains(zone))
					{
						unassignedZones.add(zone);
					}
				}
			}
			
			fZones = unassignedZones;
			database.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// onStart replaces null with an empty list, so the second section then has only its
			// header.
			return null;
		} 
		finally
		{
			database.endTransaction();
			if (cZone != null && !cZone.isClosed())
			{
				cZone.close();
			}
		}
		
		return fZones;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// ConfigZone's result (request 1) arrives after onStart has rebuilt the lists: they stay.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.list_simple_menu);
		
		app = (NexhoApplication)getApplication();
		this.moduleType = getIntent().getIntExtra("ModuleType", -1);
		
		// Without a ModuleType extra there is nothing to list, so the activity closes before the
		// title is set.
		if (moduleType == -1)
		{
			finish();
			return;
		}

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		TextView tvTitle = (TextView) findViewById(R.id.textTitle);

		applyModuleTitle(moduleType, tvTitle);
	}

	private void applyModuleTitle(int moduleType, TextView tvTitle)
	{
		switch (moduleType)
		{
			case 199:
				tvTitle.setText(R.string.temp);
				break;
			case 200:
				tvTitle.setText(R.string.others);
				break;
			case 201:
				tvTitle.setText(R.string.ligths);
				break;
			case 202:
				tvTitle.setText(R.string.blinds);
				break;
			default:
				tvTitle.setText(R.string.others);
				break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (!items.get(position).isSection())
		{
			Zone zone = ((ZoneItem)items.get(position)).device;
			Intent intent = new Intent(this, ConfigZone.class);
			intent.putExtra("ModuleType", moduleType);
			intent.putExtra("Zone", zone);
			startActivityForResult(intent, 1);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected void onPause()
	{
		savedFirstVisible = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// getChildAt(0) is null when no rows are on screen, and the offset then falls back to 0.
		savedTopOffset = (v == null) ? 0 : v.getTop();
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		getListView().setSelectionFromTop(savedFirstVisible, savedTopOffset);
		super.onResume();

		// When the tracker reports the app went to the background, the flag is reset and
		// MainActivity starts as a fresh task instead of this screen resuming.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
			mainIntent = Intent.makeRestartActivityTask(mainIntent.getComponent());
			startActivity(mainIntent);
		}
	}

	@Override
	protected void onStart()
	{
		// Runs on every return to the foreground. The clear, load and append steps below always
		// build the header, existing zones, header and unassigned zones in that order.
		existingZones.clear();
		unassignedZones.clear();
		
		if (listAdapter != null)
		{
			// Remove all items from previous call
            listAdapter.clear();
		}
		
		existingZones = Zone.loadModuleZones(app.getDatabase(), moduleType);
		
		if (existingZones == null)
		{
			existingZones = new ArrayList<Zone>();
		}
		
		if (moduleType == 199)
		{
			items.add(new ValueItem(getResources().getString(R.string.existing_zones_with_heaters)));
		}
		else
		{
			items.add(new ValueItem(String.format(getResources().getString(R.string.existing_zones_with), getModuleTypeName())));
		}
		
		for (Zone zone : existingZones)
		{
			items.add(new ZoneItem(zone.getName(), zone));
		}
		
		unassignedZones = queryUnassignedZones();
		
		// If the query failed, a null result becomes an empty list so the loop below is safe.
		if (unassignedZones == null)
		{
			unassignedZones = new ArrayList<Zone>();
		}
		
		if (moduleType == 199)
		{
			items.add(new ValueItem(getResources().getString(R.string.existing_zones_without_heaters)));
		}
		else
		{
			items.add(new ValueItem(String.format(getResources().getString(R.string.existing_zones_without), getModuleTypeName())));
		}
		
		for (Zone zone : unassignedZones)
		{
			items.add(new ZoneItem(zone.getName(), zone));
		}
		
		listAdapter = new ZoneListAdapter(this, items);
		setListAdapter(listAdapter);
		super.onStart();
    }
}
