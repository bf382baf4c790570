/*
 * Abstract base for timed display states. Subclasses implement entering, cancelling and exiting,
 * while this class reports activity from an optional Swing timer and a completion flag.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.portlets.DisplaySettings;

import javax.swing.Timer;

abstract class TimerState 
{
	// Hold values for various states
	@SuppressWarnings("unused") private int timeout;
	@SuppressWarnings("unused") private DeviceState deviceState;
	@SuppressWarnings("unused") private DisplaySettings displaySettings;
	@SuppressWarnings("unused") private boolean completed;
	@SuppressWarnings("unused") private Timer timer;
	
	
	public TimerState()
	{
	}

	/**
	 * Takes the timeout from the auto power-off time in the display settings; the argument is not
	 * stored. Context.devicestate must be set, or a NullPointerException follows.
	 */
	public TimerState(int timeout)
	{
		deviceState = Context.devicestate;
		displaySettings = Context.devicestate.displaySettings;
		
		this.timeout = displaySettings.getAutoPowerOffTime();
		this.completed = false;
	}
	
	public boolean isActive()
	{
		// False when no timer has been assigned, so a state counts as active only while its timer
		// is running.
		return timer != null && timer.isRunning();
	}

	public boolean isCompleted()
	{
		return completed;
	}
	
	public TimerState instance()
	{
		return this;
	}
	
	public void setupTimer()
	{}
	
	public abstract void enterState();
	
	public abstract void cancelState();

	protected abstract void exitState();	

	public abstract void enterState(int timeout);

}
