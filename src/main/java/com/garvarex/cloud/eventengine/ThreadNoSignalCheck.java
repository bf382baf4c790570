package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.commandstreamprocessor.Command_Display_Set;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;

public class ThreadNoSignalCheck extends zThread
{
	DeviceState devicestate;
	
	public ThreadNoSignalCheck(DeviceState devicestate)
	{
		this.devicestate = devicestate;
	}

	@Override
	public void Work()
	{
		// Once a second: with the display on and no live input for the no-signal timeout (seconds,
		// 0 = no timeout), the display is turned off
		long since = 0;
		while(zSleep(1000) && !ShouldStop())
		{
			boolean live = false;
			for(int i = 0; i < devicestate.numInputs; i++)
			{
				live |= devicestate.GetInputState(i);
			}
			int timeout = devicestate.GetNoSignalTimeout();
			if(live || timeout <= 0 || !devicestate.GetDisplayState())
			{
				since = 0;
			}
			else if(since == 0)
			{
				since = zTime.GetUnixTime();
			}
			else if(zTime.GetUnixTime() - since >= timeout)
			{
				Command_Display_Set.execute(0);
				since = 0;
			}
		}
	}
}
