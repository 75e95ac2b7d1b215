/*
 * Finds a heating controller on the local network over UDP, downloads its configuration and
 * mirrors it into the app's SQLite tables. It can also import names and heating programs that
 * another device pushes as numbered UDP datagrams carrying XML. synchronize fills the private
 * string arrays from the controller's replies, then applyConfiguration writes them all in one
 * database transaction. syncId is set by writeGeneral and read back by synchronize when it stores
 * the sync tag. writeZones, writeZoneLoads, readIntColumn, clearClimaPrograms and receiveClone all
 * share the cursor field, so one instance must not run these calls concurrently.
 */
package uk.co.pelverex.heatapp;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import uk.co.pelverex.heatapp.KUtils.FirmwareVersionStore;
import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.CursorUtils.SyncResult;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.SystemXmlHandler;
import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.programs.ProgramSync;

public class CloningManager {
	/**
	 * Holds the OPS1 reply payload split on commas. Because the substring starts at the comma
	 * after the command, info[0] is empty and info[j] is the (j+1)-th field of the full reply. The
	 * arrays start empty and the setters ignore null, so none of these fields becomes null.
	 */
	private String[] info = new String[]{};
	/**
	 * Parallel to type199Counts, type201Counts and type202Counts: writeModules reads each counts
	 * array at the same index k as zoneIds. Each counts array therefore needs at least as many
	 * entries as zoneIds.
	 */
	private String[] zoneIds = new String[]{};
	private String[] type199Counts = new String[]{};
	private String[] type201Counts = new String[]{};
	private String[] type202Counts = new String[]{};
	/**
	 * Parallel to zoneLoadCounts, which writeModuleLoads indexes by the same position.
	 */
	private String[] zoneLoadIds = new String[]{};
	private String[] zoneLoadCounts = new String[]{};
	Context context;
	private Cursor cursor;
	private NexhoApplication application;
	/**
	 * Set from info[1] by writeGeneral during applyConfiguration. synchronize adds one to it
	 * before storing when the NTP settings had to be rewritten.
	 */
	private int syncId;
	private String logTag = CloningManager.class.getSimpleName();


	
	public CloningManager(Context c, NexhoApplication app){
		context = c;
		application = app;
	}
	
