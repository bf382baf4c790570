/*
 * Runs a thread that acts about once a minute, and only while the
 * features/eventconnectionprocessor flag is on. Each pass reads the latest connection events from
 * a stored procedure and acts on three flags in each row. A down flag logs a max_downinterval
 * event. The down and up notify flags each log an event and then e-mail the endpoint's owner and
 * those sub-users who have opted in. The display name and last offline time used in the message
 * each come from inventory_lastdata through their own read query.
 */
package com.garvarex.cloud.events;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.dictionary.zDictionaryUserProperties;
import com.garvarex.cloud.security.SecuritySubUser;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;
import com.garvarex.tools.zTimer;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/*
 * Processes Connection Events
 * Regularly sweeps the latest connection events and submits
 * down/up events and e-mail notifications where needed
 */
public class EventConnectionProcessor extends zThread
{
	/**
	 * Init and Destroy only start and stop the thread.
	 */
	public void Init()
	{
		Start();
	}
	public void Destroy()
	{
		Stop();
	}
	
	@Override
	public void Work()
	{
		zTimer timer = new zTimer();
		
		// Keeps a fixed 60000 ms cadence by subtracting the time Process took. A 5000 ms pass
		// sleeps 55000 ms, and a 70000 ms pass sleeps the 1 ms floor set by Math.max.
		long period = 60000;
		while(!ShouldStop())
		{
			timer.Start();
			// Any exception from a pass is logged and swallowed, so the loop goes on to the next
			// period.
			try
			{
				Process();
			}
			catch(Exception e)
			{
				Context.log.warning("EventConnectionProcessor::Process threw an excption\n");
			}
			long delta = timer.Stop();
			long sleep = Math.max(1, period - delta);
			
			zSleep(sleep);
		}
	}
	
	void Process()
	{
		// Connection processing
		if(Context.dictionary.GetBoolean("features/eventconnectionprocessor"))
		{
			// Stored procedure returning the latest connection events
			String sql = "CALL Event_GetLatestConnectionEvents();";
			
			// Execute and process
			zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
			// With no database package, the whole pass is skipped until the next period.
			if(dbpack != null)
			{
				Context.database.ExecuteQuery(dbpack, sql);
				
				try
				{
					while(dbpack.rs.next())
					{
						String identifier = dbpack.rs.getString("identifier");
						
						// Retrieve the different actions to process
						boolean needs_downevent = dbpack.rs.getBoolean("needs_downevent");
						boolean needs_downnotify = dbpack.rs.getBoolean("needs_downnotify");
						boolean needs_upnotify = dbpack.rs.getBoolean("needs_upnotify");
						
						// Log and process the appropriate actions
						if(needs_downevent)
						{
							// The three flags are checked independently, so one row can log up to
							// three events and send both kinds of mail.
							Context.events.SubmitEvent("endpoint", "connection", "max_downinterval", identifier);
						}
						if(needs_downnotify)
						{
							Context.events.SubmitEvent("endpoint", "connection", "downnotify", identifier);
							SendDownNotification(identifier);
						}
						if(needs_upnotify)
						{
							Context.events.SubmitEvent("endpoint", "connection", "upnotify", identifier);
							SendUpNotification(identifier);
						}
					}
				}
				catch(SQLException e)
				{
					e.printStackTrace();
				}
				
				// The package is released after the result set is read, including when reading it
				// threw an SQLException.
				dbpack.Delete();
			}
		}
	}
	
