/*
 * Provides a signalling flag for threads: Trigger sets it, wakes every thread blocked in Wait and
 * starts each registered Action on a new thread, and in auto-reset mode, the default, clears it
 * again before returning. mutex guards value and the action map, waitobject is the monitor waiters
 * sleep on, and Trigger and Wait both take waitobject before mutex, keeping one lock order.
 */
package com.garvarex.tools;

import java.util.HashMap;

public class zEvent {
	/**
	 * Each Execute starts a fresh thread that calls Work, so one Action runs once per Trigger and
	 * may overlap with its own earlier run.
	 */
	public static class Action implements Runnable
	{
		Thread thread = null;
		public void Work() {
			//   * * * this is what you need to override * * *
		}
		@Override
		public void run() {
			Work();
		}
		public void Execute() {
			thread = new Thread(this);
			thread.start();
		}
	}
	
	Object mutex;
	Object waitobject;
	volatile boolean value;
	volatile boolean triggered;
	boolean autoreset;
	HashMap<String, Action> actions;
	
	public zEvent() {
		Init();
		autoreset = true;
	}
	public zEvent(boolean autoreset) {
		Init();
		this.autoreset = autoreset;
	}
	public void Init() {
		mutex = new Object();
		waitobject = new Object();
		value = false;
		actions = new HashMap<String, Action>();
	}
	public boolean Add(String id, Action action) {
		boolean retval = false;
		
		synchronized (mutex) {
			if (!actions.containsKey(id)) {
				actions.put(id, action);
				// An event that is already set runs a newly added action at once, so with
				// auto-reset off a late subscriber still fires.
				if (value) {
					action.Execute();
				}
				retval = true;
			}
		}
		
		return (retval);
	}
	public boolean Remove(String id) {
		boolean retval = false;
		
		synchronized (mutex) {
			if (actions.containsKey(id)) {
				actions.remove(id);
				retval = true;
			}
		}
		
		return (retval);
	}
	public boolean Trigger() {
		boolean retval = false;
		boolean holder = false;
		
		synchronized (mutex) {
			holder = value;
		}
		
		if (!holder) {
			synchronized (waitobject) {
				synchronized (mutex) {
					value = true;
					triggered = true;
				}
				// Woken waiters resume only after this thread leaves the waitobject block, when
				// auto-reset may already have cleared value, so Wait reads triggered, which it
				// cleared on entry, to tell a trigger from a timeout.
				waitobject.notifyAll();
				
				synchronized (mutex) {
					for (Action action : actions.values()) {
						action.Execute();
					}
					if (autoreset) {
						Reset();
					}
					retval = true;
				}
			}
		}
		
		return (retval);
	}
	public boolean Reset() {
		boolean retval = false;
		synchronized (mutex) {
			if (value) {
				value = false;
				retval = true;
			}
		}
		return (retval);
	}
	public boolean GetState() {
		boolean retval = false;
		synchronized (mutex) {
			retval = value;
		}
		return (retval);
	}
	public boolean Wait() {
		return Wait(0);
	}
	public boolean Wait(long timeoutms) {
		boolean retval = false;
		boolean holder = false;
		try {
			synchronized (waitobject) {
				synchronized (mutex) {
					holder = value;
					triggered = false;
				}
				
				if (!holder) {
					waitobject.wait(timeoutms);
					retval = triggered;
				}
				else {
					retval = true;
				}
			}
		} catch (InterruptedException e) {
			retval = false;
			Thread.currentThread().interrupt();
		}
		
		return (retval);
	}
	public boolean Clear() {
		boolean retval = false;
		synchronized (mutex) {
			actions.clear();
			retval = true;
		}
		return (retval);
	}
}
