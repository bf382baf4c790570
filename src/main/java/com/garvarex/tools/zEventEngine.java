/*
 * Keeps a map from string id to zEvent and forwards create, trigger, reset and wait calls by id,
 * with mutex guarding only the map. The wait methods look the event up under the lock but block
 * after releasing it, so other ids can still be triggered meanwhile, while TriggerEvent and
 * ResetEvent call into the event with the lock held. Calls on unknown ids return false or null
 * rather than throwing.
 */
package com.garvarex.tools;

import java.util.HashMap;

public class zEventEngine {
	Object mutex;
	HashMap<String,zEvent> map_events;
	public zEventEngine() {
		mutex = new Object();
		map_events = new HashMap<String,zEvent>();
	}
	public void Clear(){
		synchronized (mutex) {
			map_events.clear();
		}
	}
	/**
	 * A duplicate id is rejected and the event already stored is kept, returning false.
	 */
	public boolean RegisterEvent(String id, zEvent event) {
		boolean retval = false;
		
		synchronized (mutex)
		{
			if (!map_events.containsKey(id)) {
				map_events.put(id, event);
				retval = true;
			}
		}
		
		return (retval);
	}
	public zEvent UnregisterEvent(String id) {
		zEvent retval = null;

		synchronized (mutex)
		{
			if (map_events.containsKey(id)) {
				retval = map_events.remove(id);
			}
		}

		return (retval);
	}
	/**
	 * Events made here use the default constructor, so they auto-reset after each trigger.
	 */
	public boolean CreateEvent(String id) {
		boolean retval = false;
		
		zEvent event = new zEvent();
		retval = RegisterEvent(id, event);
		
		return (retval);
	}
	public boolean DestroyEvent(String id) {
		boolean retval = false;
		
		retval = (UnregisterEvent(id) != null);
		
		return (retval);
	}
	public boolean TriggerEvent(String id) {
		boolean retval = false;

		synchronized (mutex)
		{
			if (map_events.containsKey(id)) {
				retval = map_events.get(id).Trigger();
			}
		}

		return (retval);
	}
	public boolean ResetEvent(String id) {
		boolean retval = false;

		synchronized (mutex)
		{
			if (map_events.containsKey(id)) {
				retval = map_events.get(id).Reset();
			}
		}

		return (retval);
	}
	public boolean WaitForSingleEvent(String id) {
		boolean retval = false;
		zEvent event = null;
		
		synchronized (mutex)
		{
			if (map_events.containsKey(id)) {
				event = map_events.get(id);
			}
		}
		
		if (event != null) {
			retval = event.Wait();
		}
		
		return (retval);
	}
	public boolean WaitForSingleEvent(long ms, String id) {
		boolean retval = false;
		zEvent event = null;
		
		synchronized (mutex)
		{
			if (map_events.containsKey(id)) {
				event = map_events.get(id);
			}
		}
		
		if (event != null) {
			retval = event.Wait(ms);
		}
		
		return (retval);
	}
	/**
	 * Ids not in the map are skipped without error, and the wait covers only the events that
	 * matched.
	 */
	public boolean WaitForMultiEvent(String ...ids) {
		boolean retval = false;
		zMultiEvent multievent = new zMultiEvent();
		
		synchronized (mutex)
		{
			for (String id : ids) {
				if (map_events.containsKey(id)) {
					multievent.AddEvent(id, map_events.get(id));
				}
			}
		}
		
		retval = multievent.Wait();
		
		return (retval);
	}
	public boolean WaitForMultiEvent(long ms, String ...ids) {
		boolean retval = false;
		zMultiEvent multievent = new zMultiEvent();
		
		synchronized (mutex)
		{
			for (String id : ids) {
				if (map_events.containsKey(id)) {
					multievent.AddEvent(id, map_events.get(id));
				}
			}
		}
		
		retval = multievent.Wait(ms);
		
		return (retval);
	}
	/**
	 * Collects events the same way as the wait methods but returns the zMultiEvent unwaited, so
	 * the caller chooses when and how long to wait.
	 */
	public zMultiEvent GenerateMultiEvent(String ...ids) {
		zMultiEvent multievent = new zMultiEvent();

		synchronized (mutex)
		{
			for (String id : ids) {
				if (map_events.containsKey(id)) {
					multievent.AddEvent(id, map_events.get(id));
				}
			}
		}
		
		return multievent;
	}
}
