/*
 * Runs the display warm-up on a worker thread. It chases the LEDs for a set number of seconds,
 * then lights the power LED blue and selects LEDs for connected inputs. When the timeout is
 * positive, it also triggers the auto power-off. getInstance hands out one shared instance, and
 * the timeout is static, so setTimeout or getInstance(int) change it for that instance's next Work
 * run.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.commandstreamprocessor.Command_SetLED;
import com.garvarex.cloud.commandstreamprocessor.Command_SetLEDChaser;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;

import java.util.logging.Level;

/*
 *  Run on a Worker Thread
 */

public class WarmUp extends zThread
{
    private DeviceState deviceState;
    private boolean completed;			// true once the warm-up has completed; false otherwise
    private static int timeout;

    private static WarmUp _instance = null;
    
    protected WarmUp()
    {
        this.deviceState = Context.devicestate;
        
        if(Context.dictionary != null)
        {
        	// Timeout in seconds, read from the dictionary with 15 passed as the fallback; 15 is
        	// also used when no dictionary is loaded.
        	timeout = Context.dictionary.GetInt("features/display/settings/warm_up_time", 15);
        }
        else
        {
        	timeout = 15;
        }

        Context.log.info("Timeout="+timeout+"Created at: "+System.currentTimeMillis());
    }
    
    //Force the WarmUp Timeout to a particular value
    protected WarmUp(int timeout)
    {
    	WarmUp.timeout = timeout;
        this.deviceState = Context.devicestate;
        
        Context.log.info("Warmup: ->> ++ timeout: "+timeout+" sec");
        Context.log.info("Warmup: ->> ++ created at: "+System.currentTimeMillis());
    }

    public static WarmUp getInstance(int expiresIn)
    {
    	if(_instance == null)
    	{
    		_instance = new WarmUp(expiresIn);
    	}
    	else
    	{
    		// An existing instance is reused, not recreated, so only the shared timeout changes.
    		WarmUp.timeout = expiresIn;	// Force the timeout to have a specific value
    	}
    	
    	return _instance;
    }

    public static WarmUp getInstance()
    {
    	if(_instance == null)
    	{
    		_instance = new WarmUp();
    	}
    	
    	return _instance;
    }
    
    public static void setTimeout(int expiresIn)
    {
    	timeout = expiresIn;
    }

    public void Work()
    {
    	super.Work();
    	
        long startTime = System.currentTimeMillis();
        long expired = 0;
        int activeCount = 0;
        
        this.completed = false;
        
        Context.log.info("Warmup: ->> ++ timer started at: "+startTime);
        
        // chase lights for "Warming up".
        
        Context.log.log(Level.INFO, "Context: Chase LED's");
        Command_SetLEDChaser.execute("on",100);
        
        // Run the timer for timeout seconds
        
        while(!ShouldStop())
        {
        	try 
        	{
        		// Sleeps the whole timeout in one call; for example, 15 s becomes 15000 ms, and a
        		// timeout of 0 returns at once.
        		Thread.sleep(timeout * 1000);
        	} 
        	catch (InterruptedException ex) 
        	{
        		// An interrupt ends the wait early, but execution still falls through to mark the
        		// warm-up completed.
        		this.Stop();
        	}
        	
        	// Requests the stop after the single sleep, and completed is set whether the sleep ran
        	// out or was interrupted.
        	this.Stop();
        	this.completed = true;
        
	        expired = System.currentTimeMillis() - startTime;
	        Context.log.info("Warmup: ->> ++ timer stopped in : "+ expired + " msec");
		}
        
        Context.log.info("Context: Stop the LED Chaser");
        Command_SetLEDChaser.execute("off");

        Command_InternalCommand cmdLED = new Command_InternalCommand("SetPowerLED blue");
        cmdLED.execute(null, null);
        
        zSleep(250);
        
        Context.log.info("Context: Find any Connected inputs and set the input and LED to it");

		// Checks inputs 0 to 3 and lights the LED of each connected one, so several can be lit
		// together.
		for(int i=0; i < 4; i++)
		{
			if(Context.devicestate.GetInputState(i))
			{
				Command_SetLED.execute(i, 1);				
				activeCount++;
			}
		}
     
		// With no input connected, LED 4 is lit instead.
		if(activeCount == 0)
		{
			Command_SetLED.execute(4, 1);
		}
        
        if(WarmUp.timeout > 0)
        {
        	// Auto-off is triggered while holding the device state's mutex; a timeout of 0 or less
        	// skips it.
        	synchronized(Context.devicestate.mutex)
        	{
        		Context.devicestate.triggerAutoOff();
        	}
        }
        
        return;
    }
    
    /**
     * True once the wait in Work has ended; it is reset to false at the start of each run.
     */
    public boolean isFinished()
    {
    	return completed;
    }
    
} //Class
