package com.garvarex.cloud.sessions;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTime;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Manages session tokens stored in sessiondb. map_lastkeepalive caches tokens already confirmed,
 * so Validate and KeepAlive can skip the database.
 */
public class Sessions
{
	static Context context;

	public enum RetValValidate
	{
		TRUE,
		FALSE,
		INDETERMINATE,
	}

	/**
	 * Maps each token to the Unix seconds of its last expiry write, where 0 means not yet written.
	 * Access is guarded by synchronizing on the map itself.
	 */
	HashMap <String,Long> map_lastkeepalive = new HashMap<String,Long>();
	int offset = 2;			// offset for expiry


	ThreadWorkConsumer thread_consumer = null;

	public void Init()
	{
		int expire = Context.dictionary.GetInt("session/expire");
		if (expire > 0) offset = expire;

		StartConsumerThread();
	}

	public void Destroy()
	{
		StopConsumerThread();
	}

	// Create a new session in the database and return the unique token.  Returns an empty string if authentication fails.
	public String Create(String domain, String username, String password, String servername)
	{
		String token = "";

		long id_user = -1;
		long id_session = -1;
		int id_domain = 3; // I need to look up the id_domain

		id_user = Context.accounts.AuthenticateUser(domain, username, password);

		if (id_user < 0) return "";

		// "system" matches in any case and gives 5, "telycloud" must match exactly and gives 2,
		// and everything else gives 3. Only domain 3 is limited to one session and writes a
		// session-start event.
		if (domain.equalsIgnoreCase("system"))
		{
			// Actually, what we really want to do here is get the Id_Domain for the domain name
			id_domain = 5;
		}
		else if (domain.equals("telycloud")) id_domain = 2;
		else id_domain = 3;

		// Check to see if we need to disconnect anything else
		if (id_domain == 3)
		{
			Context.log.info(String.format("Looking up any existing sessions for: [%s]", username));			
			// First search the tokens map to see if there are any
			FindSession(id_user); // ignore this output, for now

			List<String> list_sessions = FindAllSessions(id_user);
			if (!list_sessions.isEmpty())
			{
				Context.log.info(String.format("Cleansing old sessions for [%s]", username));

				for (String session : list_sessions)
				{
					Context.log.info(String.format("Deleting previous session %s", session));
					// Deleting before creating means any session-stop events for the old sessions
					// are written before the new start event.
					Delete(session);
				} 
			} 
		} 
		
		
		
		
		
		token = Context.sessiondb.createUserSession(id_user, id_domain, servername);
		if ((token != null) && (!token.isEmpty()))
		{
			logLoginInformation(id_user);
		
			Context.log.info(String.format("Session/Create - (%d) %s/%s : %s", id_user, domain, username, token));
			if (id_domain == 3) 
			{
				Context.events.WriteEndpointSessionStart(username);
				UpdateLoginTime(username);
			} // end if

		} 
		

		return token;
	}
		

	public String getLoginTime(long id_user)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		String timeOfLogin = "";

