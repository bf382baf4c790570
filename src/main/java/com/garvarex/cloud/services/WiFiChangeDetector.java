/*
 * Watches for Wi-Fi adapters wlan0 and wlan1 appearing or disappearing, and reboots the machine
 * when either one's presence differs from what was seen at start. Start records that baseline
 * through Initialize before the polling thread runs, and the thread checks both interfaces every
 * period_ms. Pause and Resume set a flag under the shared mutex that the loop reads each pass,
 * skipping checks while it is set.
 */
package com.garvarex.cloud.services;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;

import java.io.IOException;

public class WiFiChangeDetector
{
	Object mutex = new Object();
	ThreadService thread_service = null;
	int period_ms;
	/**
	 * Baseline presence from Initialize; the loop compares against it and never updates it, so a
	 * change stays detected until the reboot call succeeds.
	 */
	boolean wlan0_present;
	boolean wlan1_present;
	boolean paused = false;

	public void Initialize()
	{
		period_ms = 1000;
		wlan0_present = ExistInterface("wlan0");
		wlan1_present = ExistInterface("wlan1");
		paused = false;
		Context.log.info(String.format("wlan0 = %s, wlan1 = %s", wlan0_present?"true":"false",wlan1_present?"true":"false"));
	}

	public void Start()
	{
		synchronized (mutex)
		{
			if (thread_service == null)
			{
				thread_service = new ThreadService();
				Initialize();
				thread_service.Start();
			} 
		} 
	}

	public void Stop()
	{
		synchronized (mutex)
		{
			if (thread_service != null)
			{
				thread_service.Stop(false);
				thread_service = null;
			} 
		} 
	}

	public void Pause()
	{
		synchronized (mutex)
		{
			paused = true;
		}
	}

	public void Resume()
	{
		synchronized (mutex)
		{
			paused = false;
		}
	}

	boolean ExistInterface(String iface)
	{
		boolean retval = false;

		zProcess zproc = new zProcess();
		zproc.Configure("/sbin/ifconfig", "/", iface);

		String result = zproc.GetFullOutput().trim();
		// Blank output after trimming counts as the interface being absent.
		retval = !result.isEmpty();

		return retval;
	}

	class ThreadService extends zThread
	{
		@Override
		public void Work()
		{
			super.Work();

			while (!ShouldStop())
			{
				boolean p;
				synchronized (mutex)
				{
					// Copied under the lock so the slow ifconfig calls run outside it.
					p = paused;
				} 

				if (!p)
				{
					boolean nw0 = ExistInterface("wlan0");
					boolean nw1 = ExistInterface("wlan1");
					if ((nw0 != wlan0_present) || (nw1 != wlan1_present))
					{
						if (nw0 != wlan0_present) Context.log.info("Wifi Adapters changed: wlan0 is different");
						if (nw1 != wlan1_present) Context.log.info("Wifi Adapters changed: wlan1 is different");
						Context.log.info("Wifi Adapters changed: MUST REBOOT!!!!");							
						// On failure keep watching and retry on the next pass
						try{Runtime.getRuntime().exec("reboot"); return;} catch (IOException e){}
					} // end if
				} // end if

				zSleep(period_ms);
			} 
		}
	}
}
