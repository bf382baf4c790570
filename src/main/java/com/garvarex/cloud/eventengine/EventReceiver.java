package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.UDPServer;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zEventEngine;
import com.garvarex.tools.zTime;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/*
 * This is our UDP receiver class for our event data
 */
public class EventReceiver extends UDPServer
{
	zEventEngine zee;
	
	// This maintains the latest events too
	// Look up by index value
	// Sorted by oldest to newest
	long index = 0;
	/**
	 * Kept sorted oldest to newest and capped at max_events by AddNode. Every read and write of it
	 * synchronizes on the list itself.
	 */
	List<EventNode> list_events = new LinkedList<EventNode>();
	int max_events = 20;
	
	public EventReceiver(int listenport)
	{
		super(listenport);
		
		zee = new zEventEngine();
		
		// Some events for the rest of the processes in our program
		zEvent newevent = new zEvent(false);
		zee.RegisterEvent("new", newevent);
	}
	
	// Waits a single time for a single event
	// Returns true if event happened or false if it timed out
	public boolean WaitForEvent(int ms)
	{
		boolean retval = false;
		
		// Blocks for up to ms milliseconds. The "new" event stays set until a GetHistoricEvents or
		// GetEventsSince call with reset clears it.
		retval = zee.WaitForSingleEvent(ms, "new");
		
		return retval;
	}
	
	// How we store the event and meta data locally
	public class EventNode
	{
		public long timestamp;
		public long index;
		public JSONObject event;
	};
	
	// Called for each udp packet
	@Override
	public void ProcessPacket(DatagramPacket packet)
	{
		InetAddress address = packet.getAddress();
		String hostaddress = address.getHostAddress();
		int port = packet.getPort();
		int offset = packet.getOffset();
		byte [] data_buffer = packet.getData();
		
		// getData returns the whole backing buffer, so only getLength bytes starting at getOffset
		// belong to this packet.
		byte [] byte_payload = new byte [packet.getLength()];
		for( int i =0;  i < packet.getLength(); i++ )
			byte_payload[i] = data_buffer[i+offset];
		
		// Decoded with the platform default charset.
		String payload = new String(byte_payload);

		try
		{
			long timestamp = zTime.GetUnixTimems();
			JSONObject jevent = new JSONObject(payload);
			
			EventNode node = new EventNode();
			// Set only after the JSON parses, so malformed packets never use up an index. Indexes
			// rise by one per stored event, which GetEventsSince relies on.
			node.index = index++;
			node.timestamp = timestamp;
			node.event = jevent;
			
			AddNode(node);
		}
		catch(Exception e)
		{
			// Malformed payloads are dropped here and nothing is stored.
			Context.log.info("Caught Exception in UDP Event");
		}
	}
	
	void AddNode(EventNode node)
	{
		synchronized(list_events)
		{
			list_events.add(node);
			// Drops the oldest entries. With a cap of 20, the 21st add removes the node at
			// position 0.
			while(list_events.size() > max_events )
				list_events.remove(0);
			
			// Triggered while still holding the lock, after the node is in place, so a woken
			// waiter can read it.
			zee.TriggerEvent("new");
		}
	}
	
	// Gets MAX number of historic events despite the timestamp
	// Also resets the "new" event
	public List<EventNode> GetHistoricEvents(int max)
	{
		return GetHistoricEvents(max, true);
	}
	public List<EventNode> GetHistoricEvents(int max, boolean reset)
	{
		List<EventNode> list = new LinkedList<EventNode>();
		
		synchronized(list_events)
		{
			EventNode node = null;
			int count = max;
			// Clamped to the list size. A max of zero or less yields an empty list.
			if(max > list_events.size())
				count = list_events.size();
			
			for(int i=0; i < count; i++)
			{
				// Takes the newest count nodes, oldest first. With size 20 and max 5, positions 15
				// to 19 are returned.
				int offset = (list_events.size() - count + i);
				node = list_events.get(offset);
				list.add(node);
			}
			
			// Reset the event
			if(reset) zee.ResetEvent("new");
		}
		
		return list;
	}
	
	// Returns the events since the specified index
	public List<EventNode> GetEventsSince(long index)
	{
		return GetEventsSince(index, true);
	}
	public List<EventNode> GetEventsSince(long index, boolean reset)
	{
		List<EventNode> list = new LinkedList<EventNode>();
		int start = 0;
		
		synchronized(list_events)
		{
			// Walk thru back to front.  Look for the match to our index
			// if so then start right after that
			for(int i= list_events.size()-1; i>=0; i--)
			{
				EventNode node = list_events.get(i);
				if(node.index <= index)
				{
					start = i+1;
					break;
				}
			}
			
			// Now start from the start
			for(int i = start; i < list_events.size(); i++)
			{
				EventNode node = list_events.get(i);
				list.add(node);
			}
			
			// Reset the event
			if(reset) zee.ResetEvent("new");
		}
		
		return list;
	}
	
	// Used to shutdown the eventreceiver gracefully
	@Override
	public boolean Stop(boolean block)
	{
		// The block argument is not used.
		if(serversocket!=null)
			serversocket.close();
		
		zee.UnregisterEvent("new");
		return true;
	}
}
