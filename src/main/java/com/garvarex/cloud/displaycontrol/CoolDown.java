/*
 * Singleton thread that blocks display-on requests for a cool-down period, then settles the power
 * LED. Work sleeps for the static timeout in seconds. It then takes one request from the shared
 * postponed queue under that queue's lock and chooses the LED colour from it.
 * PostponedQueueMonitor waits while CoolDown is running and takes from the same queue, so
 * whichever reaches the lock first after the cool-down takes the waiting request. Since timeout is
 * static, getInstance(int) or setTimeout called before Work sleeps changes the wait.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;

/**
 * Singleton thread that waits for the cool down time, then handles a postponed
 * display request and sets the power LED.
 */
public class CoolDown extends zThread
{
	private DeviceState deviceState;
	private static int timeout;
	private boolean completed;
	
	private static CoolDown _instance = null;

	protected CoolDown()
	{
		deviceState = Context.devicestate;
		// Without a dictionary, or without the key, the cool-down is 15 seconds.
		if(Context.dictionary!=null)
			timeout = Context.dictionary.GetInt("features/display/settings/cool_down_time", 15);
		else
			timeout = 15;
		Context.log.info("Timeout="+timeout+"Created at: " + System.currentTimeMillis());
	}
	
	protected CoolDown(int timeout)
	{
		CoolDown.timeout = timeout;
		deviceState = Context.devicestate;
		Context.log.info("Cooldown: ->> ++ timeout: " + timeout + " sec");
		Context.log.info("Cooldown: ->> ++ created at: " + System.currentTimeMillis());
	}
	
	public static CoolDown getInstance(int expiresIn)
	{
		// On an existing instance only the timeout changes; the thread is not started or restarted
		// here.
		if (_instance == null) _instance = new CoolDown(expiresIn);
		else timeout = expiresIn;
		return _instance;
	}
	
	public static CoolDown getInstance()
	{
		// Creating the instance here reads the dictionary timeout, which replaces any static value
		// set earlier.
		if (_instance == null) _instance = new CoolDown();
		return _instance;
	}

	
	public static void setTimeout(int expiresIn) { timeout = expiresIn; }
	
		
	@Override
	public void Work()
	{
		super.Work();
				
		long startTime = System.currentTimeMillis();
		long expiredIn = 0L;

		completed = false;
		Context.log.info("Cooldown: ->> ++ timer started at: " + startTime);
		if (!ShouldStop())
		{
			try
			{
				// holds off displayon requests for timeout
				Thread.sleep(timeout*1000); // timeout comes in seconds, convert to milliseconds	
			}
			catch (InterruptedException ex)
			{
				// After an interrupt the method still marks completion and goes on to handle the
				// queue and the LED.
				Stop();
			}
			completed = true;
			expiredIn = System.currentTimeMillis() - startTime;
			Context.log.info("Cooldown: ->> ++ timer stopped in : " + expiredIn + " msec");

		}

		Context.devicestate.queueMonitor.IsRunning();
		
		String colorLED = "red";
                
		int request = 0;
                
                synchronized (Context.devicestate.postponed)
                {
                    if (!Context.devicestate.postponed.isEmpty()) 
                    {
                        // Exactly one request is taken. For example, [1] turns the display state
                        // on and the LED blue, [0] is removed and gives a red LED, and an empty
                        // queue also gives red.
                        request = Context.devicestate.postponed.remove();
                        Context.log.info("Cooldown: postponed " + request +" in the queue");
                    
                        if(request == 1)
                        {
                            Context.devicestate.SetDisplayState(true);
                            colorLED = "blue";
                            
                            Command_InternalCommand cmdLED = new Command_InternalCommand(String.format("SetPowerLED %s", colorLED));
                            cmdLED.execute(null, null);
                            
			    Stop();
                            return;
                        }
                    }
                }
                
                Context.log.info("Normal cooldown is over, RED is lit");
                
                Command_InternalCommand cmdLED = new Command_InternalCommand(String.format("SetPowerLED %s", colorLED));
                cmdLED.execute(null, null);
                
		Stop();
        }
	
	/**
	 * True once the sleep has ended, including an ended-by-interrupt sleep.
	 */
	public boolean isFinished() { return completed; }
}
