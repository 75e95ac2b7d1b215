package uk.co.pelverex.heatapp.comms2;

import uk.co.pelverex.heatapp.comms2.CursorUtils.MessageType;
import uk.co.pelverex.heatapp.comms.zone.Zone;

abstract class Message2 {
	private String response;
	private Zone device;
	private int code;

	/**
	 * type goes to setType. response stays null until a subclass calls setResponse.
	 */
	public Message2(int code, MessageType type, Zone device, int block) {
		this.device = device;
		this.code = code;
		setType(type);
	}

	public void setType(MessageType type) {
	}
	public String getResponse() {
		return response;
	}

	public int getCode() {
		return code;
	}

	public Zone getDevice() {
		return device;
	}

	
	protected void setResponse(String response) {
		this.response = response;
	}
}