		if (dbpack != null)
		{
			JSONObject userDataJSON = new JSONObject();
			userDataJSON.toString();
	
		
			// Returns the newest login time as text, or an empty string when there is none or no
			// package.
			String sql = "SELECT time_created " +
			 					"FROM usereventslog " +
			 					"WHERE id_user = ? "+
							 				"AND id_userevent = (SELECT id_userevent FROM userevents WHERE name = 'LOGIN') "+
							 				"ORDER BY time_created DESC "+
							 				"LIMIT 1";
		
					
			Context.database.ExecuteQuery(dbpack, sql, id_user);
			
		
			// We are expecting a single return
			try
			{			
				if (dbpack.rs.next())
				{				
					timeOfLogin = dbpack.rs.getString("time_created");
				}


			} 	
			catch (SQLException e)
			{
				e.printStackTrace();
			} 
			
			dbpack.Delete();		
		}
		return timeOfLogin;
	}


	public void logLoginInformation(long id_user)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);

		if (dbpack != null)
		{
			JSONObject userDataJSON = new JSONObject();
			String userData = userDataJSON.toString();

    	String sql = "INSERT INTO usereventslog (id_user, user_data, id_userevent, time_created)   "+
                	"VALUES (?, ?, 1, NOW())"; 
	  
    	Context.database.Execute(dbpack, sql, id_user, userData);	
			dbpack.Delete();		
		}

		// Remove any old records
		trimLoginInformation();
	}

	void trimLoginInformation()
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);

		if (dbpack != null)
		{
			long trimlength = 7l; 
			String sql = "DELETE FROM usereventslog WHERE time_created < (NOW() - INTERVAL ? DAY) ";

			Context.database.Execute(dbpack, sql, trimlength);
			dbpack.Delete();		
		}
	}		

	// Creates a session for a user authenticated by email address
	public String CreateByEmail(String email, String password, String servername)
	{
		String token = "";

		long id_user = -1;
		long id_session = -1;

		id_user = Context.accounts.AuthenticateUserByEmail(email, password);
		// This rejects 0 as well as negative ids.
		if (id_user <= 0)
		{
			return "";
		} // end if
		
		// id_domain 2 (telycloud)
		token = Context.sessiondb.createUserSession(id_user, 2, servername);
		if ((token != null) && (!token.isEmpty())) logLoginInformation(id_user);
		
		return token;
	}

	// Delete a session in the database
	public boolean Delete(String token)
	{
		boolean retval = false;

		if ((token != null) && (!token.isEmpty()))
		{
			// The user and hardware id are read before deleteSession, because afterwards the token
			// no longer maps to a user.
			long id_user = Context.sessions.FindUserID(token);
			String identifier = Context.accounts.GetHardwareId(id_user);

			// Dropping the cache entry first means Validate cannot vouch for the token once its
			// row is gone.
			synchronized (map_lastkeepalive)
			{
				map_lastkeepalive.remove(token);				
			} 

			retval = Context.sessiondb.deleteSession(token);

			Context.messages.ClearForSession(token);
			Context.api.RemoveWebSocketSession(token);

			// FindSession runs after the delete, so it sees only the user's other sessions.
			// Offline handling happens only when none remain.
			if (!identifier.isEmpty())
			{
				String zsess = Context.sessions.FindSession(id_user);
				if ((zsess != null) && (!zsess.isEmpty()))
				{
					Context.log.warning(String.format("There is another sessions for id_user = %d", id_user));
				} 
				else
				{
					UpdateOfflineTime(identifier);
					Context.events.WriteEndpointSessionStop(identifier);
					Context.discovery.EndpointUnregister(identifier);
				} // end else
			} 
		} 

		return retval;
	}

	public void logLogoutInformation(long id_user)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);

		if (dbpack != null)
		{
			String sql = "INSERT INTO usereventslog (id_user, user_data, id_userevent, time_created)"; 
			sql += "VALUES (?, ?, 2, NOW())"; // logout id_userevent

			// For now, we don't use user data on logouts, but at least it's keeping the interface consistent
			JSONObject userDataJSON = new JSONObject();
			String userData = userDataJSON.toString();

			Context.database.Execute(dbpack, sql, id_user, userData);	
			dbpack.Delete();		
		}
	}

	// Validates a session token, returns true if a valid session with that token exists, false if not
	public boolean Validate(String authtoken)
	{
		// A cache hit returns true without touching the database. A token leaves the cache only
		// through Delete or a failed KeepAlive write.
		if ((authtoken == null) || (authtoken.isEmpty())) return false;
		boolean retval = true;
		boolean found = false;
		
		synchronized (map_lastkeepalive)
		{
			if (map_lastkeepalive.containsKey(authtoken))
			{
				retval = true;
				found = true;
			} 
		} 

		if (!found)
		{
			// If there is no database, then the whole appliance is down,
			// in this case just return false to everything
			if (Context.sessiondb != null)
			{
				retval = Context.sessiondb.isSessionExists(authtoken);				
			}
			else retval = false;			
		} 
		return retval;
	}
	
	
	/**
	 * Unlike Validate, this has no null or empty check and no guard for a missing sessiondb. The
	 * result is always TRUE or FALSE.
	 */
	public RetValValidate SessionValidate(String authtoken)
	{
		RetValValidate retval = RetValValidate.INDETERMINATE;
		boolean val = false;
		boolean found = false;

		synchronized (map_lastkeepalive)
		{
			if (map_lastkeepalive.containsKey(authtoken))
			{
				retval = RetValValidate.TRUE;
				found = true;
			} // end if
		} // end synchronized

		if (!found)
		{
			// Check the database
			val = Context.sessiondb.isSessionExists(authtoken);
			if (val) retval = RetValValidate.TRUE;
			else retval = RetValValidate.FALSE;
		} // end if

		return retval;
	}
	
	
	

	// Gets the id_user from the token
	public long FindUserID(String authtoken)
	{
		long id_user = -1;
		id_user = Context.sessiondb.findUserID(authtoken);
		return (id_user);
	}

	// Gets the authtoken based on the user id
	public String FindSession(long id_user)
	{
		String retval = null;

		retval = Context.sessiondb.findTokenForUserId(id_user);

		return retval;
	}

	// Find ALL sessions for the given user id
	public List<String> FindAllSessions(long id_user)
	{
		List<String> list = null;

		list = Context.sessiondb.findAllTokensForUserId(id_user);

		return list;
	}
	
	// Gets a list of all the sessions for a domain
	public Map<Long,String> FindAllSessionsForDomain(long id_domain)
	{
		Map<Long,String> map = null;

		map = Context.sessiondb.findAllTokensForDomain(id_domain);

		return map;
	}
	
	// Not implemented; always returns false
	public boolean SetLocation(String token, String location)
	{
		boolean retval = false;

		return retval;
	}

	// Updates a user's session, items are recorded to a cache
	public boolean KeepAlive(String token)
	{
		boolean retval = true;
		boolean write = false;
		long lastwrite = 0;
		long now = zTime.GetUnixTime();

		// In seconds, the window for writing out a token
		long allowedbuffer_secs = 15;

		if ((token != null) && (!token.isEmpty()))
		{
			synchronized (map_lastkeepalive)
			{
				if (!map_lastkeepalive.containsKey(token))
				{
					// The placeholder 0 makes the check below pass on first sight, which stores
					// the current time.
					map_lastkeepalive.put(token, (long) 0);
					write = true;
				} // end if

				lastwrite = map_lastkeepalive.get(token);

				// Expiry is written at most once per 15 s per token. After a write at t=100, calls
				// at 110 and 115 skip it (15 is not > 15), and a call at 116 writes.
				if (now - lastwrite > allowedbuffer_secs)
				{
					write = true;
					map_lastkeepalive.put(token, now);
				} 
			} 

			if (write)
			{
				// Update the token time
				if (!Context.sessiondb.isSessionExists(token))
				{
					synchronized (map_lastkeepalive)
					{
						map_lastkeepalive.remove(token);
					} 
					Context.api.RemoveWebSocketSession(token);
					return false;
				}
				else Context.sessiondb.updateExpiry(offset, token);
			} 

			return retval;
		} 

		return false;
	}


	// Gets the tokens for sessions that have expired
	List<String> GetExpiredSessions()
	{
		List<String> list = null;

		list = Context.sessiondb.getExpiredSessions();

		return list;
	}

	public void ExpireSessions()
	{
		// Get the list of all expired sessions
		List<String> list_session = GetExpiredSessions();
		for (String token : list_session)
		{
			long id_user = Context.sessions.FindUserID(token);
			Context.log.log(Level.INFO, String.format("Expire Session: [%s] (id_user = %d)", token, id_user));

			this.Delete(token);
		} 
	}

	public List<String> findLastLogins(long id_user)
	{
		List<String> lastLoginList = new ArrayList<String>();
		// Gives weekday, month, day and 12-hour time with no year, for at most the 5 newest
		// logins, newest first. The list is empty on error.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM d, h:mm a");

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if (dbpack != null)
		{
			String sql = "SELECT time_created "
						+	"  FROM usereventslog, userevents "
						+   "  WHERE (id_user= ?) AND (userevents.id_userevent = usereventslog.id_userevent) "
						+   "    AND (userevents.name = 'LOGIN') "
						+	"  ORDER BY time_created DESC LIMIT 5" ;

			Context.database.ExecuteQuery(dbpack, sql, id_user);
		
			try
			{			
				while(dbpack.rs.next())
				{
					lastLoginList.add(dateFormat.format(dbpack.rs.getTimestamp("time_created")));
				}

			} 	
			catch (SQLException e)
			{
				Context.log.log(Level.WARNING, "findLastLogins query error", e);
				lastLoginList.clear();
			} 
		
			dbpack.Delete();
		}
		
		return lastLoginList;
	}

	public class GetActivityResult
	{
		public List<Node> list = new LinkedList<Node>();
		public class Node
		{
			public String timestamp;
			public String activity;
		}
	}

	public GetActivityResult GetActivity(long id_user, int limit)
	{
		GetActivityResult retval = new GetActivityResult();
		
		// TODO: localize timestamps
		DateFormat df = new SimpleDateFormat("EEE MMM d yyyy, h:mm a z");
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if (dbpack != null)
		{
			String sql = "SELECT time_created, userevents.name AS activity "
						+	"  FROM usereventslog, userevents "
						+   "  WHERE (id_user= ?) AND (userevents.id_userevent = usereventslog.id_userevent) "
						+   "    AND ((userevents.name = 'LOGIN') OR (userevents.name = 'LOGOUT'))"
						+	"  ORDER BY time_created DESC LIMIT ?" ;
			
			Context.database.ExecuteQuery(dbpack, sql, id_user, limit);
		
			try
			{			
				while(dbpack.rs.next())
				{
					GetActivityResult.Node node = retval.new Node();
					Timestamp time = dbpack.rs.getTimestamp("time_created");
					// Times are shown in GMT, and the z in the pattern prints that zone.
					df.setTimeZone(TimeZone.getTimeZone("GMT"));
					node.timestamp = String.format("%s", df.format(time));
					node.activity = dbpack.rs.getString("activity");
					retval.list.add(node);
				}

			} 	
			catch (SQLException e)
			{
				Context.log.log(Level.WARNING, "GetActivity query error", e);
				retval.list.clear();
			} 
		
			dbpack.Delete();
		}
		
		return retval;
	}


	// Returns Number of Active Sessions for Portal
	public int GetActiveSessions(int domain)
	{
		int numberOfActiveSessions = 0;

		numberOfActiveSessions = Context.sessiondb.getActiveUserSessions(domain);

		return numberOfActiveSessions;
	}
	

	// Not implemented; always returns false
	public boolean SetEndpointSrcIP(String token, String identifier, String srcip)
	{
		boolean retval = false;

		return retval;
	}

	public boolean SetUserSrcIP(String token, String srcip)
	{
		boolean retval = false;
		retval = Context.sessiondb.setSourceIP(token, srcip);	
		return retval;
	}

	public String GetSrcIP(String token)
	{
		String retval = Context.sessiondb.getSourceIP(token);
		return retval;
	}

	//////////////////////////////////////////
	//		Management Threads
	//////////////////////////////////////////

	boolean StartConsumerThread()
	{
		boolean retval = false;

		if (thread_consumer == null)
		{
			thread_consumer = new ThreadWorkConsumer();
			thread_consumer.Start();
			retval = true;
		} 

		return retval;
	}

	boolean StopConsumerThread()
	{
		boolean retval = false;

		if (thread_consumer != null)
		{
			thread_consumer.Stop();
			// thread_consumer is cleared here, so a later StartConsumerThread starts a new thread.
			thread_consumer = null;
			retval = true;
		} 

		return retval;
	}



	// Not implemented; always returns false
	public boolean UpdateLoginTime(String identifier)
	{
		boolean retval = false;

		return retval;
	}

	// Not implemented; always returns false
	public boolean UpdateOfflineTime(String identifier)
	{
		boolean retval = false;

		return retval;
	}

	// Not implemented; always returns false
	public boolean CleanseOfflineTime()
	{
		boolean retval = false;

		return retval;
	}

}
