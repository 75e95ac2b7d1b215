/*
 * Runs the settings screen that moves installation data between this app and a controller: it
 * resynchronises, sends or receives a configuration copy, sets the controller clock and switches
 * one controller setting with a toggle. Button listeners and the options menu start AsyncTasks,
 * which talk through the application's comms object and raw UDP sockets on port 6654 and report
 * back as integer codes. Those codes reach processMessage through MessageHandler, or become dialog
 * ids for showDialog, which onCreateDialog builds. Sending and receiving run CheckSyncTask, then a
 * sync check against the local General table, then WantToSendTask or WantToReceiveTask, then
 * SendDataTask or ConnectionCheckTask. The fields shared between these steps are written on
 * background threads and read later on the main thread.
 */
package uk.co.pelverex.heatapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Calendar;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.ResponseParser;
import uk.co.pelverex.heatapp.comms.zone.Scene;
import uk.co.pelverex.heatapp.comms.zone.SecurityModule;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.programs.ProgramDay;
import uk.co.pelverex.heatapp.programs.ProgramSync;

/**
 * Uses the older showDialog/onCreateDialog mechanism, so each numbered dialog is built once per
 * activity and reused on later shows; the dialog ids used by the tasks and by processMessage must
 * match the cases in onCreateDialog.
 */
public class SettingsCommunications extends Activity {

	private Button resyncButton;
	private Button sendDataButton;
	private Button receiveDataButton;
	private Button sendTimeButton;
	private ToggleButton communicationsToggle;
	private ImageButton reinstallButton;
	/**
	 * Shared progress bar that only SynchronizationTask.onPreExecute assigns; its onPostExecute
	 * dismisses it and processMessage case 26 advances it, so it stays null until a
	 * synchronization has been started. The other tasks declare their own field with the same
	 * name, which hides this one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Read from the General table just before showPasswordDialog(true) is called, and later
	 * compared with the typed text when Accept is pressed; the wrong-password retry through
	 * message 9 reuses the value already held here.
	 */
	private String installationPassword;
	/**
	 * Filled from fields 2, 7 and 8 of CheckSyncTask's reply on its background thread, then read
	 * on the main thread by isResyncNeeded and isInstalled once message 23 or 24 arrives; all
	 * three stay 0 until a check has succeeded.
	 */
	private int synchronizationId, installationIdA, installationIdB;
	private NexhoApplication app = null;
	private AlertDialog.Builder resyncDialog, installationDialog;
	private MessageHandler messageHandler;
	/**
	 * Written by CommandTask in the background when a reply carries a state parameter, and applied
	 * to the toggle only when message 13 reaches processMessage.
	 */
	private boolean toggleState = false;
	/**
	 * Created once per activity instance and used by the synchronization, receive and
	 * controller-search tasks; onDestroy closes its cursor.
	 */
	private CloningManager synchronizer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting the custom title feature has to happen before setContentView, otherwise
		// Android rejects the window feature request; setFeatureInt below then installs the title
		// layout that holds textTitle.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_communications);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_settings);

		TextView tv = (TextView) findViewById(R.id.textTitle);
		tv.setText(R.string.communications_title);

		app = (NexhoApplication) getApplication();
		// The handler is created on the main thread before the dialogs and listeners exist,
		// because every task posts its result codes through it and processMessage must run where
		// views can be touched.
		messageHandler = new MessageHandler(this);

		// Crear mensaje dialogos
		createDialogs();

		// Inicializar botones interfaz
		resyncButton = (Button) findViewById(R.id.b_settings_comm_resync);
		sendDataButton = (Button) findViewById(R.id.b_settinsg_comm_send_data);
		receiveDataButton = (Button) findViewById(R.id.b_settings_comm_recv_data);
		sendTimeButton = (Button) findViewById(R.id.b_settings_comm_send_time);
		communicationsToggle = (ToggleButton) findViewById(R.id.tb_settings_comm);
		reinstallButton = (ImageButton) findViewById(R.id.title_reinstall);
		// ImageView.setAlpha takes 0 to 255, so 128 draws the reinstall button at about half
		// opacity.
		reinstallButton.setAlpha(128);
		
		// Inicializar listeners
		initListeners();

		if (synchronizer == null)
			synchronizer = new CloningManager(this, app);
		