	@SuppressLint("DefaultLocale")
	private String localSubnetAddress(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wf = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	if (wf == null || !wf.isConnected())
    		return null;
		
		Context appContext = application.getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info.getIpAddress();
        
        String subNetIp = String.format("%d.%d.%d.",
            (ip & 0xff),
            (ip >> 8 & 0xff),
            (ip >> 16 & 0xff));
    	
        return subNetIp + String.format("%d", 246);
	}
	
	
	/**
	 * Sends ten queries in a fixed order: OPF, then OPS1 to OPS7, then OPS38, then OPS43. Each
	 * query gets 3 tries with a 5000 ms timeout. A null reply returns CONN_ERR at once, and a
	 * reply without the expected prefix returns OPER. After every step that passes, message 26
	 * goes to mHandler. Once all ten pass, the collected arrays are written by applyConfiguration
	 * and the sync id is stored. If the NTP step forced a rewrite, the firmware is read again and
	 * OPNE is sent.
	 */
	public SyncResult synchronize(FirmwareVersionStore mFirmwVersion, Handler mHandler) {
		UdpClient client = application.getComms();
		application.getDatabaseHelper();
		String cmd = "";
		boolean must_reboot = false;
		
		for (int i = 0; i <= 9; i++) {
			
			if (i == 0)
				cmd = "OPF";
			else if (i == 8)
				cmd = "OPS38";
			else if (i == 9)
				cmd = "OPS43";
			else
				cmd = "OPS" + String.valueOf(i);
			
			// Every command is terminated with "/" before sending.
			String response = client.queryWithRetries(cmd + "/", 3, 5000);
			
			if (response == null) {
				return SyncResult.CONN_ERR;
			}
			
			switch(i) {
			case 0: //OPF
				// The second comma field of the OPF reply is the firmware string passed to
				// storeFirmware.
				if (response.startsWith("OPOK" + ",")) {
					mFirmwVersion.storeFirmware( response.split(",")[1] );
					mHandler.sendEmptyMessage(26);
				} else
					return SyncResult.OPER;
				break;
			case 1: //OPS1
				// The substring skips 4 + 4 + 1 characters, which ends just before the comma after
				// OPS1. For "OPOK,OPS1,7,0" this gives ",7,0", and splitting that yields ["", "7",
				// "0"], so info[1] is "7".
				if (response.startsWith("OPOK" + "," + cmd))
					setInfo(response.substring(4 + cmd.length() + 1).split(","));
				else
					return SyncResult.OPER;
				mHandler.sendEmptyMessage(26);
				break;
				
			case 2: //OPS2
				if (response.startsWith("OPOK" + "," + cmd)) {
					// Only when the reply carries at least one value after the command; otherwise
					// the earlier array is kept. Skipping 4 + len + 2 characters drops
					// "OPOK,OPS2,", so "OPOK,OPS2,3,5" yields ["3", "5"].
					if (response.split(",").length>2)
						setZoneIds(response.substring(4 + cmd.length() + 2).split(","));
					
				} else 
					return SyncResult.OPER;
				
				
				mHandler.sendEmptyMessage(26);
				break;
				
			case 3: //OPS3
				if (response.startsWith("OPOK" + "," + cmd)) {
					if (response.split(",").length>2)
						setType199Counts(response.substring(4 + cmd.length() + 2).split(","));
					
				} else 
					return SyncResult.OPER;
				mHandler.sendEmptyMessage(26);
				break;
				
			case 4: //OPS4
				if (response.startsWith("OPOK" + "," + cmd)) {
					if (response.split(",").length>2)
						setType201Counts(response.substring(4 + cmd.length() + 2).split(","));
					
				} else 
					return SyncResult.OPER;
					
				mHandler.sendEmptyMessage(26);
				break;
				
			case 5: //OPS5
				if (response.startsWith("OPOK" + "," + cmd)) {
					if (response.split(",").length>2)
						setType202Counts(response.substring(4 + cmd.length() + 2).split(","));
					
				} else 
					return SyncResult.OPER;
					
				mHandler.sendEmptyMessage(26);
				break;
				
			case 6: //OPS6
				if (response.startsWith("OPOK" + "," + cmd)) {
					if (response.split(",").length>2)
						setZoneLoadIds(response.substring(4 + cmd.length() + 2).split(","));
					
				} else 
					return SyncResult.OPER;

					
				mHandler.sendEmptyMessage(26);
				break;
				
			case 7: //OPS7
				if (response.startsWith("OPOK" + "," + cmd)) {
					if (response.split(",").length>2)
						setZoneLoadCounts(response.substring(4 + cmd.length() + 2).split(","));
				} else 
					return SyncResult.OPER;

					
				mHandler.sendEmptyMessage(26);
				break;
				
			case 8: //OPS38 -> IP server (MainUrl)
				if (response.startsWith("OPOK" + "," + cmd)) {
					String array[];
					array = response.split(",");
					// Only a reply with more than 35 fields is used. Fields 2 to 5 form the server
					// address written to mainUrl in every General row, and fields 30 to 33 form
					// the address compared with the fixed one. A shorter OPOK reply changes
					// nothing here but still counts as success.
					if (array.length>35) {
						
						String sIpServer = array[2] + "." + array[3] + "." + array[4] + "." + array[5];
						try {
							SQLiteDatabase db = application.getDatabase();
							ContentValues cv = new ContentValues();
							cv.put("mainUrl", sIpServer);
							// A database failure here is only printed; synchronization continues.
							db.update("General", cv, null, null);
						} catch (Exception e){
							e.printStackTrace();
						}
						sIpServer = array[30] + "." + array[31] + "." + array[32] + "." + array[33];
						
						if ( !sIpServer.equals("203.0.113.10") ) {
							
							String staticIp = "203.0.113.10";
							// Turns the dotted address into four decimal strings that follow
							// OPW3877,3881 as separate comma fields.
							String[] addressArray = splitIpOctets(staticIp);
							String octetsCadena = addressArray[0] + "," + addressArray[1] + "," + addressArray[2] + "," + addressArray[3];
							response = client.queryWithRetries("OPW3877,3881," + octetsCadena + "/", 3, 5000);
							if (response == null) {
								return SyncResult.CONN_ERR;
							} else {
								// The lastVersion preference is recorded only after the write is
								// accepted. OPMW3898,1 is sent only then, and only a null reply to
								// it aborts.
								if (response.startsWith("OPOK")) {
									
									PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 26).commit();
									
									response = client.queryWithRetries("OPMW3898,1/", 3, 5000);
									if (response == null) {
										return SyncResult.CONN_ERR;
									}
								} else {
									return SyncResult.CONN_ERR;
								}
							}
							
						} else {
							PreferenceManager.getDefaultSharedPreferences(application).edit().putInt("lastVersion", 26).commit();
						}
					}
					
				} else 
					return SyncResult.OPER;
				mHandler.sendEmptyMessage(26);
				break;
			case 9: //OPS43 -> IP NTP
				
				// Two paths can set must_reboot. If the controller answers OPER, an OPMR4419 read
				// sets it unless field 1 is "211"; a reply too short to have field 1 also sets it
				// through the catch. If the controller answers OPOK with more than 10 fields, it
				// is set when fields 7 to 10 differ from ntpIp. Any other reply leaves it false.
				String array[];
				array = response.split(",");
				
				String ntpIp = "37.187.211.173";
				String currentNtpIp;
				String currentNtpPort="0";
				
				if (response.startsWith("OPER")) {
					response = client.queryWithRetries("OPMR4419", 3, 5000);
					if (response == null) {
						return SyncResult.CONN_ERR;
					} else {
						if (response.startsWith("OPOK")) {
							try {
								String tmpArray[];
								tmpArray = response.split(","); 
								if ( !tmpArray[1].equals("211") ) 
									must_reboot = true;
							}
							catch (Exception e){
								e.printStackTrace();
								must_reboot = true;
							}
						} else {
							return SyncResult.CONN_ERR;
						}
					}
					
					
				} else if (response.startsWith("OPOK" + "," + cmd + ",") 
						&& array.length>10) {	
					
					currentNtpIp = array[7] + "." + array[8] + "." + array[9] + "." + array[10];
					
					if ( !currentNtpIp.equals(ntpIp) ) {
						must_reboot = true;
					} else {
						// The current port is kept only when the address already matches. In every
						// other case the write below sends port "0".
						currentNtpPort = array[6];
					}
				}
				
				if (must_reboot) {
					// Produces "OPW4416,4429,<port>,<four octets of ntpIp>,40,3,<four octets of
					// ntpIp2>,40,3/". Any reply other than OPOK aborts with CONN_ERR.
					String cadOpw = "OPW4416,4429";
					cadOpw += "," + currentNtpPort; // Puerto
					
					String ntpIp2 = "37.59.254.140";
					
					// split takes a regular expression, so the dot is escaped; a bare "." would
					// match every character and leave no fields.
					String ntpIpStrings[] = ntpIp.split("\\.");
					String ntpIpStrings2[] = ntpIp2.split("\\.");
					
					cadOpw += "," + ntpIpStrings[0] + "," + ntpIpStrings[1] + "," + ntpIpStrings[2] + "," + ntpIpStrings[3];   // Ip 1a ntp (37.187.211.173)
					cadOpw += ",40,3";
					
					cadOpw += "," + ntpIpStrings2[0] + "," + ntpIpStrings2[1] + "," + ntpIpStrings2[2] + "," + ntpIpStrings2[3];   // Ip alternativa 2a ntp
					cadOpw += ",40,3";
					cadOpw += "/";
					
					response = client.queryWithRetries(cadOpw, 3, 5000);
					if (response == null) {
						return SyncResult.CONN_ERR;
					} else if (!response.startsWith("OPOK")) {
						return SyncResult.CONN_ERR;
					}
				} 
				
				mHandler.sendEmptyMessage(26);
				break;
			}
		}
		
