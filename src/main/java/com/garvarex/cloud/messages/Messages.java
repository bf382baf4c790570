package com.garvarex.cloud.messages;

import com.garvarex.cloud.Context;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class Messages
/*****************************************************************************************************************************************************
 * 
 * 
 * Management of the message queue that passes messages between sessions or keeps them in a queue until the session fetches them.
 * 
 * 
 *****************************************************************************************************************************************************/
{
	public static enum MessageType
	{
		NOTIFICATION,				// a notification into a session
		REQUEST,					// a request from one session to another
		RESPONSE					// a response from one session to another
	}
	
	public static class		Message
	// Represents a single message to be queued
	{
		public MessageType				type;					// notification or request/response ?
		public long						id_message;				// message ID in the database
		public String					id;						// message ID for request/response pairs
		public String					source;					// source session key
		public String					destination;			// destination session key
		public long						time;					// time posted
		public JSONObject				data;					// message data
	}
	
	public static class	FetchResponse
	// Response to fetching a set of messages in the queue
	{
		public boolean			success;					// was the fetch successful
		public int				nummessages;				// number of fetched messages
		public int				numremaining;				// number of messages remaining in the queue
		
		public List<Message>	list_messages = new LinkedList<Message>();
	}
	
	MessagesDB			msgdb = new MessagesDB();

	/**
	 * Database IDs are REQUEST=1, RESPONSE=2, NOTIFICATION=3, and a null type gives -1.
	 * GetMessageType must stay the exact inverse of this mapping.
	 */
	public static long		GetMessageTypeID(MessageType type)
	// Return the message type ID (as used in databases) from the Java enumeration
	{
		long retval = -1;

		if (type == Messages.MessageType.REQUEST)
			retval = 1;
		else if (type == Messages.MessageType.RESPONSE)
			retval = 2;
		else if (type == Messages.MessageType.NOTIFICATION)
			retval = 3;
		
		return retval;
	}

	/**
	 * Any ID outside 1 to 3 falls back to NOTIFICATION. For example, 0 (the optInt default for a
	 * missing "type") or 7 both yield NOTIFICATION.
	 */
	public static MessageType GetMessageType(int typeid)
	// returns the message type from the typeid
	{
		MessageType retval = MessageType.NOTIFICATION;

		if (typeid == 1)
			retval = Messages.MessageType.REQUEST;
		else if (typeid == 2)
			retval = Messages.MessageType.RESPONSE;
		else if (typeid == 3)
			retval = Messages.MessageType.NOTIFICATION;
		
		return retval;
	}

	public boolean		Post(MessageType type, String sessionsrc, String sessiondest, String id, String data)
	// Post a message to a session:
	//		type		= type of message
	//		sessionsrc	= session key to forward from
	//		sessiondest	= session key to forward to
	//		id			= message ID for Request and Response types
	//		data		= message data
	//		returns false when there is no destination session, true otherwise
	{
		boolean retval = false;

		// A null or empty destination returns false without touching the store.
		if ((sessiondest != null) && (!sessiondest.isEmpty()))
		// a destination is given
		{
			retval = msgdb.Post(type, sessionsrc, sessiondest, id, data);
			
			// Overrides the store's result, so any non-empty destination reports success.
			retval = true;					
		}

		return retval;
	}

	public boolean		PostNotification(String sessionsrc, String sessiondest, String data)
	// Post a message to a session as a notification:
	//		sessionsrc	= session key to forward from
	//		sessiondest	= session key to forward to
	//		data		= message data
	{
		boolean retval = false;
		
		// Notifications carry no request/response ID.
		retval = Post(MessageType.NOTIFICATION, sessionsrc, sessiondest, null, data);
		
		return retval;
	}
	
	public boolean		PostRequest(String sessionsrc, String sessiondest, String id, String data)
	// Post a message to a session as a request:
	//		sessionsrc	= session key to forward from
	//		sessiondest	= session key to forward to
	//		id			= message ID for the request 
	//		data		= message data
	{
		boolean retval = false;
		
		retval = Post(MessageType.REQUEST, sessionsrc, sessiondest, id, data);
		
		return retval;
	}
	
	public boolean		PostResponse(String sessionsrc, String sessiondest, String id, String data)
	// Post a message to a session as a response:
	//		sessionsrc	= session key to forward from
	//		sessiondest	= session key to forward to
	//		id			= message ID for the response
	//		data		= message data
	{
		boolean retval = false;
		
		retval = Post(MessageType.RESPONSE, sessionsrc, sessiondest, id, data);
		
		return retval;
	}
	
	/**
	 * Returns null both for an invalid session and when the store cannot give an answer. Callers
	 * cannot tell these apart from the return value.
	 */
	public FetchResponse		Fetch(String sessiondest, int maxnum)
	// Fetch pending messages for a session
	// this is a fetch for a session, so the session key is enough to access the message queue for it
	//		sessiondest = session for which messages are fetched
	//		maxnum	= maximum number of pending messages to fetch
	//		returns null if the session is not valid
	{
		FetchResponse retval = null;

		// The session is checked before the store is touched, so a stale key never reads or trims
		// its queue.
		if (!Context.sessions.Validate(sessiondest))
			// not a valid session
			return null;
		
		retval = msgdb.Fetch(sessiondest, maxnum);
		
		return retval;
	}
	
	/**
	 * No session validation is done here; any key is cleared.
	 */
	public void		ClearForSession(String session)
	// Clear all messages for a session
	{
		msgdb.Clear(session);
	}

}
