package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;
import java.util.List;

import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;
import uk.co.pelverex.heatapp.comms.zone.Zone;

public class LoadMenu extends ListActivity {

	// WIDGETS
	private TextView statusText;
	private LinearLayout onOffLayout;
	private ToggleButton onOffToggle;
	private ZoneAdapter adapter;
	private List<Zone> zones;
	private int moduleType;
	private AlertDialog.Builder dialogBuilder;
	private ResponseParser command;

	private int state;
    private MenuHandler handler;

	private NexhoApplication app = null;

	/**
	 * Inicializa el AlertDialog.Builder que mostraría la ventana de diálogo una vez
	 * se emita un mensaje de error al intentar comunicar con la central
	 */
	private void setupDialog() {
		dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// El botón cierra el diálogo por sí solo
			}
		});
	}

	/**
	 * Carga las zonas y el tipo de módulo recibidos gracias al Intent de la activity anterior
	 */
	@SuppressWarnings("unchecked")
	private void loadIntentExtras() {

		Intent intent = this.getIntent();
		try {
			zones = (List<Zone>) intent.getSerializableExtra("zones");
			moduleType = intent.getIntExtra("ModuleType", -1);
		} catch(ClassCastException cce) {
			cce.printStackTrace();
			finish();
			return;
		}

		// -1 is the default when the intent carries no ModuleType.
		if(moduleType == -1 || zones == null) {
			finish();
		}
	}

	/**
	 * Cuando se recibe el mensaje del Handler informando del estado de las cargas, se refresca la vista llamando aquí
	 * para actualizar el label y el indicador de encendido/apagado
	 *
	 * @param msg Mensaje recibido por el Handler
	 */
	private void updateState(Message msg) {
		String status = "?";

		// The codes come from the two tasks. Code 1 redraws from state, 2 and 3 only show the
		// dialog, and 4 also resets the label to "?". The title and message were set by the task
		// before posting, except for 21 (a zone with no modules), which sets them here.
		switch(msg.what) {
			case 1:
				if(state == -1) {
					onOffToggle.setChecked(false);
				} else if(state == 1) {
					onOffToggle.setChecked(true);
					status = "ON";
				} else {
					onOffToggle.setChecked(false);
					status = "OFF";
				}
				statusText.setText(status);
				break;
			case 21:
				dialogBuilder.setTitle(R.string.command_error_title);
				dialogBuilder.setMessage(R.string.op_err);
				// fall through
			case 2:
			case 3:
				// Showing a dialog on a window that is closing can throw, so it is skipped once
				// the activity is finishing.
				if(!isFinishing())
					dialogBuilder.show();
				break;
			case 4:
				statusText.setText(status);
				if(!isFinishing())
					dialogBuilder.show();
				break;
		}
	}

	/**
	 * Cuando el usuario haga click en el ToggleButton se llama a esta función para modificar el estado de las
	 * cargas y comunicarlo mediante un asynctask
	 */
	private void setupToggleListener() {
		onOffToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The state is 1 for on and 2 for off. Message 1 redraws the label at once, before
				// the device answers.
				if(((ToggleButton) v).isChecked())
					state = 1;
				else
					state = 2;
				handler.sendEmptyMessage(1);
				new SendTask().execute(state);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.loads_menu);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title );

		( (TextView) findViewById(R.id.textTitle) ).setText( R.string.others );
		
		app = (NexhoApplication) getApplication();

        handler = new MenuHandler(this);

		setupDialog();
		loadIntentExtras();
		if(isFinishing())
			return;

		statusText = (TextView) findViewById(R.id.tv_load_current_state);
		onOffLayout = (LinearLayout) findViewById(R.id.ll_on_off_loads);
		onOffToggle = (ToggleButton) findViewById(R.id.tb_on_off_loads);
		onOffLayout.setBackgroundResource(R.drawable.rounded_corners);
		setupToggleListener();
		adapter = new ZoneAdapter(this,zones);
		setListAdapter(adapter);
		// The first zone is queried when the screen opens, so zones must hold at least one entry.
		command = new ResponseParser(1, zones.get(0), moduleType);
		command.setValue(zones.get(0).countModules(app.getDatabase(), moduleType));
		new QueryTask().execute(command);		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Zone zone = (Zone) l.getItemAtPosition(position);
		command.setDevice(zone);
		// buildCommand() runs while the count is 1. The real count is set afterwards and is the
		// value the ER message in QueryTask reports.
		command.setValue(1);
		command.buildCommand();
		command.setValue(app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier()));
		new QueryTask().execute(command);
	}


	/**
     * Tarea asíncrona para consultar el estado de las cargas o zonas en segundo plano
     */
	private class QueryTask extends AsyncTask<ResponseParser,Void,Integer> {

		private ProgressDialog progressDialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);

		@Override
		protected Integer doInBackground(ResponseParser... params) {

			ResponseParser command = params[0];

			// Each return value below is posted to MenuHandler as the message code: 1 state read,
			// 2 no reply, 3 unexpected reply, 4 modules did not answer.
			String text = app.getComms().sendCommand(command.getCommand(), 5, 5000);

			if(text == null) {
				dialogBuilder.setTitle(R.string.impossible_conn);
				dialogBuilder.setMessage(R.string.check_conn);
				return 2;
			}
			String[] data = text.split(",");

			switch(ResponseParser.parseResponse(text)) {
				case ER:
						// data.length - 1 counts the comma-separated fields after the first, e.g.
						// "ER,a,b" gives 2. It is shown against the expected module count for the
						// zone.
						dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), data.length - 1, command.getValue(), command.getDevice().getName()));
						return 4;
				case OK_PARAM:
					try {
						// The second field is the load state: 1 shows ON, any other number shows
						// OFF. A value that does not parse becomes -1, which leaves the label at
						// "?".
						state = Integer.parseInt(data[1]);
					} catch(NumberFormatException nfe) {
						Log.e("LoadMenu", "QueryAsyncTask. Parseo de la respuesta", nfe);
						state = -1;
					}
					return 1;
				default :
					dialogBuilder.setTitle(R.string.command_error_title);
					dialogBuilder.setMessage(R.string.command_error_msg);
					return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				// dismiss() can throw IllegalArgumentException if the dialog's window was already
				// detached, for example after the activity was recreated.
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				Log.e("LoadMenu", "QueryCommAsyncTask.onPostExecute()", ex);
			}

			if (result != null) {
				handler.sendEmptyMessage(result);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.checking));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Tarea asíncrona para enviar en segundo plano el nuevo estado de las cargas de cada zona
	 */
	private class SendTask extends AsyncTask<Integer,Void,Integer> {

		private ProgressDialog progressDialog = new ProgressDialog(LoadMenu.this, R.style.MyDialogTheme);

		@Override
		protected Integer doInBackground(Integer... params) {

			Integer command = params[0];
			// Lights and blinds take a level in percent: on is 100 and off is 0.
			if(moduleType == 201 || moduleType == 202)
				command = command == 1 ? 100 : 0;
			boolean isFirstLoad = true;
			int moduleQuantity;

			for(Zone zone : zones) {

				moduleQuantity = app.getDatabaseHelper().countModules(moduleType, zone.getIdentifier());

				if(moduleQuantity <= 0) {
					// A later zone with no modules stops the loop after the earlier zones were
					// already sent.
					return 21;//Error número de módulos
				} else {

					if(isFirstLoad) {
						// Favorite numbers are shifted only once per send, before the first zone
						// is saved. A first zone with no modules returns before anything is
						// shifted or saved.
						FavoriteEntry.shiftFavoriteNumbers(app.getDatabase(), moduleType);
						isFirstLoad = false;
					}

					// The last saveFavorite argument is true only when the command covers more
					// than one zone.
					if(zones.size() < 2)
						FavoriteEntry.saveFavorite(app.getDatabase(), moduleType, command, false, zone.getIdentifier());
					else
						FavoriteEntry.saveFavorite(app.getDatabase(), moduleType, command, true, zone.getIdentifier());

					LoadMenu.this.command = new ResponseParser(moduleQuantity, zone, moduleType, command);

					String text = app.getComms().sendCommand(LoadMenu.this.command.getCommand(), 5, 5000);

					if(text == null) {
						dialogBuilder.setTitle(R.string.impossible_conn);
						dialogBuilder.setMessage(R.string.check_conn);
						return 2;
					}

					String[] data = text.split(",");
					switch(ResponseParser.parseResponse(text)) {
						case OK:
							// Either response moves on to the next zone. An ER reply only raises
							// the dialog, while any other unexpected reply stops the loop.
							continue;
						case ER:
								dialogBuilder.setMessage(String.format(getResources().getString(R.string.impossible_to_comm_with), data.length - 1, LoadMenu.this.command.getValue(), LoadMenu.this.command.getDevice().getName()));
								handler.sendEmptyMessage(3);
							continue;
						default:
							dialogBuilder.setTitle(R.string.command_error_title);
							dialogBuilder.setMessage(R.string.command_error_msg);
							return 2;
					}

				}
			}

			// When every zone is sent, no message is posted, so the toggle and label stay as the
			// click left them.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if(progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (IllegalArgumentException ex) {
				Log.e("LoadMenu", "OrderAsyncTask.onPostExecute()", ex);
			}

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

	// Adapter personalizado para mostrar una lista con las cargas
	private class ZoneAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		List<Zone> zones;

		public ZoneAdapter(Context context,List<Zone> entries) {
			zones = entries;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return zones.size();
		}

		@Override
		public Object getItem(int index) {
			return zones.get(index);
		}

		@Override
		public long getItemId(int index) {
			// The row id is its position in the list.
			return index;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			ZoneViewHolder viewHolder;

			// A recycled row without a holder tag is inflated again, since nameView could not be
			// found otherwise.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.zonesrow_inner_menu, null);
				viewHolder = new ZoneViewHolder();
				viewHolder.nameView = (TextView)convertView.findViewById(R.id.zone_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ZoneViewHolder)convertView.getTag();
			}

			viewHolder.zone = (Zone) getItem(index);

			viewHolder.nameView.setText(viewHolder.zone.getName());

			convertView.setTag(viewHolder);

			return convertView;
		}
	}

	// Clase con la información de la zona que contiene una carga
	private class ZoneViewHolder {
		TextView nameView;
		Zone zone;
	}

    /**
     * Handler que actualiza la vista con el resultado de las tareas asíncronas
     */
    static class MenuHandler extends Handler {

        /**
         * A weak reference lets a finished activity be collected while messages are still queued.
         * Those messages are then dropped.
         */
        private final WeakReference<LoadMenu> menuRef;

        MenuHandler(LoadMenu context) {
            this.menuRef = new WeakReference<LoadMenu>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadMenu context = menuRef.get();
            if (context != null) {
                context.updateState(msg);
            }
        }
    }

	@Override
	protected void onResume() {

		super.onResume();

		// On returning from the background, the task is cleared and restarted at MainActivity, so
		// this screen is not resumed directly.
		if(ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();

			Intent newIntent = new Intent(getApplicationContext(), MainActivity.class);

			ComponentName cn = newIntent.getComponent();
			Intent mainIntent = Intent.makeRestartActivityTask(cn);

			startActivity(mainIntent);
		}
	}
}
