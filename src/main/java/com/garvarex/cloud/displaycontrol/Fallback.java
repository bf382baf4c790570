/*
 * TimerState that keeps a timeout and a one-shot Swing timer whose action does nothing. The
 * timeout comes from the display settings' cool-down time or from the constructor. setupTimer
 * builds the timer stopped, and both cancelState and exitState stop it and mark the state
 * completed.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Fallback extends TimerState
{
	private DeviceState deviceState;
	private int timeout;

	private boolean completed;
	
	private ActionListener actionListener;
	private Timer timer;

	public Fallback()
	{
		deviceState = Context.devicestate;
		timeout = deviceState.displaySettings.getCooldownTime();
	}

	public Fallback(int timeout)
	{
		// This constructor does not set deviceState, so it stays null.
		super(timeout);
		this.timeout = timeout;
	}

	@Override
	public Fallback instance() { return this; }

	@Override
	public void setupTimer()
	{
		actionListener = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
			}
		};

		// javax.swing.Timer reads its delay in milliseconds, and timeout is passed unchanged.
		timer = new Timer(timeout, actionListener);
		timer.setRepeats(false);
		timer.stop();
	}

	@Override
	public void enterState()
	{
		enterState(timeout);
	}

	@Override
	public void enterState(int newTimeout)
	{
	}

	@Override
	public void cancelState()
	{
		exitState();
	}

	@Override
	public void exitState() 
	{
		// timer is created only in setupTimer, so that must have run before exit or cancel.
		timer.stop();
		completed = true;
	}
}
