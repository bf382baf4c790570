package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.tools.zThread;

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
	}
}
