/*
 * Exposes the session message queue in Context.messages as four JSON requests. Three of them post
 * a notification, a request or a response from one session to another, and Fetch lets a session
 * poll its own queue. In each, the caller's token serves as its session identity, as source when
 * posting and as destination when fetching. An empty token is rejected before Context.messages is
 * called. Post handlers return the queue's boolean under success, so a refused post still yields a
 * result rather than an error.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.messages.Messages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIMessage 
{
	public static class PostNotification implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				boolean success = false;
				String token = params.optString("token");
				// The token is used directly as the source session; no separate source parameter
				// is read.
				String sessionsrc = token;
				String sessiondest = params.optString("destination");
				String data = params.optString("data");

				
				if ((!token.isEmpty()))
				{
					success = Context.messages.PostNotification(sessionsrc, sessiondest, data);
					
					// Create and return response
					JSONObject result = new JSONObject();
					result.put("success", success);
					
					retval.result = result;
				}	
				else
				{
					retval.error = String.format("Authentication Token is mission");
				}
				
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	public static class PostRequest implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				boolean success = false;
				String token = params.optString("token");
				String sessionsrc = token;
				String sessiondest = params.optString("destination");
				String data = params.optString("data");
				// Unlike notifications, requests and responses carry an id string, passed to the
				// queue unchanged.
				String id = params.optString("id");

				
				if ((!token.isEmpty()))
				{
					success = Context.messages.PostRequest(sessionsrc, sessiondest, id, data);
					
					// Create and return response
					JSONObject result = new JSONObject();
					result.put("success", success);
					
					retval.result = result;
				}	
				else
				{
					retval.error = String.format("Authentication Token is mission");
				}
				
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	public static class PostResponse implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				boolean success = false;
				String token = params.optString("token");
				String sessionsrc = token;
				String sessiondest = params.optString("destination");
				String data = params.optString("data");
				String id = params.optString("id");
				
				if ((!token.isEmpty()))
				{
					success = Context.messages.PostResponse(sessionsrc, sessiondest, id, data);
					
					// Create and return response
					JSONObject result = new JSONObject();
					result.put("success", success);
					
					retval.result = result;
				}	
				else 
				{
					retval.error = String.format("Authentication Token is mission");
				}
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
		
	}

	public static class Fetch implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try 
			{
				
				boolean success = false;
				String token = params.optString("token");
				String sessiondst = token;
				// At most maxmessages are fetched per call, one when the parameter is absent.
				int maxmessages = params.optInt("maxmessages", 1);

				
				if (!token.isEmpty())
				{
					// Polling is refused for sessions that have a WebSocket
					if (Context.api.GetWebSocketSession(token)==null)
					{
						// The WebSocket check runs first, so a session with a socket never has its
						// queue read here; a null FetchResponse is reported as an invalid session.
						Messages.FetchResponse fr = Context.messages.Fetch(sessiondst, maxmessages);
						if (fr != null)
						{
							success = fr != null;
							
							// Create response
							JSONObject result = new JSONObject();
							result.put("success", success);
							// Tells the client whether to poll again, e.g. numremaining 2 gives
							// true and 0 gives false.
							result.put("moremessages", fr.numremaining > 0);
		
							JSONArray ja = new JSONArray();
							for(Messages.Message node : fr.list_messages)
							{
								JSONObject message = new JSONObject();
								message.put("sourcesession", node.source);
								message.put("time", node.time);
								// The type is sent as the id from GetMessageTypeID rather than as
								// the enum itself.
								message.put("type", Messages.GetMessageTypeID(node.type));
								message.put("data", node.data);
								ja.put(message);
							}
		
							result.put("messagearray", ja);
						
							retval.result = result;
						}
						else
						{
							retval.error = String.format("Session is invalid");
						}
					}
					else
					{
						retval.error = String.format("Not allowed with Non-Polling protocols");
						System.out.printf("Error - %s\n", retval.error);
					}
				}
				else
				{
					retval.error = String.format("Authentication Token is mission");
				}
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}
}
