package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Set;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;

/**
 * Singleton thread for the display auto power off.
 * It only starts when the Auto Power Off Flag is set in the display settings.
 */
public class AutoPowerOff extends zThread
{
	private DeviceState deviceState;
	/**
	 * Static, so getInstance and setTimeout change it for the one shared instance, even while that
	 * instance runs.
	 */
	private static int timeout;
	private boolean completed;
	
	private static AutoPowerOff _instance = null;

	public boolean wasSignalled = false;

	private boolean interrupted = false;

	protected AutoPowerOff()
	{
		deviceState = Context.devicestate;
		timeout = deviceState.displaySettings.getAutoPowerOffTime();
		Context.log.info("AutoOff: ->> ++ created at: " + System.currentTimeMillis());
	}
	
	protected AutoPowerOff(int timeout)
	{
		AutoPowerOff.timeout = timeout;
		deviceState = Context.devicestate;
		Context.log.info("AutoOff: ->> ++ timeout: " + timeout + " sec");
		Context.log.info("AutoOff: ->> ++ created at: " + System.currentTimeMillis());
	}
	
	/**
	 * The first call creates the instance. Later calls only replace the timeout and return the
	 * same object.
	 */
	public static AutoPowerOff getInstance(int expiresIn)
	{
		if (_instance == null) _instance = new AutoPowerOff(expiresIn);
		else timeout = expiresIn;
		return _instance;
	}
	
	public static void setTimeout(int expiresIn) { timeout = expiresIn; }
	
	@Override
	public boolean IsRunning()
	{
		return super.IsRunning();
	}
	
	@Override
	public boolean Start()
	{
		// The flag is read on every Start. If it is clear, the thread is not started and false is
		// returned.
		if (!Context.devicestate.displaySettings.getAutoPowerOffFlag())
		{
			Context.log.info("AutoOff: NOT starting.. no flag");
			return false;
		}
		
		Context.log.info("AutoOff: starting..");
		return super.Start();
	}
	
	@Override
	public void Work()
	{
		// Waits the auto power-off time (seconds); a cancel stops the wait and nothing is done
		if(zSleep(timeout * 1000L) && !ShouldStop())
		{
			wasSignalled = true;
			synchronized(deviceState.mutex)
			{
				deviceState.timernosignals_active = false;
				deviceState.timestart_nosignals = 0;
			}
			// Still no more than the one device connected: the display is turned off
			if(deviceState.activesignals <= 1 && deviceState.GetDisplayState())
			{
				Context.log.info("AutoOff: ->> ++ timeout reached, display off");
				Command_Display_Set.execute(0);
			}
		}
	}
}