	/*
	 * Send mail here!
	 */
	public void SendDownNotification(String identifier)
	{
		// Retrieve list of users that need to be notified
		Set<Long> list_ids = new HashSet<Long>();
		
		// Add primary user to list
		long id_parentuser = Context.accounts.FindOwnerIDByMacAddress(identifier);
		// A Set is used so the owner and each sub-user get one mail each, even when an id repeats.
		list_ids.add(id_parentuser);
		
		// Add secondary users
		List<SecuritySubUser> list_accounts = Context.securitySubUser.GetSubUserList(id_parentuser);
		for(SecuritySubUser suser : list_accounts)
		{
			long id_subuser = suser.getId_user();
			list_ids.add(id_subuser);
		}
		
		// Retrieve meta data
		String displayname = GetEndpointDisplayName(identifier);
		long lastoffline = GetEndpointLastOffline(identifier);
		
		// Send notifications
		for(long id_user : list_ids)
		{
			// Configuration for the given user
			zDictionaryUserProperties prop = new zDictionaryUserProperties("dictionary_userproperties", id_user);
			// Mail is opt-in per user: the emailnotify property for Endpoint/Offline defaults to
			// false, so users without the setting get nothing.
			boolean value = prop.GetBoolean("emailnotify", "Endpoint/Offline", false);
			
			// Defaults
			String msg = Context.messaging.GetMessage("notification", "endpoint/offline");
			
			// Format message
			msg = msg.replaceAll("\\{displayname\\}", Matcher.quoteReplacement(displayname));
			// Each {displayname} and {time} placeholder is replaced. The name goes through
			// Matcher.quoteReplacement so a dollar sign or backslash in it is inserted literally
			// rather than read as a group reference. The time is lastoffline shown as
			// month/day/year with a 12-hour clock.
			msg = msg.replaceAll("\\{time\\}", zTime.GetTime(lastoffline, "MM/dd/yyyy h:mm a"));
			
			// Configuration for notification
			if(value)
			{
				String email = Context.accounts.GetEmail(id_user);
				Context.log.info(String.format("Notification Email : Offline - %s", email));
				Context.mail.Send("Acme Hub", email, "Endpoint Offline", msg);
			}
		}
	}
	
	/*
	 * Send mail here!
	 */
	public void SendUpNotification(String identifier)
	{
		// Retrieve list of users that need to be notified
		Set<Long> list_ids = new HashSet<Long>();
		
		// Add primary user to list
		long id_parentuser = Context.accounts.FindOwnerIDByMacAddress(identifier);
		list_ids.add(id_parentuser);
		
		// Add secondary users
		List<SecuritySubUser> list_accounts = Context.securitySubUser.GetSubUserList(id_parentuser);
		for(SecuritySubUser suser : list_accounts)
		{
			long id_subuser = suser.getId_user();
			list_ids.add(id_subuser);
			
		}
		
		// Retrieve meta data
		String displayname = GetEndpointDisplayName(identifier);
		long lastoffline = GetEndpointLastOffline(identifier);
		
		// Send notifications
		for(long id_user : list_ids)
		{
			// Configuration for the given user
			zDictionaryUserProperties prop = new zDictionaryUserProperties("dictionary_userproperties", id_user);
			// Follows the same flow as SendDownNotification, but is gated by the
			// Endpoint/Reconnect property and uses the endpoint/online message and subject.
			boolean value = prop.GetBoolean("emailnotify", "Endpoint/Reconnect", false);
			
			// Defaults
			String msg = Context.messaging.GetMessage("notification", "endpoint/online");
			
			// Format message
			msg = msg.replaceAll("\\{displayname\\}", Matcher.quoteReplacement(displayname));
			msg = msg.replaceAll("\\{time\\}", zTime.GetTime(lastoffline, "MM/dd/yyyy h:mm a"));
			
			// Configuration for notification
			if(value)
			{
				String email = Context.accounts.GetEmail(id_user);
				Context.log.info(String.format("Notification Email : Online - %s", email));
				Context.mail.Send("Acme Hub", email, "Endpoint Online", msg);
			}
		}
	}
	
	String GetEndpointDisplayName(String identifier)
	{
		// Stays empty when no package is available, no row matches the identifier, or the stored
		// name is null.
		String retval = "";
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack != null)
		{
			// Lookup display name
			String sql = "select lastdisplayname as displayname from inventory_lastdata where identifier=?";
			Context.database.ExecuteQuery(dbpack, sql, identifier);
			
			// Retrieve value
			try
			{
				if(dbpack.rs.next())
				{
					String name = dbpack.rs.getString("displayname");
					if(name != null)
					{
						retval = name;
					}
				}
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
			
			// Cleanup
			dbpack.Delete();
		}
		
		return retval;
	}
	
	long GetEndpointLastOffline(String identifier)
	{
		// Stays 0 when no package is available or no row matches; getLong also returns 0 for an
		// SQL NULL.
		long retval = 0;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if(dbpack != null)
		{
			// Lookup last offline
			String sql = "select UNIX_TIMESTAMP(lastoffline) as lastoffline from inventory_lastdata where identifier=?";
			// UNIX_TIMESTAMP turns the stored lastoffline into seconds since the epoch before it
			// is read as a long.
			Context.database.ExecuteQuery(dbpack, sql, identifier);
			
			// Retrieve value
			try
			{
				if(dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("lastoffline");
				}
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
			
			// Cleanup
			dbpack.Delete();
		}
		
		return retval;
	}
}