		// Reached only after all ten steps succeeded. A failed or rolled-back database write turns
		// into APP_ERROR.
		if (!applyConfiguration()) {
			return SyncResult.APP_ERROR;
		}
		
		// Tags de sincronizacion
		try{
	    	SQLiteDatabase db = application.getDatabase();
	    	ContentValues cv = new ContentValues();
	    	
	    	// syncId was just loaded from info[1] by writeGeneral. Adding one when the NTP
	    	// settings changed stores a different tag than the controller reported.
	    	if (must_reboot) {
	    		syncId++;
			}
    		cv.put("synchronizationID", syncId);

        	db.update("General", cv, null, null);

		} catch (Exception e){
			e.printStackTrace();
		}
		
		if (must_reboot){
        	String response = client.queryWithRetries("OPF/", 3, 5000);
        	
        	// The firmware read needs at least four fields. Non-digit characters are stripped, so
        	// "v1.2.3" becomes 123. A field without digits makes valueOf throw, and the stored
        	// version is then left unchanged.
        	if (response != null && response.startsWith("OPOK")) {
        		String fields[] = response.split(",");
        		if (fields.length >= 4) {
        			String firmware=fields[1];
	        		try {
	        			String digits=firmware.replaceAll("\\D+","");
	        			Integer firmwVersion=Integer.valueOf(digits);
	    				
		        		SharedPreferences settings = context.getSharedPreferences("ShPrefIDs", 0);
		        		SharedPreferences.Editor editor = settings.edit();
	        	        editor.putInt("firmwVersion", firmwVersion);
	        	        editor.commit();
	        		} catch (Exception e) {
	        			// No se ha podido obtener la versión de firmware
	        		} 
        		}
        		
        		// The whole call returns SHOW_ALERTBOX only when both this OPF read and the OPNE
        		// command get OPOK replies.
        		response = client.queryWithRetries("OPNE/", 3, 5000);
	        	if (response != null && response.startsWith("OPOK"))
	        		return SyncResult.SHOW_ALERTBOX;
	        	return SyncResult.CONN_ERR;
        		
        	} else {
        		return SyncResult.CONN_ERR;
        	}
		}
		
		
		return SyncResult.OK;
	}
	
	/**
	 * Listens on UDP port 6654 for frames shaped ",,<seq>,<count>,,<payload>". Payloads are joined
	 * in sequence order into one XML document. The parsed zone names, load names and type 199
	 * programs are then written to the database. Any malformed frame returns ER immediately; the
	 * finally block still closes the socket.
	 */
	public SyncResult receiveClone() {
		DatagramSocket serverSocket = null;
		SyncResult result = SyncResult.ER;

		try {
			// Each datagram is read into this 1500-byte buffer. The same packet object is reused
			// for every frame.
			byte[] resp = new byte[1500]; 
			DatagramPacket incomingDatagram = new DatagramPacket(resp, resp.length);

			serverSocket = new DatagramSocket(6654);
			
			boolean primera = true;
			int max_seq = -1; //seq del ultimo mensaje
			int maxi = -1; //numero de mensajes a recibir (obtenido en primer mensaje con sq=0)
			String bulk_info = ""; //información entera, sin dividir en mensajes
			
			recepcion:
			do {
				if (!primera) {
					// The first frame may take up to 45 s to arrive; each later frame must follow
					// within 5 s, or the timeout ends the import with CONN_ERR.
					serverSocket.setSoTimeout(5000);
				} else {
					serverSocket.setSoTimeout(45000);
				}

				serverSocket.receive(incomingDatagram);

				String rdata = new String( incomingDatagram.getData(), 0, incomingDatagram.getLength(), "UTF-8" );
				int sq;

				String rtemp[];
				// Splitting with a limit of 6 keeps any commas inside the payload in rtemp[5].
				rtemp = rdata.split(",", 6);
				
				if (rtemp.length <= 5 
					|| !rtemp[0].equals("") || !rtemp[1].equals("") || !rtemp[4].equals("") ) {
					return SyncResult.ER;
				}
				else {
					sq = Integer.parseInt(rtemp[2]);
					
					// Only sequence 0 starts the transfer and supplies the count. Frames that
					// arrive before it fail both tests and are ignored. Repeated or out-of-order
					// frames are also dropped, because only max_seq + 1 is accepted.
					if (sq==0 && maxi==-1) {
						bulk_info = rtemp[5];
						maxi = Integer.parseInt(rtemp[3]);
						max_seq = sq;						
					}
					else {
						if (sq>max_seq && sq==(max_seq+1)) {
							bulk_info += rtemp[5];
							max_seq = sq;
						}
					}
				}
				
				primera = false;
				
				// Stops once max_seq reaches the count, so count + 1 frames are expected. With a
				// count of 2, frames 0, 1 and 2 are needed.
				if (maxi!=-1) {
					if (maxi<=max_seq)
						break recepcion;
				}
				
			} while (true);
			
			try {
				// The ACK goes to the address the last frame came from. A failure to send it is
				// only logged and does not stop the import.
				UdpClient ack_to_network_device = new UdpClient(IdPreferences.getUserId(context),
						application.getPort(), 6654, incomingDatagram.getAddress().getHostAddress(), UdpClient.ConnectionType.LAN);
				ack_to_network_device.sendNoReply("ACK");
			} catch (Exception e) {
				Log.e(logTag, "WantToReceiveTask", e);
			}
			
			//Parsear bulk_info
			SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp;
		    XMLReader parser;
		    
		    sp = spf.newSAXParser();
		    parser = sp.getXMLReader();
		    // Los datos llegan por la red: no se resuelven entidades externas
		    try {
		    	// The XML arrives over the network, so external general and parameter entities are
		    	// switched off. A parser that rejects either feature keeps its defaults and
		    	// parsing continues.
		    	parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
		    	// el parser no admite estas opciones
		    }
		    SystemXmlHandler handler = new SystemXmlHandler();
		    parser.setContentHandler(handler);
		    
		    InputSource source = new InputSource(new StringReader(bulk_info));
		    parser.parse(source);
		    
		    LinkedList<Zone> zones = handler.getZones();
		    LinkedList<Zone> loads = handler.getZoneLoads();
		    LinkedList<ProgramSync> progs = handler.getHeatingPrograms();
		    ContentValues cv = new ContentValues();
		    
			// Only the name column changes, matched by identifier. A zone or load that has no row
			// yet is not created here. cv is reused and cleared after each row.
			for (Zone z : zones) {
				cv.put("name", z.getName());
	        	
				SQLiteDatabase db = application.getDatabase();
	        	db.update("Zone", cv, "identifier=?", new String[]{String.valueOf(z.getIdentifier())});
				
				cv.clear();
			}
			
			for (Zone z : loads) {
				cv.put("name", z.getName());
	        	
				SQLiteDatabase db = application.getDatabase();
	        	db.update("ZoneLoad", cv, "identifier=?", new String[]{String.valueOf(z.getIdentifier())});
				
				cv.clear();
			}
			
			// Every type 199 program and its day rows are removed first, so the query below finds
			// a program only if an earlier entry in progs already inserted one for the same zone.
			// For example, two day entries for zone 3 share one Program row and add two
			// ProgramDayDB rows.
			clearClimaPrograms();
			for (ProgramSync p : progs) {
				cursor = application.getDatabase().query("Program", null, "programType=199 AND associatedZone=?", new String[]{String.valueOf(p.zone)}, null, null, null);
				if (!cursor.moveToFirst()) {
					cv.put("status", p.getStatus());
					cv.put("programType", 199);
					cv.put("associatedZone", p.getZone());
					
					p.id = (int) application.getDatabase().insertOrThrow("Program", null, cv);
				} else {
					// The query selects all columns, so column 0 is the table's first column.
					p.id = cursor.getInt(0);
				}
				cursor.close();
				
				cv.clear();
				
				// day info
				cv.put("block1Command", p.state.block1Command);
				cv.put("block1Init", p.state.block1Init);
				cv.put("block1Finish", p.state.block1Finish);
				
				cv.put("block2Command", p.state.block2Command);
				cv.put("block2Init", p.state.block2Init);
				cv.put("block2Finish", p.state.block2Finish);
				
				cv.put("block3Command", p.state.block3Command);
				cv.put("block3Init", p.state.block3Init);
				cv.put("block3Finish", p.state.block3Finish);
				
				cv.put("block4Command", p.state.block4Command);
				cv.put("block4Init", p.state.block4Init);
				cv.put("block4Finish", p.state.block4Finish);
				
				cv.put("block5Command", p.state.block5Command);
				cv.put("block5Init", p.state.block5Init);
				cv.put("block5Finish", p.state.block5Finish);
				
				cv.put("block6Command", p.state.block6Command);
				cv.put("block6Init", p.state.block6Init);
				cv.put("block6Finish", p.state.block6Finish);
				
				cv.put("dayOfWeek",   p.state.dayOfWeek);
				cv.put("associatedProgram", p.id);
				
				// These writes are not inside a transaction. An exception partway through leaves
				// the rows already written and returns ER.
				application.getDatabase().insertOrThrow("ProgramDayDB", null, cv);
				cv.clear();
			}
		    
			result = SyncResult.OK;
		}
		catch (SocketTimeoutException e) {
			Log.w(logTag, "SocketTimeoutException en cloneInfoFromAnotherApp()");
			result = SyncResult.CONN_ERR;
		}
		catch (BindException e) {
			Log.e(logTag, "BindException en cloneInfoFromAnotherApp()");
			result = SyncResult.ER;
		}
		catch (SAXException e) {
			Log.e(logTag, "Error al parsear la info recibida", e);
			result = SyncResult.ER;
		}
		catch (Exception e) {
			e.printStackTrace();
			result = SyncResult.ER;
		}
		finally {
			if (serverSocket != null) {
				if (!serverSocket.isClosed()) {
					serverSocket.close();
				}
				
				if (serverSocket.isConnected()) {
					serverSocket.disconnect();
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Resolves the string with InetAddress; for a numeric address no lookup is made. Each signed
	 * byte is masked with 0xff, so a byte of -56 becomes "200".
	 */
	private String[] splitIpOctets (String value) {
		String octets[] = new String[]{"","","",""};
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(value);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		byte [] ip = addr.getAddress();
		
		octets[0] = Integer.toString(ip[0] & 0xff);
        octets[1] = Integer.toString(ip[1] & 0xff);
        octets[2] = Integer.toString(ip[2] & 0xff);
        octets[3] = Integer.toString(ip[3] & 0xff);
        
        return octets;
	}
	
	/**
	 * Each setter keeps the previous array when given null, so a field keeps its last array rather
	 * than becoming null.
	 */
	private void setZoneIds(String list[]){
		if (list != null)
			zoneIds = list;
	}
	
	private void setZoneLoadIds(String list[]){
		if (list != null)
			zoneLoadIds = list;
	}
	
	private void setZoneLoadCounts(String list[]){
		if (list != null)
			zoneLoadCounts = list;
	}
	
	private void setInfo(String info[]){
		if (info != null)
			this.info = info;
	}
	
	private void setType199Counts(String list[]){
		if (list != null)
			type199Counts = list;
	}
	
	private void setType201Counts(String list[]){
		if (list != null)
			type201Counts = list;
	}
	
	private void setType202Counts(String list[]){
		if (list != null)
			type202Counts = list;
	}

	
	
	/**
	 * Closes whatever cursor the last query left in the shared field.
	 */
	public void closeCursor(){
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
	
	
	/**
	 * Runs seven writes in order inside one transaction: general row, zones, modules, zone loads,
	 * module loads, favourites, load favourites. The chain stops at the first false. The
	 * transaction is marked successful only when all seven return true, and endTransaction in
	 * finally rolls back otherwise, including after an exception. SharedPreferences written by
	 * writeGeneral and writeModules are not part of the transaction and stay written after a
	 * rollback.
	 */
	public boolean applyConfiguration() {
		boolean success = false;
		try {
			application.getDatabase().beginTransaction();
			if (writeGeneral())
				if (writeZones())
					if (writeModules())
						if (writeZoneLoads())
							if (writeModuleLoads())
								if (clearFavorites())
									if (clearFavoritesLoad()) {
										application.getDatabase().setTransactionSuccessful();
										success = true;
									}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			application.getDatabase().endTransaction();
		}
		
		return success;
	}

	/**
	 * Buscar la centralita en la red local.
	 * Primero se espera durante 45 s el broadcast de la centralita en el puerto 6653.
	 * Si no llega, se consulta la dirección .246 de la subred wifi con OPNZ/ y después con OPS1/.
	 * Con la respuesta se guardan los identificadores y la dirección de la instalación.
	 * 
	 * Esta función está en una tarea asincrona que comunica con la Main mediante Handlers. 
	 * 
	 * @param handler La tarea asincrona informas del progreso enviando información en los handlers.
	 */
	public String findController(Handler handler){
		HeatAppDatabase dataBaseHelp = application.getDatabaseHelper();
		dataBaseHelp.getDatabase();
		
		DatagramSocket serverSocket = null;
		byte[] receiveData = new byte[128]; 
		DatagramPacket incomingDatagram = new DatagramPacket(receiveData, receiveData.length);
		String main_url = null;
		String datos = null;
		boolean received = false;

		try {
			InetAddress addr = InetAddress.getByName("0.0.0.0");
			// Binds port 6653 on all interfaces and waits once, for up to 45 s. The sender's
			// address becomes main_url, and the datagram's last byte is dropped from datos.
			serverSocket = new DatagramSocket(6653, addr);
			serverSocket.setSoTimeout(45000);
			serverSocket.receive(incomingDatagram);
			main_url = incomingDatagram.getAddress().getHostAddress(); //obtenemos la ip desde donde envía la centralita
			
			datos = new String( incomingDatagram.getData(), 0, incomingDatagram.getLength()-1 ); //parece que solo recibe el OPOK,A,B,0
			received = true;
		} catch (SocketTimeoutException e) {
			//no se ha encontrado la centralita en la red local (timeout del broadcast)
		} catch (BindException e){
			Log.e(logTag, "Error al crear el socket: " + e.getMessage());
            handler.sendEmptyMessage(32);
            return null;
		} catch (Exception e) {
			e.printStackTrace();
			// closeCursor only clears the shared cursor field; this path returns null, just as the
			// BindException path does after sending message 32.
			closeCursor();
			return null;
		} finally {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
		
		int idA, idB;
		
		if (received) {
			// On the broadcast path the ids are taken later from fields 1 and 2 of the datagram.
			// For example, "OPOK,12,34,0" gives idA 12 and idB 34.
			idA = -1;
			idB = -1;
		} else {
			// Se busca la centralita en la dirección .246 de la subred wifi
			main_url = localSubnetAddress();
			if (main_url == null) {
                handler.sendEmptyMessage(2);
				return null;
			}
			
			DatagramSocket udpSocket = null;
			try {
                InetAddress server = InetAddress.getByName(main_url);
				incomingDatagram = new DatagramPacket(receiveData, receiveData.length);
				udpSocket = new DatagramSocket();
				udpSocket.setSoTimeout(1000);
				datos = null;

                // Up to five OPNZ/ attempts, each with a 1 s receive timeout. A reply that does
                // not start with OPOK waits 1 s before the next try. A timeout on the third
                // attempt gives up with message 2, so attempts four and five run only after
                // non-OPOK replies.
                for (int nr = 1; nr <= 5; nr++) {
					try {
						String data = "OPNZ/";
						DatagramPacket udpPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, server, 6653);
						udpSocket.send(udpPacket);
						
						udpSocket.receive(incomingDatagram);

						datos = new String(incomingDatagram.getData(), 0, incomingDatagram.getLength() - 1);
						if (datos.startsWith("OPOK")) {
							break;
						}
						Thread.sleep(1000);
					} catch (SocketTimeoutException e) {
						if (nr == 3) {
                            handler.sendEmptyMessage(2);
                            return null;
						}
					}
				}
				
				if (datos.startsWith("OPOK")) {
					// The same retry scheme, repeated until the reply starts with "OPOK,OPS1".
					for (int nr = 1; nr <= 5; nr++) {
						try {
							String data = "OPS1/";
							DatagramPacket udpPacket = new DatagramPacket(data.getBytes(), data.getBytes().length, server, 6653);
							udpSocket.send(udpPacket);
							udpSocket.receive(incomingDatagram);

							datos = new String( incomingDatagram.getData(), 0, incomingDatagram.getLength()-1 );
							if (datos.startsWith("OPOK,OPS1")) {
								break;
							}
						} catch (SocketTimeoutException e) {
							if (nr == 3) {
                                handler.sendEmptyMessage(2);
                                return null;
							}
						}
					}
				}
				
				if (datos == null) {
					handler.sendEmptyMessage(2);
					return null;
				}
				
				if (datos.startsWith("OPOK,OPS1")) {
					String campos[] = datos.split(",");
					try {
						// Fields 7 and 8 of the full OPS1 reply are the same values writeGeneral
						// later reads as info[6] and info[7]. A reply too short to have them
						// reports the op_err string through message what 0.
						idA = Integer.parseInt( campos[7] );
						idB = Integer.parseInt( campos[8] );
					} catch (Exception e) {
						Message msg_to_send = new Message();
						msg_to_send.obj = context.getString(R.string.op_err);
						msg_to_send.what = 0;
						handler.sendMessage( msg_to_send );
						return null;
					}
				} else {
					//string respuesta MAL formateada
					Message msg_to_send = new Message();
					msg_to_send.obj = context.getString(R.string.op_err);
					msg_to_send.what = 0;
					handler.sendMessage( msg_to_send );
					
					return null;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
                handler.sendEmptyMessage(2);
                return null;
			} catch (SocketException e) {
				e.printStackTrace();
                handler.sendEmptyMessage(2);
                return null;
			} catch (IOException e) {
				e.printStackTrace();
                handler.sendEmptyMessage(2);
                return null;
			} catch (Exception e) {
				e.printStackTrace();
                handler.sendEmptyMessage(21);
                return null;
			} finally {
				if (udpSocket != null)
					udpSocket.close();
			}
		}
		
		// Only the broadcast path still holds -1 here. A NumberFormatException returns null
		// without a handler message, but a reply too short to have fields 1 and 2 throws outside
		// this catch.
		if (idA < 0 || idB < 0) {
			String campos[] = datos.split(",");
			try {
				idA = Integer.parseInt( campos[1] );
				idB = Integer.parseInt( campos[2] );
			} catch (NumberFormatException e) {
				return null;
			}
		}
		
		// Inserts a new General row rather than updating one, using the fixed port 6653.
		try {
			SQLiteDatabase db = application.getDatabase();
			ContentValues cv = new ContentValues();
			cv.put("instalationIdA", idA);
			cv.put("instalationIdB", idB);
			cv.put("mainUrl", main_url);
			cv.put("mainPort", 6653);
			cv.put("instalationPassword", "heatapp");
			cv.put("requestPasswdInConfiguration", false);
			cv.put("requestPasswdInModuleConf", false);
			db.insert("General", null, cv);
		} catch (Exception e){
			e.printStackTrace();
			handler.sendEmptyMessage(21);
			return null;
		}
		
		SharedPreferences settings = context.getSharedPreferences("ShPrefIDs", 0);
	    SharedPreferences.Editor editor = settings.edit();
        editor.putString("mainUrl", main_url);
        editor.putInt("mainPort", 6653);
        editor.commit();
		
	    try {
			// A failed connect is only printed; the address is still returned and stays stored.
			application.connect(main_url, 6653, UdpClient.ConnectionType.LAN);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
        
        SharedPreferences settings2 = IdPreferences.getPrefs(context);
        SharedPreferences.Editor editor2 = settings2.edit();
        // heating_units is reset to -1 so that writeModules records a value again when it first
        // sees a type 199 module. Each putInt is committed separately.
        editor2.putInt("heating_units", -1);
        editor2.commit();
        editor2.putInt("heating_current_power", 0);
        editor2.commit();
	    
	    return main_url;
	}
	
	/**
	 * Deletes every row and always returns true; the result only feeds the applyConfiguration
	 * chain.
	 */
	public boolean clearFavorites(){
		SQLiteDatabase db = application.getDatabase();
		db.delete("Favorites", null, null);
		return true;
	}
	
	public boolean clearFavoritesLoad(){
		SQLiteDatabase db = application.getDatabase();
		db.delete("FavoritesLoad", null, null);
		return true;
	}
	
	/**
	 * Needs at least 11 fields in info. A shorter array or a non-numeric field throws, is caught,
	 * and returns false. The update targets every General row; a row is inserted only when no row
	 * was updated.
	 */
	public boolean writeGeneral(){
		if (info == null)
			return false;
		
		int units;
		try {
			ContentValues cv = new ContentValues();
			
			syncId = Integer.parseInt(info[1]);
			
			// info[10] is the high byte and info[8] the low byte, with no masking. For example, 1,
			// 2 and 5 give 65536 + 512 + 5 = 66053.
			units = ((Integer.parseInt(info[10])) << 16) + ((Integer.parseInt(info[9])) << 8) + (Integer.parseInt(info[8]));
			
			cv.put("instalationIdA", Integer.parseInt(info[6]));
			cv.put("instalationIdB", Integer.parseInt(info[7]));
			
			cv.put("instalationIdU", units);
			
			cv.put("programsClimaSyncId", 0);
			
			if (application.getDatabase().update("General", cv, null, null) <= 0) {
				if (application.getDatabase().insertOrThrow("General", null, cv) < 0) {
					return false;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
		
		SharedPreferences settings = IdPreferences.getPrefs(context);
	    SharedPreferences.Editor editor = settings.edit();
        // Runs only after the database write succeeded. The ids are parsed again and stored as
        // strings.
        editor.putString("idA", String.valueOf(Integer.parseInt(info[6])));
        editor.putString("idB", String.valueOf(Integer.parseInt(info[7])));
        editor.putString("idU", String.valueOf(units));
        editor.commit();
		
		return true;
	}
	
	/**
	 * Any element that is empty or not a number throws NumberFormatException to the caller.
	 */
	private int[] parseIntArray (String parts[]) {
		int rst[] = new int[parts.length];
		for (int i=0; i<rst.length; i++) {
			rst[i] = Integer.parseInt(parts[i]);
		}
		
		return rst;
	}
	
	/**
	 * Adds a Zone row for each controller zone id not already stored. Existing rows are never
	 * removed or renamed.
	 */
	public boolean writeZones(){
		if (zoneIds == null)
			return true;
		
		cursor = null;
		int z_ids[];
		int idx;
		boolean registro_nulo, no_hay_que_anadir;
		int cuantos = zoneIds.length;
		
		try {
			z_ids =  parseIntArray(zoneIds);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		
		//¿Hay identificadores ya existentes
			
		try {
			// Ordering by "1 ASC" sorts by the first selected column, identifier. readIntColumn
			// then copies up to 120 ids and closes the cursor.
			cursor = application.getDatabase().query("Zone", new String[]{"identifier"}, null, null, null, null, "1 ASC");
			int storedIds[];
			storedIds =  readIntColumn(120, 0);
			// A zero in the first slot means the table is empty, because unused slots stay 0.
			if (storedIds[0]>0) {
				registro_nulo = false;
				for (int i=0; i<cuantos; i++) {
					// The scan stops at a matching id or at the first zero slot, which marks the
					// end of the stored ids. Example: stored [1, 2] and incoming [2, 4]. Id 2
					// matches at index 1 and is skipped; id 4 reaches the zero at index 2 and is
					// inserted as "Z4". An id is also inserted when all 120 slots are scanned
					// without a match.
					for (idx=0; idx<120; idx++) {
						if (storedIds[idx]>0) {
							if (storedIds[idx]==z_ids[i])
								break;
						} else {
							registro_nulo = true;
							break;
						}
					}
					
					no_hay_que_anadir = idx!=120;
					
					if (!no_hay_que_anadir || registro_nulo) { //Hay que añadir la zona
						// An id above 120 stops the whole write with false.
						if (z_ids[i]<=120) {
							ContentValues cv = new ContentValues();

							cv.put("identifier", z_ids[i]);
							cv.put("name", "Z" + String.valueOf(z_ids[i]));
							if (application.getDatabase().insertOrThrow("Zone", null, cv) <0)
								return false;
							registro_nulo = false;
						} else {
							return false;
						}
					}
				}
				
			} else { //no hay zonas existentes
				for (int i=0; i<cuantos; i++) {
					ContentValues cv = new ContentValues();
					cv.put("identifier", z_ids[i]);
					// On an empty table the names follow the position in the list, not the id. Ids
					// [3, 7] become "Z1" and "Z2".
					cv.put("name", "Z" + String.valueOf(i+1));
					if (application.getDatabase().insertOrThrow("Zone", null, cv) <0)
						return false;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	
	/**
	 * Same matching rules as writeZones, but for the ZoneLoad table with names prefixed "C". There
	 * is no upper limit on ids.
	 */
	public boolean writeZoneLoads(){
		if (zoneLoadIds == null)
			return true;
		
		cursor = null;
		int z_ids[];
		int idx;
		boolean registro_nulo, no_hay_que_anadir;
		int cuantos = zoneLoadIds.length;
		
		try {
			z_ids =  parseIntArray(zoneLoadIds);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		
		//¿Hay identificadores ya existentes
			
		try {
			cursor = application.getDatabase().query("ZoneLoad", new String[]{"identifier"}, null, null, null, null, "1 ASC");
			int storedIds[];
			storedIds =  readIntColumn(120, 0);
			if (storedIds[0]>0) {
				registro_nulo = false;
				for (int i=0; i<cuantos; i++) {
					for (idx=0; idx<120; idx++) {
						if (storedIds[idx]>0) {
							if (storedIds[idx]==z_ids[i])
								break;
						} else {
							registro_nulo = true;
							break;
						}
					}
					no_hay_que_anadir = idx!=120;
					if (!no_hay_que_anadir || registro_nulo) { //Hay que añadir la zona
						
							ContentValues cv2 = new ContentValues();

							cv2.put("identifier", z_ids[i]);
							cv2.put("name", "C" + String.valueOf(z_ids[i]));
							if (application.getDatabase().insertOrThrow("ZoneLoad", null, cv2) <0)
								return false;
							registro_nulo = false;
							
					}
				}
				
			} else { //no hay zonas existentes
				for (int i=0; i<cuantos; i++) {
					ContentValues cv = new ContentValues();
					cv.put("identifier", z_ids[i]);
					cv.put("name", "C" + String.valueOf(i+1));
					if (application.getDatabase().insertOrThrow("ZoneLoad", null, cv) <0)
						return false;
				}
			}
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * All Module rows are deleted and rebuilt from the counts. For example, zoneIds ["3", "5"]
	 * with type199Counts ["2", "0"] adds two type 199 rows for zone 3. A counts array shorter than
	 * zoneIds throws, and applyConfiguration turns that into false.
	 */
	public boolean writeModules(){
		SQLiteDatabase db = application.getDatabase();
		db.delete("Module", null, null);
		
		if (zoneIds == null)
			return true;
		
		int cuantos = zoneIds.length;
		int zoneId;
		
		SharedPreferences settings = IdPreferences.getPrefs(context);
		// A stored heating_units of -1 means unset. The first type 199 module sets it to 0x27
		// once.
		boolean units_found = settings.getInt("heating_units", -1) == -1 ? false : true;
		
		for (int k=0; k<cuantos; k++) {
			
			zoneId = Integer.parseInt(zoneIds[k]);

			if (type199Counts != null) {
				for (int i=0; i<Integer.parseInt( type199Counts[k] ); i++) {
					ContentValues cv = new ContentValues();
					cv.put("moduleType", 199);
					cv.put("associatedZone", zoneId);
					if (application.getDatabase().insertOrThrow("Module", null, cv)<0)
						return false;
					if (!units_found) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("heating_units", 0x27);
						editor.commit();
						units_found = true;
					}
				}
			}

			if (type201Counts != null) {
				for (int i=0; i<Integer.parseInt( type201Counts[k] ); i++) {
					ContentValues cv = new ContentValues();
					cv.put("moduleType", 201);
					cv.put("associatedZone", zoneId);
					if (application.getDatabase().insertOrThrow("Module", null, cv)<0)
						return false;
				}
			}

			if (type202Counts != null) {
				for (int i=0; i<Integer.parseInt( type202Counts[k] ); i++) {
					ContentValues cv = new ContentValues();
					cv.put("moduleType", 202);
					cv.put("associatedZone", zoneId);
					if (application.getDatabase().insertOrThrow("Module", null, cv)<0)
						return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * ModuleLoad is cleared, then filled with zoneLoadCounts[k] rows of type 200 for each load id
	 * at position k. This requires zoneLoadCounts to be at least as long as zoneLoadIds.
	 */
	public boolean writeModuleLoads(){
		SQLiteDatabase db = application.getDatabase();
		db.delete("ModuleLoad", null, null);
		
		if (zoneLoadCounts == null)
			return true;
		
		if (zoneLoadIds == null)
			return true;
		
		int cuantos = zoneLoadIds.length;
		int zoneLoadId;
		
		for (int k=0; k<cuantos; k++) {
			
			zoneLoadId = Integer.parseInt(zoneLoadIds[k]);
			for (int i=0; i<Integer.parseInt( zoneLoadCounts[k] ); i++) {
				ContentValues cv = new ContentValues();
				cv.put("moduleType", 200);
				cv.put("associatedZone", zoneLoadId);
				if (application.getDatabase().insertOrThrow("ModuleLoad", null, cv)<0)
					return false;
				
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Reads the given column of the shared cursor into a fixed-size array. Slots with no row stay
	 * 0. More rows than cuantos throws ArrayIndexOutOfBoundsException. The cursor is always closed
	 * afterwards.
	 */
	private int[] readIntColumn(int cuantos, int columna){
		int items[] = new int[cuantos];
		int i = 0;

		if (cursor.moveToFirst()) {
			do {
				items[i++] = cursor.getInt(columna);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		
		return items;
	}
	
	private boolean clearClimaPrograms(){
		try { //eliminar todos: datos de cada dia de cada programa y el resto de info de ese programa
			// Day rows are deleted per program id before the programs themselves, so no
			// ProgramDayDB row is left pointing at a deleted program. The finally block closes the
			// cursor on both the success and the failure path.
			cursor = application.getDatabase().query("Program", new String[]{"id"}, "programType=199", null, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					application.getDatabase().delete("ProgramDayDB", "associatedProgram=" + cursor.getInt(0), null);
				} while (cursor.moveToNext());
			}
			
			application.getDatabase().delete("Program", "programType=199", null);
		} catch (Exception e){
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		
		return true;
	}
}
