/*
 * Singleton thread that applies one postponed display request once the cool-down is over. Work
 * holds the shared postponed queue's lock and waits while the queue is empty or CoolDown reports
 * running. It then removes one request and sets the display state from it. CoolDown.Work takes
 * from the same queue under the same lock, so a request is applied by only one of the two.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;

public class PostponedQueueMonitor extends zThread
{
	private DeviceState deviceState;
	
	private boolean completed;
	
	private static PostponedQueueMonitor _instance = null;

	protected PostponedQueueMonitor()
	{
		deviceState = Context.devicestate;
		Context.log.info("QueueMonitor: ->> ++ created at: " + System.currentTimeMillis());
	}

	public static PostponedQueueMonitor getInstance()
	{
		if (_instance == null) _instance = new PostponedQueueMonitor();
		return _instance;
	}

	@Override
	public void Work()
	{
		super.Work();
		
	    	long startTime = System.currentTimeMillis();
	    	long expiredIn = 0L;
	    	int request = -1;

		Context.log.info("QueueMonitor started at: " + startTime);
		
		if (!ShouldStop())
		{
			try
			{
				synchronized (Context.devicestate.postponed)
				{
					// A request waits in the queue while the cool-down runs
					while (Context.devicestate.postponed.isEmpty() || CoolDown.getInstance().IsRunning())
					{
						// wait releases the queue lock so other threads can add requests. The
						// one-second limit rechecks CoolDown's state even if no notify arrives.
						Context.devicestate.postponed.wait(1000);
					}
				
					request = Context.devicestate.postponed.remove();
					
					// Only 1 turns the display on; 0 or any other value turns it off.
					Context.devicestate.SetDisplayState((request == 1) ? true : false);
				}
			}
			catch (InterruptedException ex)
			{
				// An interrupt stops the thread without taking a request or marking completion.
				Stop();
				return;
			}
				
			completed = true;

			expiredIn = System.currentTimeMillis() - startTime;

		    	Context.log.info("QueueMonitor: ->> ++ thread stopped in : " + expiredIn + " msec");
		    	Stop();
		}
        }
	
}
