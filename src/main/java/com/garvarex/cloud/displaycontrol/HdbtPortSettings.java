/*
 * Holds the serial settings of the HDBT/RS232 port and sends them to the device as an internal
 * "HDBTCSpara" command. The values come from the display settings, from a string array or from
 * arguments. Parity is kept as 0, 1 or 2 by convertParity. getPortParamsMCU asks the device for
 * its current settings and splits the bracketed reply. savePortParams writes values back to the
 * display settings and then calls EventProcessor.UpdateGoAutoSwitchGoBinary.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.eventengine.EventProcessor;

public class HdbtPortSettings
{
	int baudRate;
	int dataBits;
	int stopBit;
	int parityVal;
	/**
	 * Holds the trimmed reply of the last setPort or _setPort call; getPortParamsMCU does not
	 * update it.
	 */
	String response = "";

	/**
	 * Indexed by the parity numbers that convertParity returns.
	 */
	static final String[] parityArray = {"none","odd","even"};

	public HdbtPortSettings()
	{
		baudRate = Context.devicestate.displaySettings.getHdbtBaudRate();
		dataBits = Context.devicestate.displaySettings.getHdbtDataBits();
		parityVal = convertParity(Context.devicestate.displaySettings.getHdbtParity());
		stopBit = Context.devicestate.displaySettings.getHdbtStopBit();
	}

	public HdbtPortSettings(String[] pars)
	{
		// Array order here is baud, data bits, stop bit, parity, which is not the order
		// setPort(String[]) reads.
		baudRate = Integer.parseInt(pars[0]);
		dataBits = Integer.parseInt(pars[1]);
		stopBit = Integer.parseInt(pars[2]);
		parityVal = convertParity(pars[3]);
		response = "";
	}

	public HdbtPortSettings(int baudRate, int dataBits, String parityStr, int stopBit)
	{
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.parityVal = convertParity(parityStr);
		this.stopBit = stopBit;
		response = "";
	}

	public String setPort()
	{
		// Arguments go in the order baud, data bits, parity, stop bit; for example 9600, 8,
		// "none", 1 gives "HDBTCSpara 9600,8,0,1".
		String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);

		Context.log.info("HDBT/RS232 Port settings " + strPort);
		Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
		response = cmdPort.execute(null, null).trim();
		Context.log.info("response = " + response);
		
		return response;
	}
	
	public String setPort(String[] params)
	{
		// Array order here is baud, data bits, parity, stop bit. Non-numeric text throws
		// NumberFormatException before any field after it is set.
		baudRate = Integer.parseInt(params[0]);
		dataBits = Integer.parseInt(params[1]);
		parityVal = convertParity(params[2]);
		stopBit = Integer.parseInt(params[3]);
		response = "";
		
		String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);

		Context.log.info("HDBT/RS232 Port settings " + strPort);
		Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
		response = cmdPort.execute(null, null).trim();
		Context.log.info("response = " + response);
		
		return response;
	}

	public boolean _setPort() 
	{
		boolean retVal = true;

		String strPort = String.format("HDBTCSpara %d,%d,%d,%d", baudRate, dataBits, parityVal, stopBit);

		Context.log.info("HDBT/RS232 Port settings " + strPort);
		Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
		response = cmdPort.execute(null, null).trim();
		Context.log.info("response = " + response);

		// Success means the trimmed reply ends exactly with "ok!"; any other reply gives false.
		if (!response.endsWith("ok!")) retVal = false;

		return retVal;
	}
	
	int convertParity(String parityStr)
	{
		int val = -1;
		
		// Matching ignores case, so "ODD" gives 1; any other word gives -1, and a null string
		// throws.
		if (parityStr.equalsIgnoreCase("none")) val = 0;
		else if (parityStr.equalsIgnoreCase("odd")) val = 1;
		else if (parityStr.equalsIgnoreCase("even")) val = 2;
		
		return val;
	}
	
	public int getBaudRate()	{ return baudRate; }
	public void setBaudRate(int baudRate)	{ this.baudRate = baudRate; }
	public int getDataBits()	{ return dataBits; }
	public void setDataBits(int dataBits)	{ this.dataBits = dataBits; }
	public int getStopBit()	{ return stopBit; }
	public void setStopBit(int stopBit)	{ this.stopBit = stopBit; }
	public int getParityVal()	{ return parityVal; }
	public void setParityVal(int parityVal)	{ this.parityVal = parityVal; }

	public String [] getPortParamsMCU()
	{
		Command_InternalCommand cmdPort = new Command_InternalCommand("HDBTCSpara sta");
		String response = cmdPort.execute(null, null).trim();
		Context.log.info("Current HDBT Port settings: response = " + response);
		
		// first is indexOf + 1, so it is never below 0, and only a missing ']' skips the cut. A
		// reply like "x [9600,8,0,1]" gives "9600,8,0,1", and a reply without '[' is cut from its
		// start up to ']'.
		int first = response.indexOf('[') + 1;
		int last = response.indexOf(']');
		
		if (first > -1 && last > -1) response = response.substring(first, last);
		
		Context.log.info("Parsed HDBT Port settings: response = " + response);
		
		String[] params = response.split(",");
		return params;
	}
	
	public void savePortParams(int baudRate, int dataBits, String parityStr, int stopBit)
	{
		Context.devicestate.displaySettings.setHdbtBaudRate(baudRate);
		Context.devicestate.displaySettings.setHdbtDataBits(dataBits);
		Context.devicestate.displaySettings.setHdbtParity(parityStr);
		Context.devicestate.displaySettings.setHdbtStopBit(stopBit);
		
		EventProcessor.UpdateGoAutoSwitchGoBinary();
	}
	
	public void savePortParams(int baudRate, int dataBits, int parity, int stopBit)
	{
		Context.devicestate.displaySettings.setHdbtBaudRate(baudRate);
		Context.devicestate.displaySettings.setHdbtDataBits(dataBits);
		// parity must be 0, 1 or 2; the -1 from convertParity, or any other value, throws
		// ArrayIndexOutOfBoundsException before the settings are updated.
		Context.devicestate.displaySettings.setHdbtParity(parityArray[parity]);
		Context.devicestate.displaySettings.setHdbtStopBit(stopBit);
		
		EventProcessor.UpdateGoAutoSwitchGoBinary();
	}
}