		// When the app is online and no session is active, the toggle state is read from the
		// controller at start. what = 2 selects CommandTask's short retry path, and a reply with a
		// parameter of 1 in its second field ends in message 13 checking the toggle.
		if (!app.isOffline() && !app.isLoggedIn())
		{
			Message msg = new Message();
			msg.obj = "OPMR3898/";
			msg.what = 2;
			new CommandTask().execute(msg);
		}
	}
	
	/**
	 * Asks the controller for its synchronization status before a send or receive. A valid reply
	 * stores the controller ids in the activity fields and returns 23 or 24; onPostExecute
	 * forwards that code to MessageHandler, which decides between the resync prompt and the
	 * transfer task.
	 */
	private class CheckSyncTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog progressDialog;
		
		public CheckSyncTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected Integer doInBackground(String... command) {
			String commandMsg = "OPS1/";
			String rc = null, data[];

			// Enviar consulta sobre sincronización
			rc = app.getComms().queryWithRetries(commandMsg, 25, 1000);

			// Comprobar resultado
			if (rc == null) {
				publishProgress(2);
				return null;
			}

			data = rc.split(",");
			// The reply must begin with the status prefix and hold at least nine comma fields,
			// because indices 2, 7 and 8 are read below; a reply split into eight fields would
			// otherwise fail on data[8], and instead it shows dialog 3.
			if (!rc.startsWith("OPOK,OPS1") || data.length < 9) {
				publishProgress(3);
				return null;
			}
			
			try {
				// ResponseParser sorts the reply into a result kind; only OK_PARAM stores ids and
				// returns a code, and any other kind or a field that does not parse as an integer
				// ends in dialog 3 with a null result.
				switch (ResponseParser.parseResponse(rc)) {
				// Sincronización correcta
				case OK_PARAM:
					// Guardar parámetros
					synchronizationId = Integer.parseInt(data[2]);
					installationIdA = Integer.parseInt(data[7]);
					installationIdB = Integer.parseInt(data[8]);
					// 23: comprobar antes de enviar, 24: comprobar antes de recibir
					if (command[0].equals("enviar"))
						return 23;
					return 24;
				default:
					// Error al generar comando
					publishProgress(3);
					break;
				}
			}
			catch (Exception e) {
				Log.e("SettingsCommunications", "CheckSyncAsyncTask. "+e.getMessage());
				publishProgress(3);
				return null;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissing is guarded because it can throw IllegalArgumentException once the
			// activity's window has gone, and the result code must still be forwarded.
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			// Enviar mensaje al manejador
			if (result != null)
				messageHandler.sendEmptyMessage(result);
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.checking_sync));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// publishProgress carries a dialog id here, so doInBackground can raise error dialogs
			// on the main thread without touching views itself.
			showDialog(progress[0]);
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Sends one command string from Message.obj. what = 1 marks the clock command, which uses
	 * longer retries and shows a named error list; any other value takes the short path and can
	 * update the toggle state.
	 */
	private class CommandTask extends AsyncTask<Message, Integer, Integer> {
		private ProgressDialog progressDialog;
		
		public CommandTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected Integer doInBackground(Message... msg) {
			final String cmd = (String) msg[0].obj;
			String rc = null, data[];

			// Enviar comando
			// Mensaje de configuración de la hora
			if (msg[0].what == 1) {
				// The dialog text has to be changed on the main thread, so the clock case switches
				// the label through runOnUiThread before the long query starts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.setMessage(getString(R.string.setting_time));
					}
				});
				// The clock command passes 45 and 45000 to queryWithRetries instead of the 25 and
				// 1000 used for every other command.
				rc = app.getComms().queryWithRetries(cmd, 45, 45000);
			}
			else {
				rc = app.getComms().queryWithRetries(cmd, 25, 1000);
			}

			// Comprobar resultado
			if (rc == null) {
				publishProgress(2);
				return null;
			}

			data = rc.split(",");
			switch (ResponseParser.parseResponse(rc)) {
			// Error
			case OPER:
				// For the clock command, every field after the first is a load id turned into a
				// name and joined with ", ". For example, a reply whose fields after the first are
				// 199 and 202 becomes the temperature and blinds strings, sent to processMessage
				// as message 0.
				if (msg[0].what == 1) {
					// Obtener texto del error
					String errorMessage = "";
					int i, count;
					count = data.length;
					for (i = 1; i < count; i++) {
						// Siguientes parámetros separados  por comas
						if (i == 1)
							errorMessage += getLoadName(Integer.parseInt(data[i]));
						else
							errorMessage += ", " + getLoadName(Integer.parseInt(data[i]));
					}

					// 0: error del comando con texto
					messageHandler.obtainMessage(0, errorMessage).sendToTarget();
				}
				else
					publishProgress(1);
				break;
			// OK
			case OPOK:
				break;
			// Correcto con parámetro
			case OK_PARAM:
				// The second reply field gives the new state: "1" sets toggleState true and any
				// other integer sets it false. A missing or non-numeric field is caught and shows
				// dialog 3.
				int newState;
				try {
					newState = Integer.parseInt(data[1]);
					if (newState == 1)
						toggleState = true;
					else
						toggleState = false;
					// 13: actualizar estado del botón
					return 13;
				}
				catch (Exception e) {
					publishProgress(3);
					break;
				}
			default:
				// Error al generar comando
				publishProgress(3);
				break;
			}
			// A null result makes onPostExecute send nothing, so only the OK_PARAM path reaches
			// MessageHandler with a code.
			return null;
		}

		/**
		 * Maps the load ids the controller reports in a clock error to localized names; any id
		 * other than 199 to 202 is shown as "?".
		 */
		private String getLoadName(int id) {
			switch (id) {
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

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			// Enviar mensaje al manejador
			if (result != null)
				messageHandler.sendEmptyMessage(result);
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

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				// BadTokenException is swallowed because the activity window may no longer be
				// valid when a late error arrives.
				showDialog(progress[0]);
			} catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Runs a full resynchronization through the CloningManager, with a horizontal progress bar of
	 * nine steps held in the activity's shared progressDialog field.
	 */
	private class SynchronizationTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... voids) {
			CursorUtils.SyncResult result;
			
			try {
				// The handler is passed in so the synchronization can post messages back to
				// processMessage. A NumberFormatException shows dialog 3, and any other exception
				// closes the activity with finish().
				result = synchronizer.synchronize(app.settings, messageHandler);
			}
			catch (NumberFormatException e) {
				publishProgress(3);
				return null;
			}
			catch (Exception e) {
				e.printStackTrace();
				finish();
				return null;
			}
			
			// CONN_ERR shows dialog 2 and OPER shows dialog 1; any other result finishes with no
			// dialog.
			if (result == CursorUtils.SyncResult.CONN_ERR)
				publishProgress(2);
			else if (result == CursorUtils.SyncResult.OPER) {
				publishProgress(1);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// doInBackground returns null on every path, so here only the shared progress bar is
			// dismissed; the whole step is wrapped because that field is shared with
			// processMessage.
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				
				// Enviar mensaje al manejador
				if (result != null)
					messageHandler.sendEmptyMessage(result);
			} catch (Exception e)
			{
				Log.e("SettingsCommunications", "Excepción: "+e.getMessage());
			}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// This task has no dialog field of its own, so it assigns the activity field; that is
			// what lets processMessage case 26 find and advance the bar, up to the maximum of 9.
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
			progressDialog.setMessage(getString(R.string.synchronizing));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
			progressDialog.setMax(9);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				showDialog(progress[0]);
			} catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(progress);
		}
	}
	
	/**
	 * Waits for an incoming configuration copy through CloningManager.receiveClone and turns a
	 * failed result into a dialog; the Boolean argument tells it whether the controller accepted
	 * the receive request.
	 */
	private class ConnectionCheckTask extends AsyncTask<Boolean, Integer, Integer> {
		private ProgressDialog progressDialog;
		
		public ConnectionCheckTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected Integer doInBackground(Boolean... params) {
			boolean user = false;
			CursorUtils.SyncResult result;
			
			// WantToReceiveTask passes true only when the controller answered OK, and only then is
			// the cancel command OPBI sent after a connection error; a missing argument counts as
			// false.
			if (params != null && params.length > 0)
				user = params[0];

			// This call blocks the background thread until the clone transfer finishes or fails.
			result = synchronizer.receiveClone();
			
			// A connection error here shows dialog 9, whose message says not all packets arrived.
			if (result == CursorUtils.SyncResult.CONN_ERR) {
				publishProgress(9);
				if (user) {
					try {
						app.getComms().sendNoReply("OPBI/");
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else if (result == CursorUtils.SyncResult.APP_ERROR)
				return 21;
			else if (result == CursorUtils.SyncResult.ER)
				publishProgress(1);

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			// Enviar mensaje al manejador
			if (result != null)
				messageHandler.sendEmptyMessage(result);
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				showDialog(progress[0]);
			} catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(progress);
		}
	}
	
	/**
	 * Builds the XML configuration from the local database and sends it over UDP port 6654. The
	 * argument is the controller address, or null to broadcast on the local network; only a direct
	 * send waits for an ACK.
	 */
	private class SendDataTask extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog progressDialog;
		
		public SendDataTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected Integer doInBackground(String... data) {
			String rc = null;
			String server = null;
			InetAddress address = null;
			DatagramSocket dbSocket = null;
			DatagramPacket datagram;
			String hexaData = "";
			// Number of characters of the XML string carried in each packet after the header.
			int MAXBYTES = 1400;

			if (data != null && data.length > 0)
				server = data[0];
			
			try {
				// The document is built by string concatenation. Names go through
				// TextUtils.htmlEncode so markup characters such as "<" and "&" cannot break the
				// XML, while the numeric identifiers are inserted as they are.
				String configuration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				
				configuration += "<configuration>";

				//
				// Zones
				//
				configuration += "<zones>";
				// Two zone lists are written from the same loader, one with argument 0 into
				// <zones> and one with argument 200 into <zoneloads>.
				List<Zone> zones = Zone.loadZones(app.getDatabase(), 0);
				
				for (Zone zone : zones)
					configuration += "<zone><identifier>"+zone.getIdentifier()+"</identifier><zonename>"+TextUtils.htmlEncode(String.valueOf(zone.getName()))+"</zonename></zone>";
				
				configuration += "</zones>";

				//
				// Zone loads
				//
				configuration += "<zoneloads>";
				List<Zone> zoneLoads = Zone.loadZones(app.getDatabase(), 200);
				
				for (Zone zoneLoad : zoneLoads)
					configuration += "<zoneload><zoneloadidentifier>"
							+ zoneLoad.getIdentifier()
							+ "</zoneloadidentifier><zoneloadname>"
							+ TextUtils.htmlEncode(String.valueOf(zoneLoad.getName())) + "</zoneloadname></zoneload>";
				
				configuration += "</zoneloads>";

				//
				// Security modules
				//
				configuration += "<securitymodules>";
				List<SecurityModule> securityModules = SecurityModule.loadSecurityModules(app.getDatabase());
				
				// Each security module also writes the identifier of its associated zone, so
				// getZone() has to return a zone for every module.
				for (SecurityModule securityModule : securityModules)
					configuration += "<securitymodule><type>"
							+ securityModule.getModuleType()
							+ "</type><associatedzoneid>"
							+ securityModule.getZone().getIdentifier()
							+ "</associatedzoneid><sensorname>"
							+ TextUtils.htmlEncode(String.valueOf(securityModule.getName())) + "</sensorname></securitymodule>";
				
				configuration += "</securitymodules>";

				//
				// Scenes
				//
				configuration += "<scenes>";
				List<Scene> scenes = Scene.loadGeneralScenes(app.getDatabase());
				
				for (Scene scene : scenes)
					configuration += "<scene><sceneidentifier>"
						+ scene.getSceneIndex()
						+ "</sceneidentifier><scenename>"
						+ TextUtils.htmlEncode(String.valueOf(scene.getName())) + "</scenename></scene>";
				
				configuration += "</scenes>";
				
				//
				// Heating programs
				//
				configuration += "<heatingprograms>";

				// Each heating program is expanded into one <heatingprogram> element per stored
				// day, and each element repeats the program's zone and status.
				List<ProgramSync> programs = ProgramSync.loadPrograms(app.getDatabase(), 199);
				
				for (ProgramSync program : programs) {
					List<ProgramDay> programDays = ProgramDay.getProgramDays2(app.getDatabase(), program.getId());
					
					for (ProgramDay programDay : programDays) {
						configuration += "<heatingprogram>";
						configuration += "<associatedheatingzoneid>"+program.getZone()+"</associatedheatingzoneid>";
						configuration += "<heatingprogramstatus>"+program.getStatus()+"</heatingprogramstatus>";
						configuration += "<dayofweek>"+programDay.dayOfWeek+"</dayofweek>";
						// Block times are stored as minutes since midnight and printed by
						// formatTime; the command value gets a °C suffix. The first block is
						// always written.
						configuration += "<block1init>" + formatTime(programDay.block1Init)+ "</block1init><block1finish>"
								+ formatTime(programDay.block1Finish)+ "</block1finish><block1command>"
								+ programDay.block1Command+ "°C</block1command>";
						
						// A start of -1 marks an unused block, which is written as empty elements
						// so every day carries the same six block element groups.
						if (programDay.block2Init != -1)
							configuration += "<block2init>" + formatTime(programDay.block2Init)+ "</block2init><block2finish>"
									+ formatTime(programDay.block2Finish)+ "</block2finish><block2command>"
									+ programDay.block2Command+ "°C</block2command>";
						else
							configuration += "<block2init></block2init><block2finish></block2finish><block2command></block2command>";
						
						if (programDay.block3Init != -1)
							configuration += "<block3init>" + formatTime(programDay.block3Init)+ "</block3init><block3finish>"
									+ formatTime(programDay.block3Finish)+ "</block3finish><block3command>"
									+ programDay.block3Command+ "°C</block3command>";
						else
							configuration += "<block3init></block3init><block3finish></block3finish><block3command></block3command>";
						
						if (programDay.block4Init != -1)
							configuration += "<block4init>" + formatTime(programDay.block4Init)+ "</block4init><block4finish>"
									+ formatTime(programDay.block4Finish)+ "</block4finish><block4command>"
									+ programDay.block4Command+ "°C</block4command>";
						else
							configuration += "<block4init></block4init><block4finish></block4finish><block4command></block4command>";
						
						if (programDay.block5Init != -1)
							configuration += "<block5init>" + formatTime(programDay.block5Init)+ "</block5init><block5finish>"
									+ formatTime(programDay.block5Finish)+ "</block5finish><block5command>"
									+ programDay.block5Command+ "°C</block5command>";
						else
							configuration += "<block5init></block5init><block5finish></block5finish><block5command></block5command>";
						
						if (programDay.block6Init != -1)
							configuration += "<block6init>" + formatTime(programDay.block6Init)+ "</block6init><block6finish>"
									+ formatTime(programDay.block6Finish)+ "</block6finish><block6command>"
									+ programDay.block6Command+ "°C</block6command>";
						else
							configuration += "<block6init></block6init><block6finish></block6finish><block6command></block6command>";
						
						configuration += "</heatingprogram>";
					}
				}

				configuration += "</heatingprograms>";

				configuration += "</configuration>";
				
				configuration = new String(configuration.getBytes(), "UTF-8");
				
				// One socket sends all data packets; broadcast is enabled only when no server
				// address was given, and the address then comes from getBroadcastAddress.
				dbSocket = new DatagramSocket();
				
				if (server == null) {
					dbSocket.setBroadcast(true);
					address = InetAddress.getByName(getBroadcastAddress());
				}
				else
					address = InetAddress.getByName(server);

				// For example, a 3000-character document gives 3000 / 1400 + 1 = 3 packets: two
				// full 1400-character ones and a last one of 200 characters. A length that is an
				// exact multiple, such as 2800, gives a final packet with an empty payload.
				int numberOfPackets = (configuration.length() / MAXBYTES) + 1;
				int currentPacket = 0, index = 0;
				int numberOfTries = 0;
				boolean receivedAck = false;

				// Each attempt resends every packet from the start, since the counters are reset
				// at the top of the loop.
				do {
					numberOfTries++;
					currentPacket = 0;
					index = 0;

					while (currentPacket < numberOfPackets - 1) {
						// Generar paquete
						hexaData = ",,"
								+ currentPacket
								+ ","
								+ (numberOfPackets - 1) + ",,"
								+ configuration.substring(index + 0,
										index + MAXBYTES);
						byte[] datos = hexaData.getBytes();
						// Colocar en datagrama
						datagram = new DatagramPacket(datos, datos.length);
						// Indicarle donde enviarlo
						datagram.setAddress(address);
						datagram.setPort(6654);
						// Enviarlo
						dbSocket.send(datagram);
						// Mover índice
						index += MAXBYTES;
						currentPacket++;
					}

					// Último paquete
					hexaData = ",,"
							+ (numberOfPackets - 1) + ","
							+ (numberOfPackets - 1) + ",,"
							+ configuration.substring(index + 0);
					byte[] datos = hexaData.getBytes();
					datagram = new DatagramPacket(datos, datos.length);
					datagram.setAddress(address);
					datagram.setPort(6654);
					
					// Enviar datos
					DatagramSocket ackSocket = null;
					// The ACK socket is bound to port 6654 before the final packet is sent, so a
					// reply that arrives right after the send is not missed.
					try {
						// Esperar 5s como máximo
						byte[] buffer = new byte[8];
						DatagramPacket ackDatagram = new DatagramPacket(buffer, buffer.length);
						ackSocket = new DatagramSocket(6654);
						// With a 5-second timeout, a missing ACK raises SocketTimeoutException,
						// which is logged and leads to another attempt.
						ackSocket.setSoTimeout(5000);
						dbSocket.send(datagram);

						// Envío a un servidor concreto
						if (server != null) {
							// Esperar confirmación del servidor
							do {
								// Packets that start with ",," match the data-packet format and
								// are skipped, so the loop keeps reading until some other reply
								// arrives; only an exact "ACK" counts.
								ackSocket.receive(ackDatagram);
								rc = new String(ackDatagram.getData(), 0,ackDatagram.getLength());
							} while (rc.startsWith(",,"));
	
							// El servidor ha reconocido correctamente el paquete
							if (rc.equals("ACK"))
								receivedAck = true;
						}
						// Envío por difusión (no se espera ACK)
						else {
							// A broadcast send has no single receiver to confirm, so one attempt
							// is taken as complete.
							receivedAck = true;
						}
					}
					catch (SocketTimeoutException e) {
						Log.w("SettingsCommunications", "SendDataAsyncTask --> Timeout");
					}
					catch (Exception e) {
						Log.e("SettingsCommunications", "SendDataAsyncTask", e);
					}
					finally {
						if (ackSocket != null)
							ackSocket.close();
					}
				} while (numberOfTries <= 5 && !receivedAck);

				// Dialog 4 reports that the controller never confirmed the copy after all
				// attempts.
				if (!receivedAck && numberOfTries > 5)
					publishProgress(4);

				// The cancel command OPBI is sent once the copy is done or has failed, unless an
				// exception was thrown earlier in this block.
				app.getComms().queryWithRetries("OPBI/", 2, 3000);

			} catch (Exception e) {
				// Any failure while building or sending the document, such as a database error or
				// an unresolvable address, shows dialog 4.
				publishProgress(4);
			}
			finally {
				try {
					// The empty catch also covers the case where dbSocket was never created
					// because the failure came first.
					dbSocket.close();
				}
				catch (Exception e) {}
			}
			
			return null;
		}

		/**
		 * Converts minutes since midnight into an HH:MM:SS string with zero seconds; for example
		 * 450 gives 450 / 60 = 7 and 450 % 60 = 30, so "07:30:00".
		 */
		private String formatTime(int time) {
			int hours, minutes;

			hours = time / 60;
			minutes = time % 60;

			return (formatTwoDigits(hours) + ":" + formatTwoDigits(minutes) + ":" + formatTwoDigits(0));
		}
		
		// Formatear número con dos dígitos
		private String formatTwoDigits(int n) {	
			String result;	
			if (n < 10)
				result = "0"+String.valueOf(n);	
			else
				result = String.valueOf(n);	
			return result;
		}
		
		// Formatear dirección IP
		@SuppressLint("DefaultLocale") 
		private String getBroadcastAddress() {
			ConnectivityManager connManager;
			NetworkInfo mWifi;
			
			// Obtener información de la red WIFI
			connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Está conectada a WIFI, obtener broadcast address
			if (mWifi != null && mWifi.isConnected()) {
				WifiManager wm;
				int ipAddress;
				wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
				ipAddress = wm.getConnectionInfo().getIpAddress();
				return String.format("%d.%d.%d", (ipAddress & 0xff),(ipAddress >> 8 & 0xff),(ipAddress >> 16 & 0xff)) + ".255";
			}
			// No conectado a WIFI
			else
				return "255.255.255.255";
		}

		@Override
		protected void onPostExecute(Integer result) {
			// SendDataTask returns null on every path, so this only dismisses the dialog; errors
			// were already shown through onProgressUpdate.
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// Enviar mensaje al manejador
			if (result != null)
				messageHandler.sendEmptyMessage(result);
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.connecting_activity));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			showDialog(progress[0]);
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Searches for a controller through CloningManager.findController. Success starts a
	 * synchronization through message 15; failure switches the app to offline mode.
	 */
	private class ReinstallTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog progressDialog;
		
		public ReinstallTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			boolean error = false;
			
			try {
				// A null controller means none was found, so the app only goes offline and shows
				// no dialog.
				String controller = synchronizer.findController(messageHandler);
				
				// Si no se ha encontrado ningún servidor, escribir error
				if (controller == null)
					error = true;
			}
			catch (Exception e) {
				// An exception shows dialog 1 as well as going offline.
				publishProgress(1);
				// Passar a mode offline
				app.setOffline(true);
				error = true;
			}
			
			// Si no hay error, iniciar sincronización
			if (!error)
				messageHandler.sendEmptyMessage(15);
				
			// Si hay error, establecer modo offline
			else
				app.setOffline(true);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (IllegalArgumentException e) {}
			
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			try {
				showDialog(progress[0]);
			} catch (WindowManager.BadTokenException e) {}
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Tells the controller that this device wants to receive, then picks the next step from an
	 * integer code: 1 means accepted, 2 means no usable reply and 3 means another error.
	 */
	private class WantToReceiveTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog progressDialog;
		private boolean busy = false;
		
		public WantToReceiveTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}
		
		@Override
		protected Integer doInBackground(Void... voids) {
			String commandMsg = "OPBR/";
			String rc = null, data[];
			UdpClient socket;
			int PORT = 6654;
			// Starts at 2, so a null reply, or a failure to open the UDP client, still ends in
			// ConnectionCheckTask(false).
			int errorCode = 2;

			// Enviar intención de recepción
			rc = app.getComms().queryWithRetries(commandMsg, 25, 1000);

			if (rc != null) {
				if (rc.equals("OPOK"))
					errorCode = 1;
				else {
					// A reply of the form "OPOK,<address>,..." that is not a status reply names a
					// sending device; field 1 is taken as its address.
					if (rc.startsWith("OPOK,") && !rc.startsWith("OPOK,OPS")) {
						// Lista de IPs
						data = rc.split(",");
						String servidor = data[1];
						try {
							// Conectar con servidor
							socket = new UdpClient(IdPreferences.getUserId(SettingsCommunications.this), app.getPort(), PORT, servidor, UdpClient.ConnectionType.LAN);
							
							// Enviar RCVR_READY
							socket.sendNoReply("RCVR_READY");
							errorCode = 1;
						}
						catch (Exception e) {
							Log.e("SettingsCommunications", "WantToReceiveTask", e);
							app.getComms().queryWithRetries("OPBI/", 2, 3000);
						}
					}
					else if (rc.equals("OP"))
						busy = true;
					else {
						app.getComms().queryWithRetries("OPBI/", 2, 3000);
						errorCode = 3;
					}
				}
			}
			return errorCode;
		}
		
		@Override
		protected void onPostExecute(Integer errorCode) {
			
			try {
				// Code 1 waits for the copy with cancel-on-failure enabled, code 2 waits without
				// it, 3 shows dialog 3 and any other value shows dialog 1.
				switch (errorCode.intValue()) {
				// Correcto
				case 1:
					new ConnectionCheckTask().execute(true);
					break;
				// NONOK
				case 2:
					new ConnectionCheckTask().execute(false);
					break;
				// Otro error
				case 3:
					showDialog(3);
					break;
				default:
					// Error interno
					showDialog(1);
					break;
				}
				
				if (progressDialog.isShowing())
					progressDialog.dismiss();
	
				if (busy)
					showDialog(10);
			}
			catch (Exception e) {}
			
			super.onPostExecute(errorCode);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Tells the controller that this device wants to send, finds out where the copy should go, and
	 * starts SendDataTask with that address, or with null for broadcast when the controller gave
	 * no reply.
	 */
	private class WantToSendTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog progressDialog;
		/**
		 * busy is set by an "OP" reply, hasError by an unrecognised reply and replied by any
		 * reply; onPostExecute uses all three together with the returned address to choose between
		 * sending and a dialog.
		 */
		private boolean busy = false, hasError = false, replied = false;
		
		public WantToSendTask() {
			progressDialog = new ProgressDialog(SettingsCommunications.this, R.style.MyDialogTheme);
		}

		@Override
		protected String doInBackground(Void... voids) {
			String commandMsg = "OPBS/";
			String rc = null, data[], IP = null;

			// Enviar intención de envío
			rc = app.getComms().queryWithRetries(commandMsg, 25, 1000);
			replied = rc != null;

			if (rc != null) {
				if (rc.equals("OPOK")) {
					// Abrir socket para escuchar mensaje de disponibilidad
					DatagramSocket datagramSocket = initDatagramSocket();

					// Enviar al servidor un OPBI
					if (datagramSocket == null)
						app.getComms().queryWithRetries("OPBI/", 2, 3000);
					// Esperar en un socket el mensaje RCVR_READY
					else {
						InetAddress address;
						// Leer mensaje del servidor
						try {
							// Esperar 30s como máximo
							byte[] buffer = new byte[16];
							DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
							// The wait for the receiver lasts at most 30 seconds; after a timeout
							// OPBI is sent without waiting for a reply.
							datagramSocket.setSoTimeout(30000);
							datagramSocket.receive(datagram);

							rc = new String(datagram.getData(), 0, datagram.getLength());

							// Si la respuesta comienza con "RCVR_READY", enviar los datos
							if (rc.startsWith("RCVR_READY")) {
								// The address of the device that sent RCVR_READY becomes the
								// target of the copy; any other message leaves IP null.
								address = datagram.getAddress();
								IP = address.getHostAddress();
							}
						}
						catch (SocketTimeoutException e) {
							try {
								// Cancelar envío
								app.getComms().sendNoReply("OPBI/");
							}
							catch (IOException e1) {}
						}
						catch (Exception e) {
							Log.e("SettingsCommunications", "WantToSendTask", e);
							app.getComms().queryWithRetries("OPBI/", 2, 3000);
						}
						finally {
							// The listening socket is closed before the task returns, which frees
							// port 6654 for the ACK socket SendDataTask binds later.
							if (datagramSocket != null)
								datagramSocket.close();
						}
					}
				}
				else if (rc.startsWith("OPOK,") && !rc.startsWith("OPOK,OPS")) {
					// Lista de IPs
					data = rc.split(",");
					// An "OPOK,<address>" reply gives the target directly, so no listening is
					// needed.
					IP = data[1];
				}
				else if (rc.equals("OP"))
					busy = true;
				else
					hasError = true;
			}

			// Esperar 3s antes de enviar
			if (IP != null) {
				try {
					// The address is resolved first so that text which cannot be resolved cancels
					// the transfer with OPBI instead of reaching SendDataTask; the 3-second pause
					// follows a successful check.
					InetAddress.getByName(IP);
					// Esperar 3s
					Thread.sleep(3000);
				}
				catch (UnknownHostException e) {
					// Cancelar envío
					app.getComms().queryWithRetries("OPBI/", 2, 3000);
					IP = null;
				}
				catch (InterruptedException e) {}
			}

			return IP;
		}

		@Override
		protected void onPostExecute(String IP) {
			
			try {	
				// hasError wins over the other outcomes, so an unrecognised reply never starts a
				// send.
				if (hasError)
					showDialog(3);
				// With no IP the copy is broadcast only when the controller gave no reply, not
				// when it is busy or the send was cancelled.
				else if (IP != null || !replied)
					new SendDataTask().execute(IP);
				else if (!busy)
					showDialog(4);
	
				// A busy controller gives a non-null reply with no address, so neither
				// SendDataTask nor dialog 4 runs, and only dialog 10 is shown.
				if (busy)
					showDialog(10);
				
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			}
			catch (Exception e) {}
			
			super.onPostExecute(IP);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getString(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Static handler that holds the activity through a WeakReference, so queued messages do not
	 * keep a finished activity in memory; messages that arrive after the activity is collected are
	 * dropped.
	 */
	static class MessageHandler extends Handler {
		private final WeakReference<SettingsCommunications> activity;

		MessageHandler(SettingsCommunications c) {
			activity = new WeakReference<SettingsCommunications>(c);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SettingsCommunications sc = activity.get();
			if (sc != null)
				sc.processMessage(msg);
		}
	}

	/**
	 * Turns task result codes into UI actions on the main thread. Codes 23 and 24 run the sync
	 * check before a transfer, 15 starts a synchronization, 26 advances the sync bar, 13 applies
	 * toggleState, 9 reopens the password prompt, 0 shows a clock error with text, and 2 and 32
	 * show fixed dialogs.
	 */
	private void processMessage(Message msg) {
		String msgText;
		
		try {
			switch (msg.what) {
			// No se puede establecer conexión con el servidor
			case 2:
				showDialog(2);
				break;
	
			// Comprobación de sincronización antes de recibir
			case 24:
				// Si no está sincronizado, preguntar si se quiere sincronizar
				if (isResyncNeeded())
					resyncDialog.show();
				else if (!app.isOffline())
					new WantToReceiveTask().execute();
				break;
	
			// Comprobación de sincronización antes de enviar
			case 23:
				// Si no está sincronizado, preguntar si se quiere sincronizar
				if (isResyncNeeded())
					resyncDialog.show();
				else if (!app.isOffline())
					new WantToSendTask().execute();
				break;
	
			// Error del comando con texto
			case 0:
				// Message 0 comes from CommandTask with the joined load names in obj, and they are
				// inserted into the format string below.
				msgText = (String) msg.obj;
				
				try {
					// Mostrar error
					AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
					builder.setPositiveButton(R.string.ok_alertbox,
						new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {}
					});
					builder.setTitle(R.string.send_time_error_title);
					builder.setMessage(String.format(getResources().getString(R.string.send_time_error_msg), msgText));
					builder.show();
				}
				catch (Exception e) {
					Log.e("SettingsCommunications", "mHandler", e);
				}
				break;
	
			// Servidor encontrado: iniciar sincronización
			case 15:
				// The offline and logged-in flags are cleared before synchronizing, because the
				// buttons check them to decide whether a sync or transfer may run.
				app.setOffline(false);
				app.setLoggedIn(false);
				new SynchronizationTask().execute();
				break;
	
			// Progreso de la sincronización
			case 26:
				// Works only after SynchronizationTask.onPreExecute has set the shared
				// progressDialog field.
				progressDialog.incrementProgressBy(1);
				break;
	
			// Actualizar estado del botón
			case 13:
				communicationsToggle.setChecked(toggleState);
				break;
	
			// Contraseña incorrecta
			case 9:
				// A wrong password reopens the prompt with the wrong-password title and without
				// the unpair message.
				showPasswordDialog(false);
				break;
			
			case 32:
				// El socket para recibir mensaje del servidor ha saltado una excepción
				showDialog(6);
				break;
			}
		}
		catch (WindowManager.BadTokenException e) {
			Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
		}
	}

	/**
	 * Connects the screen's buttons. The send, receive and reinstall buttons first require WiFi,
	 * and every button except reinstall sends the offline and logged-in cases to the installation
	 * dialog or dialog 7 before doing any network work.
	 */
	private void initListeners() {
		// Botón reinstalación
		reinstallButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		// Comprobar si está conectado por red WiFi
			ConnectivityManager connManager;
			NetworkInfo mWifi;
			
			// Obtener información de la red WiFi
			connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			// Ni siquiera está conectado a una red WiFi
			if (mWifi == null || !mWifi.isConnected()) {
				SettingsCommunications.this.showDialog(5);
				return;
			}
			
			// Comprobar si hay contraseña
			installationPassword = readInstallationPassword();
			
			// Si no hay contraseña
			if (installationPassword == null) {
				// Comenzar búsqueda del servidor
				new ReinstallTask().execute();
			}
			
			// Si hay, pedir que la introduzca para poder continuar
			else
				showPasswordDialog(true);
		}
		});
		
		// Botón de resincronización
		resyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode offline
				if (app.isOffline()) {
					try {
						installationDialog.show();
					}
					catch (WindowManager.BadTokenException e) {
						Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
					}
				}
				// Sesión iniciada
				else if (app.isLoggedIn())
					showDialog(7);
	
				else {
					try {
						new SynchronizationTask().execute();
					}
					catch (WindowManager.BadTokenException e) {
						Log.e("SettingsCommunications", "SynchronizationAsyncTask().execute()", e);
					}
				}
			}
		});
	
		// Botón de envío de datos
		sendDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comprobar si está conectado por red WiFi
				ConnectivityManager connManager;
				NetworkInfo mWifi;
				
				// Obtener información de la red WiFi
				connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				// Ni siquiera está conectado a una red WiFi
				if (mWifi == null || !mWifi.isConnected()) {
					SettingsCommunications.this.showDialog(8);
					return;
				}
				
				// Mode offline
				if (app.isOffline())
					installationDialog.show();
				
				// Sesión iniciada
				else if (app.isLoggedIn())
					showDialog(7);
				
				else
					new CheckSyncTask().execute("enviar");
			}
		});
	
		// Botón de recepción de datos
		receiveDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Comprobar si está conectado por red WiFi
				ConnectivityManager connManager;
				NetworkInfo mWifi;
				
				// Obtener información de la red WiFi
				connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				// Ni siquiera está conectado a una red WiFi
				if (mWifi == null || !mWifi.isConnected()) {
					SettingsCommunications.this.showDialog(8);
					return;
				}
				
				// Mode offline
				if (app.isOffline())
					installationDialog.show();
				// Sesión iniciada
				else if (app.isLoggedIn())
					showDialog(7);
				else
					new CheckSyncTask().execute("recibir");
			}
		});
	
		// Botón de envío de hora
		sendTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode offline
				if (app.isOffline()) {
					try {
						installationDialog.show();
					}
					catch (WindowManager.BadTokenException e) {
						Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
					}
				}
				// Sesión iniciada
				else if (app.isLoggedIn())
					showDialog(7);
	
				else {
					String command = null;
					Calendar cal = Calendar.getInstance();
					int hour = cal.get(Calendar.HOUR_OF_DAY);
					int minute = cal.get(Calendar.MINUTE);
					int second = cal.get(Calendar.SECOND);
					int day = cal.get(Calendar.DAY_OF_WEEK);
					// Calendar numbers days from Sunday = 1, and the command wants Monday = 0, so
					// Monday 2 becomes 0, Saturday 7 becomes 5 and Sunday becomes 6.
					if (day == Calendar.SUNDAY) { 
						day = 6;
					} 
					else {
						day = day - 2;
					}
	
					// Format is "OPH" plus two-digit hour, minute and second and the day digit,
					// then the two-digit day of month, the 1-based month and the year minus 2000,
					// each separated as shown; for example 09:05:07 on a Wednesday starts
					// "OPH0905072/".
					command = "OPH" + formatTwoDigits(hour) + formatTwoDigits(minute) + formatTwoDigits(second) + String.valueOf(day) + "/" 
									+ formatTwoDigits(cal.get(Calendar.DATE)) + "," + formatTwoDigits(cal.get(Calendar.MONTH) + 1) + "," + (cal.get(Calendar.YEAR) - 2000) + "/";
	
					// Enviar mensaje al manejador
					Message msg = new Message();
					msg.obj = command;
					// what = 1 selects CommandTask's clock path, with the longer retries and the
					// named-load error dialog.
					msg.what = 1;
	
					new CommandTask().execute(msg);
				}
			}
			
			// Formatear número con dos dígitos
			private String formatTwoDigits(int n) {	
				String result;	
				if (n < 10)
					result = "0"+String.valueOf(n);	
				else
					result = String.valueOf(n);	
				return result;
			}
			
			
		});
	
		// Botón de encendido/apagado
		communicationsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode offline
				if (app.isOffline()) {
					try {
						installationDialog.show();
					}
					catch (WindowManager.BadTokenException e) {
						Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
					}
					((ToggleButton) v).setChecked(false);
				}
				// Sesión iniciada
				else if (app.isLoggedIn()) {
					showDialog(7);
					((ToggleButton) v).setChecked(false);
				}
				else {
					Message msg = new Message();
					
					// isChecked already shows the new state after the click, so checking writes 1
					// and unchecking writes 0; the displayed state is kept unless a reply with a
					// parameter sets it through message 13.
					if (((ToggleButton) v).isChecked()) {
						msg.obj = "OPMW3898,1/";
						msg.what = 2;
						new CommandTask().execute(msg);
					}
					else {
						msg.obj = "OPMW3898,0/";
						msg.what = 2;
						new CommandTask().execute(msg);
					}
				}
			}
		});
	}

	/**
	 * Asks for the installation password. config true shows the first prompt with the unpair
	 * message, false shows the wrong-password retry; a match clears all local tables and opens the
	 * installation dialog, which starts ReinstallTask.
	 */
	private void showPasswordDialog(boolean config) {
		final EditText input = new EditText(this);
		// No suggestions and masked characters keep the typed password out of the keyboard's word
		// list and off the screen.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		AlertDialog.Builder passwordDialog = new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme);
		passwordDialog.setCancelable(false);
		
		if (config) {
			passwordDialog.setTitle(R.string.config_pwd);
			passwordDialog.setMessage(R.string.unpair_app);
		}
		else
			passwordDialog.setTitle(R.string.wrong_pwd);
		
		passwordDialog.setView(input);
		
		passwordDialog.setNegativeButton(R.string.cancel_alertbox,
			new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});
		passwordDialog.setPositiveButton(R.string.accept,
			new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				InputMethodManager imm = (InputMethodManager )getSystemService(INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				// installationPassword must be non-null here, since String.compareTo throws on
				// null; the callers only open the prompt after readInstallationPassword returned a
				// value.
				if (input.getText().toString().compareTo(installationPassword) == 0) {
					app.getDatabaseHelper().clearAllTables();
					try {
						installationDialog.show();
					} catch (WindowManager.BadTokenException e) {
						Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
					}
				}
				else
					// 9: contraseña incorrecta
					messageHandler.sendEmptyMessage(9);
			}
		});
		
		try
		{
			passwordDialog.show();
		} catch (WindowManager.BadTokenException e) {
			Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
		}
		
	}
	
	/**
	 * Decides whether the local data must be resynchronized before a transfer. A mismatch in
	 * installation ids shows dialog 7, goes offline and returns false; otherwise the local
	 * synchronizationId is compared with the controller's.
	 */
	private boolean isResyncNeeded() {
		int other;
		if (!isInstalled()) {
			showDialog(7);
			app.setOffline(true);
			return false;
		}
	
		Cursor cursor = null;
		try {
			String[] columns = { "synchronizationId" };
			cursor = app.getDatabase().query("General", columns, null, null, null, null, null);
	
			// A matching id returns false; a different id, or an empty General table, returns true
			// so the resync prompt is shown.
			if (cursor.moveToFirst()) {
				other = cursor.getInt(0);
				if (other == synchronizationId)
					return false;
				return true;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Cerrar cursor
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		// Reached only when the query threw, and then no resync is requested.
		return false;
	}

	/**
	 * Checks that the first General row holds the same two installation ids the controller
	 * reported in CheckSyncTask; a different id or an empty table returns false.
	 */
	private boolean isInstalled() {
		Cursor cursor = null;
		int id1, id2;
		
		try {
			String[] columns = { "instalationIdA", "instalationIdB" };
			cursor = app.getDatabase().query("General", columns, null, null, null, null, null);
			// Cursor no vacío
			if (cursor.moveToFirst()) {
				id1 = cursor.getInt(0);
				id2 = cursor.getInt(1);
				// Comprobar primer identificador
				if (id1 != installationIdA)
					return false;
				// Comprobar segundo identificador
				if (id2 != installationIdB)
					return false;
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Cerrar cursor
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return false;
	}

	/**
	 * Builds the two reusable dialog builders. Each show() creates a new dialog, and the
	 * installation dialog's OK starts the controller search, while the resync dialog's Yes starts
	 * a synchronization.
	 */
	private void createDialogs() {
		//
		// Diálogo de instalación inicial
		//
		installationDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		installationDialog.setTitle(R.string.initial_installation);
		installationDialog.setMessage(R.string.initial_installation_msg);
		installationDialog.setPositiveButton(R.string.ok_alertbox,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Búsqueda del servidor
				new ReinstallTask().execute();
			}
		});

		//
		// Diálogo de resincronización
		//
		resyncDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		resyncDialog.setTitle(R.string.resynchronization_title);
		resyncDialog.setMessage(R.string.resynchronization_msg);
		resyncDialog.setPositiveButton(R.string.yes_alertbox,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				
				try {
					new SynchronizationTask().execute();
				}
				catch (WindowManager.BadTokenException e) {
					Log.e("SettingsCommunications", "SynchronizationAsyncTask().execute()", e);
				}
			}
		});

		resyncDialog.setNegativeButton(R.string.no_alertbox,
			new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int id) {}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		try
		{
			switch (id) {
			// 1: Error interno
			case 1: {
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.error)
						.setMessage(R.string.op_err)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
			}
	
			// 2: No se puede establecer conexión con el servidor
			case 2:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.impossible_conn)
						.setMessage(R.string.check_conn)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
								}
							}).create();
	
			// 3: Error al generar comando
			case 3:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.command_error_title)
						.setMessage(R.string.command_error_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
			
			// 4: Error de comunicación con el servidor al enviar datos
			case 4:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.error)
						.setMessage(R.string.server_comm_error_title)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {}
							}).create();
	
			// 5: Reinstalación sin conexión WiFi
			case 5:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.initial_installation)
						.setMessage(R.string.wifi_comm_required_title)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
			
			// 6: Error al abrir el socket
			case 6:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.socket_bind_error_title)
						.setMessage(R.string.socket_bind_error_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int whichButton) {
							}
						}).create();
	
			// 7: Instalación incorrecta o sesión iniciada
			case 7:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.wrong_installation_title)
						.setMessage(R.string.wrong_installation_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
			
			// 8: Envío/recepción sin conexión WiFi
			case 8:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.wifi_comm_required_title)
						.setMessage(R.string.wifi_comm_required_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								}
							}).create();
	
			// 9: No han llegado todos los paquetes
			case 9:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.not_received_error_title)
						.setMessage(R.string.not_received_error_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();
			
			// 10: No se ha podido iniciar la clonación porque el servidor está ocupado
			case 10:
				return new AlertDialog.Builder(SettingsCommunications.this, R.style.MyDialogTheme)
						.setCancelable(false)
						.setTitle(R.string.error_module_firmware_title)
						.setMessage(R.string.error_module_firmware_msg)
						.setPositiveButton(R.string.ok_alertbox,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int whichButton) {
						}
					}).create();
			}
		}
		catch (WindowManager.BadTokenException e) {
			Log.e("SettingsCommunications", "BadTokenException: "+e.getMessage());
			return super.onCreateDialog(id);
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	@Override
    protected void onDestroy() {
		// Closes the cursor CloningManager holds before the activity goes away.
		if (synchronizer != null)
			synchronizer.closeCursor();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Runs the same WiFi check, password read and reinstall choice as the reinstall title
		// button.
		case R.id.menu_initial_installation:
			// Comprobar si está conectado por red WiFi
			ConnectivityManager connManager;
			NetworkInfo mWifi;
			
			// Obtener información de la red WiFi
			connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);				
			// Ni siquiera está conectado a una red WiFi
			if (mWifi == null || !mWifi.isConnected()) {
				showDialog(5);
				return true;
			}
			
			// Comprobar si hay contraseña
			installationPassword = readInstallationPassword();
			
			// Si no hay contraseña
			if (installationPassword == null) {
				// Comenzar búsqueda del servidor
				new ReinstallTask().execute();
			}
			// Si hay, pedir que la introduzca para poder continuar
			else
				showPasswordDialog(true);	
			
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Reads the installation password from the first General row. An empty table gives null, so
	 * the caller skips the prompt; a null column is replaced by a fixed default; a query failure
	 * closes the activity and returns null.
	 */
	private String readInstallationPassword() {
		Cursor cursor = null;
		String password = null;
		
		try
		{
			String[] columns = { "instalationPassword" };
			cursor = app.getDatabase().query("General", columns, null, null, null, null, null);
			// Comprobar que no está vacío
			if (cursor.moveToFirst()) {
				// Obtener primera contraseña		
				password = cursor.getString(0);
				if (password == null)
					password = "heatapp";
			}
			else
				password = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		finally {
			// Cerrar cursor
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return password;
	}
	
	/**
	 * Binds a UDP socket to port 6654 to listen for the receiver's RCVR_READY. Any failure, such
	 * as the port already being in use, is logged and returns null, and the caller then sends
	 * OPBI.
	 */
	private DatagramSocket initDatagramSocket() {
		DatagramSocket datagramSocket = null;
		
		try {
			datagramSocket = new DatagramSocket(6654);
		} catch (Exception e) {
			Log.e("SettingsCommunications", "WantToSendTask", e);
			datagramSocket = null;
		}

		return datagramSocket;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// When the tracker says the app had gone to the background, the flag is cleared first so
		// this runs only once, and the task is restarted from MainActivity.
		if (ActivityLifecycleTracker.isInBackground()) {
			ActivityLifecycleTracker.resetBackgroundFlag();
			
			Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
			// makeRestartActivityTask builds an intent that clears the current task and starts the
			// given component as its new root.
			Intent newIntent = Intent.makeRestartActivityTask(restartIntent.getComponent());
			startActivity(newIntent);
		}
	}
}
