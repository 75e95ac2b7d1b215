/*
 * Builds JSON command strings for the gateway: two delete variants marked "CMD":"DEL" and an
 * add-device command marked "CMD":"ADD". Each method returns the serialised object, or null when
 * org.json rejects a value.
 */
package uk.co.pelverex.heatapp.comms;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.pelverex.heatapp.comms.zone.Zone;

public class GatewayCommands {
	
	final static public String deleteUserCommand(String deluser,int idm){
		try {
			JSONObject output = new JSONObject();
			output.put("CMD", "DEL");
			output.put("delUser", deluser);
			output.put("idm", idm);
			return output.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	/**
	 * Same as deleteUserCommand, with an extra ntidu field.
	 */
	final static public String deleteUserNtidCommand(String deluser,int ntidu,int idm){
		try {
			JSONObject output = new JSONObject();
			output.put("CMD", "DEL");
			output.put("ntidu", ntidu);
			output.put("delUser", deluser);
			output.put("idm", idm);
			return output.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
		
	}
	
	/**
	 * The devname field is taken from the zone, while the name argument goes into devdescription.
	 * zone is dereferenced here, so a null zone throws NullPointerException, which the
	 * JSONException handler does not catch.
	 */
	final static public String addDeviceCommand(String username,int ntidu, int devtipo, Zone zone, int devitems, String manufacturer, String name, int serverNumber, int idm){
		try {
			JSONObject output = new JSONObject();
			output.put("CMD", "ADD");
			output.put("amazonUser", username);
			output.put("ntidu", ntidu);
			output.put("devtipo", devtipo);
			output.put("devzone",zone.getIdentifier());
			output.put("devitems", devitems);
			output.put("devmanufacturer", manufacturer);
			output.put("devname", zone.getName());
			output.put("devdescription", name);
			output.put("serverNumber", serverNumber);
			output.put("idm", idm);
			return output.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

}
