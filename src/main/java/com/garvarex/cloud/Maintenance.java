package com.garvarex.cloud;

import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;
import com.garvarex.tools.zTimer;

import redis.clients.jedis.Jedis;

public class Maintenance  {
	ThreadMaintenance thread=null;
	ThreadExpire 	thread_expire=null;
	public volatile boolean reqstop;
	Object mutex_protect=new Object();
	boolean running=false;
	/**
	 * The constructor always replaces this default.
	 */
	volatile int period=60000;			// 60 Seconds in Millsecond
	
	public Maintenance() {
		// The setting is in seconds with a floor of 5. For example, 2 gives 5000 ms and 30 gives
		// 30000 ms.
		period=Math.max(5,Context.dictionary.GetInt("maintenance/period"))*1000;
	}
	
	public boolean Start() {
		boolean retval=false;
		
		// Checking and setting running under the mutex means concurrent Start calls create only
		// one maintenance thread.
		synchronized(mutex_protect) { 
			if(!running) {
				reqstop=false;
				running=true;
				
				// Create and start local thread
				thread=new ThreadMaintenance();
				thread.start();
				
				// Create and Start Global Thread if necessary
				if(Context.serverproperties.isCentralServer()) {
					thread_expire=new ThreadExpire();
					thread_expire.Start();
				}
				
				retval=true;
			}
		}
		
		return retval;
	}
	
	public boolean Stop() {
		boolean retval=false;
		boolean test=false;
		
		synchronized(mutex_protect) { 
			test=running;
			
			if(test) {
				reqstop=true;
				thread.interrupt();
			}
		}
		
		// The join happens after the lock is released, so Stop does not hold mutex_protect while
		// it waits for the thread.
		if(test) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			
			if(thread_expire!=null) {
				thread_expire.Stop(false);
				thread_expire=null;
			}
			
			// A later Start may run the threads again
			synchronized(mutex_protect) {
				running=false;
			}
			
			retval=true;
		}
		
		return retval;
	}
	
	/* ##########################################################################
	 * 
	 * 	ThreadExpire Class Implementation
	 * 
	 * #########################################################################*/
	class ThreadExpire extends zThread { 
		@Override
		public void Work() {
			zTimer timer=new zTimer();
			
			while(!ShouldStop()) {
				// Remove the sessions whose time has run out, and record the global metrics
				timer.Start();
				try {
					Context.sessions.ExpireSessions();
					Context.metrics.GenerateGlobal();
				} catch(Exception e) {
					Context.log.warning("Maintenance: session expiry failed: "+e);
				}
				Heartbeat("monitor:thread:expire", timer.Stop());
				
				zSleep(Math.max(1, period-timer.GetElapsed()));
			}
		}
	}
	
	/**
	 * Records in Redis when a pass of a maintenance thread last ended and how long it took (ms).
	 */
	static void Heartbeat(String key, long duration) {
		try(Jedis jedis=Context.subscriptions.GetResource(false)) {
			if(jedis!=null) {
				jedis.hset(key, "timelast", String.valueOf(zTime.GetUnixTime()));
				jedis.hset(key, "duration", String.valueOf(duration));
			}
		} catch(Exception e) {
			Context.log.warning("Maintenance: no heartbeat: "+e);
		}
	}
	
	/* ##########################################################################
	 * 
	 * 	ThreadMaintenance Class Implementation
	 * 
	 * #########################################################################*/
	class ThreadMaintenance extends Thread {
		// Specific Data Members
		String 	key_thread="monitor:thread:maintenance";
		Jedis 	jedis=null;

		@Override
		public void run() {
			// Read again on each thread start, so a changed dictionary value takes effect on the
			// next Start.
			period=Math.max(5,Context.dictionary.GetInt("maintenance/period"))*1000;

			// Create heartbeat timer
			zTimer timer=new zTimer();
			
			while(!reqstop) {
				// Trim the log table, remove the expired tokens and send the queued mail
				timer.Start();
				try {
					Context.logs.Trim();
					Context.tokens.Cleanup();
					Context.mail.Process();
				} catch(Exception e) {
					Context.log.warning("Maintenance: pass failed: "+e);
				}
				
				// Post this server's session counts for two periods, so they last until the next pass
				try {
					Context.serverproperties.postStats(2*period/1000);
				} catch(Exception e) {
					Context.log.warning("Maintenance: no server stats: "+e);
				}
				Heartbeat(key_thread, timer.Stop());
				
				// Wait for the next period; Stop interrupts the wait
				zThread.zSleep(Math.max(1, period-timer.GetElapsed()));
			}
		}
	}
}
