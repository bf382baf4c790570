package com.garvarex.cloud.messages;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zTime;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

public class MessagesDB
// handles getting and posting messages
{
	enum Type
	{
		Memory,
		Redis
	}
	
	// table of all pending messages for every active session, used by the Memory backing store
	// accessed by sessionkey
	HashMap<String, zQueue<Messages.Message>>		map_messages = new HashMap<String, zQueue<Messages.Message>>();
	
	/**
	 * Redis is the default. map_messages is only read or written when this is Memory.
	 */
	Type		backingstore = Type.Redis;				// using Redis database to store messages
	
	public boolean		Post(Messages.MessageType type, String sessionsrc, String sessiondest, String id, String data)
	// Queue a message for the session (Redis backing store only) and tell the subscribers the session has work;
	// returns false when there is no Redis connection
	{
		boolean retval = false;
		
		if (backingstore == Type.Redis)
		{
			Jedis jedis = Context.subscriptions.GetResource();
			if (jedis != null)
			{
				// the message as Fetch reads it back, appended to the session's list
				JSONObject jmsg = new JSONObject();
				jmsg.put("type", Messages.GetMessageTypeID(type));
				jmsg.put("source", sessionsrc);
				jmsg.put("destination", sessiondest);
				jmsg.put("id", id);
				jmsg.put("time", zTime.GetUnixTime());
				jmsg.put("data", data);
				// The connection goes back to the pool even when the push throws
				try
				{
				jedis.rpush(String.format("global:messagesdb:%s", sessiondest), jmsg.toString());
				}
				finally
				{
				Context.subscriptions.ReturnResource(jedis);
				}

				// the published body is the destination session, which the consumer thread collects
				Context.subscriptions.Publish(sessiondest, sessiondest);
				retval = true;
			}
		}
		
		return retval;
	}
	
	public Messages.FetchResponse		Fetch(String sessiondest, int maxnum)
	// Fetch pending messages for the session
	//		sessiondest = session for which messages are fetched
	//		maxnum	= maximum number of pending messages to fetch
	{
		Messages.FetchResponse retval = null;
		
		if (backingstore == Type.Redis)
		{
			Jedis jedis = Context.subscriptions.GetResource();			
			if (jedis != null)
			{
				// For example, session "abc" uses the list key "global:messagesdb:abc". Clear
				// builds the same key.
				String key = String.format("global:messagesdb:%s", sessiondest);

				// The connection goes back to the pool even when a Redis call throws
				List<String> list_msgs;
				long remaining;
				try
				{
				// MULTI makes the read, the trim and the length one atomic step, so nothing is
				// pushed or popped between reading and trimming.
				Transaction trans = jedis.multi();
				Response<List<String>> rlist;				
				Response<Long> rremaining;
				
				// fetch the range of messages specified in the fetch
				rlist = trans.lrange(key, 0, maxnum - 1);
				
				// remove the fetched messages from the queue
				trans.ltrim(key, maxnum, -1);
				
				// get the remaining number of messages
				rremaining = trans.llen(key);
				
				// Response values are filled in only by exec, so get() must come after it.
				trans.exec();
				
				// now get back the list
				list_msgs = rlist.get();
								
				remaining = rremaining.get();
				}
				finally
				{
				Context.subscriptions.ReturnResource(jedis);
				}
				
				Messages.FetchResponse resp = new Messages.FetchResponse();
				// Redis answered, so the fetch succeeded, as the Memory store's does
				resp.success = true;
				if (list_msgs != null)
				// not nil
				{
					// This counts raw entries, including any that fail to parse and are dropped
					// below.
					resp.nummessages = list_msgs.size();
					resp.numremaining = (int) remaining;
					
					while (!list_msgs.isEmpty())
					// now create the response from the list of messages
					{
						String smsg = list_msgs.remove(0);	
						
						try
						{
							JSONObject jmsg = new JSONObject(smsg);
							
							Messages.Message msg = new Messages.Message();
							
							msg.type = Messages.GetMessageType(jmsg.optInt("type"));
							msg.source = jmsg.optString("source");
							msg.destination = jmsg.optString("destination");
							msg.id = jmsg.optString("id");
							msg.time = jmsg.optLong("time");
							
							// data is a JSON string nested inside the message JSON. A missing
							// field gives "", which throws, and the message is skipped.
							msg.data = new JSONObject(jmsg.optString("data"));
							
							resp.list_messages.add(msg);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				retval = resp;
			}
			else
				Context.log.warning("Could not get a Jedis");
		}
		else if (backingstore == Type.Memory)
		{
			zQueue<Messages.Message> msgq = null;
			
			// The map lock is held only for the lookup; dequeuing is guarded by the queue's own
			// mutex.
			synchronized (map_messages)
			{
				msgq = map_messages.get(sessiondest);			
			}
			
			Messages.FetchResponse resp = new Messages.FetchResponse();
			if (msgq != null)
			{
				int count = 0;
				synchronized (msgq.GetMutex())
				// fetch the messages sequentially
				{
					while ((!msgq.IsEmpty()) && (count < maxnum))
					{
						Messages.Message node = msgq.Dequeue();
						resp.list_messages.add(node);
						count += 1;
					}
					
					// Read under the same mutex, so it matches what was just dequeued.
					resp.numremaining = msgq.GetSize();					
				}
				resp.nummessages = count;
				resp.success = true;
			}
			else
				resp.success = true;				// create an empty fetch list
			
			retval = resp;
		}
		
		return retval;
	}
	
	public void		Clear(String session)
	// Clear all messages for a session
	{
		if (backingstore == Type.Redis)
		{
			Jedis jedis = Context.subscriptions.GetResource(false);			
			if (jedis != null)
			{
				String key = String.format("global:messagesdb:%s", session);

				try
				{
				jedis.del(key);
				}
				finally
				{
				Context.subscriptions.ReturnResource(jedis);
				}
			}
		}
		else if (backingstore == Type.Memory)
		{
			synchronized (map_messages)
			{
				map_messages.remove(session);								// remove session from messages map
			}
		}
	}

}
