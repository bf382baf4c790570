/*
 * Singleton zThread that keeps a delay in a static field. Because the field is static, setDelay on
 * the instance sets the value shared by the class. Without its own Work override it runs whatever
 * zThread.Work does.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.tools.zThread;

public class BlueRedButtonBlinker extends zThread
{
	private static int delay;
	private boolean completed;
	
	private static BlueRedButtonBlinker _instance = null;

	public boolean wasSignalled = false;

	private boolean interrupted = false;

	protected BlueRedButtonBlinker()
	{
		delay = 0;
		completed = false;
	}
	
	/**
	 * Created on first call; every later call returns that same object.
	 */
	public static BlueRedButtonBlinker getInstance()
	{
		if (_instance == null) _instance = new BlueRedButtonBlinker();
		
		return _instance;
	}
	
	public void setDelay(int d)
	{
		delay = d;
	}
}
