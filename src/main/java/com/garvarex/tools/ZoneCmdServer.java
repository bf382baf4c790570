/*
 * Runs one serial command for a display zone as a zThread task. Work first sends the zone's port
 * settings (baud rate, data bits, parity, stop bit) as an internal command and keeps its reply,
 * then sends the stored command to the zone and pauses briefly. Settings come either from the
 * given HdbtPortSettings or, in the protected constructor, from the device's display settings. The
 * port step runs only when a baud rate above zero was set, so the zone-and-command constructor,
 * which leaves baudRate at 0, sends the command alone.
 */
package com.garvarex.tools;

import com.vaadin.ui.TextField;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.commandstreamprocessor.Command_Zone_SendCmd;
import com.garvarex.cloud.displaycontrol.HdbtPortSettings;
import com.garvarex.cloud.portal.portlets.Display;

public class ZoneCmdServer extends zThread {
	
	int baudRate;
	int dataBits;
	int stopBit;
	String parityStr = "";
	String command;
	String response = "";
	Display dispPanel = null;
	int zone = 2;
	boolean newPortParams = true;

	TextField txtField;
	private static ZoneCmdServer _instance = null;
	/**
	 * Reads the serial settings from Context.devicestate and fixes the zone at 1.
	 */
	protected ZoneCmdServer(){

		baudRate = Context.devicestate.displaySettings.getRsBaudRate();
		dataBits = Context.devicestate.displaySettings.getRsDataBits();
		stopBit = Context.devicestate.displaySettings.getRsStopBit();
		parityStr = Context.devicestate.displaySettings.getRsParity();
		zone = 1;

	}

	public ZoneCmdServer(Display dispPanel, TextField txtField, int zone, HdbtPortSettings portSettings, String command){
		this.baudRate = portSettings.getBaudRate();
		this.dataBits = portSettings.getDataBits();
		this.stopBit = portSettings.getStopBit();
		// Parity is held as the decimal string of the numeric parity value, because that is how it
		// goes into the port command text.
		this.parityStr = new Integer(portSettings.getParityVal()).toString();
		this.zone = zone;
		this.dispPanel = dispPanel;
		this.command = command;
		this.txtField = txtField;

	}

	public ZoneCmdServer(HdbtPortSettings portSettings, int zone, String command){
		this.baudRate = portSettings.getBaudRate();
		this.dataBits = portSettings.getDataBits();
		this.stopBit = portSettings.getStopBit();
		this.parityStr = new Integer(portSettings.getParityVal()).toString();
		this.zone = zone;
		this.dispPanel = null;
		this.command = command;


	}
	public ZoneCmdServer(int zone, String command){
		this.zone = zone;

		this.command = command;
	}
	@Override
	public void Work(){
		super.Work();
		if (command.isEmpty()){
			Stop();
			Context.log.info("Empty command, returning ");
		} else {
			// The zone's port takes the held serial settings, then the command goes out on it
			if (newPortParams && baudRate > 0) {
				// Zone 1 uses CSpara and every other zone uses HDBTCSpara: zone 2 at 9600 baud, 8
				// data bits, parity 0 and 1 stop bit gives "HDBTCSpara 9600,8,0,1".
				String para = String.format("%s %d,%d,%s,%d", zone == 1 ? "CSpara" : "HDBTCSpara", baudRate, dataBits, parityStr, stopBit);
				response = new Command_InternalCommand(para).execute(null, null);
			}
			Command_Zone_SendCmd.execute(zone, command);
			if (!ShouldStop()){
				// The pause after sending is skipped once a stop has been requested.
				zSleep(150);
			}
		}
	}
	 /**
	  * The reply to the port-setting command, or the empty string when that step did not run.
	  */
	 public String getResponse(){
		 return response;
	 }
}
