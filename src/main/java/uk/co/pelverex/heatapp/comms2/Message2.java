/*
 * Base for zone commands: keeps the device code and zone given at construction, and a command
 * string that only subclasses or this package can set through setCommand.
 */
package uk.co.pelverex.heatapp.comms2;

import uk.co.pelverex.heatapp.comms2.CursorUtils.MessageType;
import uk.co.pelverex.heatapp.comms.zone.Zone;

abstract class Message2 {
	private String command;
	private Zone device;
	private int code;

	/**
	 * type goes to setType. command stays null until a subclass calls setCommand.
	 */
	public Message2(int code, MessageType type, Zone device, int block) {
		this.device = device;
		this.code = code;
		setType(type);
	}

	public void setType(MessageType type) {
	}
	public String getCommand() {
		return command;
	}

	public int getCode() {
		return code;
	}

	public Zone getDevice() {
		return device;
	}

	
	protected void setCommand(String command) {
		this.command = command;
	}
}
