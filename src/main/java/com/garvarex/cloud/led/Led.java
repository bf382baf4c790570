/*
 * Drives an LED by running a bash script with the mode on, off or heartbeat. It remembers the last
 * mode it asked for, so Get reports that mode without reading the hardware.
 */
package com.garvarex.cloud.led;

import com.garvarex.tools.zProcess;

import java.util.LinkedList;
import java.util.List;

public class Led
{
	enum LedState
	{
		ON,
		OFF,
		HEARTBEAT
	};
	
	LedState state = LedState.OFF;
	
	boolean Set( String mode )
	{
		boolean retval = false;
	
		zProcess zproc = new zProcess();
		List< String > params = new LinkedList< String >();
		params.add( "/opt/scripts/led" );
		params.add( mode );
		zproc.Configure( "/bin/bash", "/", params );
		zproc.Start();
		zproc.WaitForExit();
		
		// The script's exit status is not inspected, so the result is true whenever the script has
		// run.
		retval = true;
		
		return retval;
	}
	
	public String Get()
	{
		String retval = "";
		// The state starts as OFF until one of the mode methods is called.
		retval = state.toString();
		return retval;
	}
	
	public void On()
	{
		Set( "on" );
		state = LedState.ON;
	}
	
	public void Off()
	{
		Set( "off" );
		state = LedState.OFF;
	}
	
	public void Heartbeat()
	{
		Set( "heartbeat" );
		state = LedState.HEARTBEAT;
	}
}
