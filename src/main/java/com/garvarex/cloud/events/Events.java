/*
 * Writes rows to the event table by zone, type and subtype name and returns the generated id. Also
 * deletes events older than a retention window. SubmitEvent does both on one write package,
 * trimming at most once a day. The Write helpers submit fixed system and endpoint connection
 * events through it.
 */
package com.garvarex.cloud.events;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTime;

import java.sql.SQLException;

/*
 * Wrapper class around event types
 */
public class Events
{	
	/**
	 * Unix seconds of the last trim; its starting value of 0 makes the first SubmitEvent after
	 * construction trim.
	 */
	long time_lasttrimmed;
	
	Object mutex = new Object();

	public Events() {
		time_lasttrimmed = 0;
	}
	
	private long RawSubmitEvent(zDatabase.DatabasePackage dbpack, String zone, String type, String subtype, String identifier)
	{
		long id_event = -1;
		
		if(dbpack != null)
		{
			// Names are mapped to ids by subqueries, and subtype is looked up in event_type just
			// like type. A name with no match yields NULL for that column.
			String sql = "" +
					"INSERT INTO event " +
					"(timestamp, id_zone, id_type, id_subtype, identifier) " + 
					"  VALUES ( " +
					"    NOW(), " +
					"    (SELECT id_zone FROM event_zone WHERE name=?), " +
					"    (SELECT id_type FROM event_type WHERE name=?), " +
					"    (SELECT id_type FROM event_type WHERE name=?), " +
					"    ? " + 
					"  ) ";
							
			// Retrieve the id from insertion
			Context.database.ExecuteGeneratedKeys(dbpack, sql, zone, type, subtype, identifier);
			
			try
			{
				// id_event stays -1 when dbpack is null or no generated key comes back.
				if(dbpack.rs.next())
				{
					id_event = dbpack.rs.getLong(1);
				}
			}
			catch(SQLException e)
			{
				e.printStackTrace();
			}
		}
		
		return id_event;
	}
	
	void TrimEvents(zDatabase.DatabasePackage dbpack, int trimlength)
	{
		if(dbpack != null)
		{
			// The LEFT JOIN deletes each old event together with its event_data rows, and still
			// deletes old events that have no data rows.
			String sql = "" +
					"DELETE e, ed " +
					"  FROM `event` e " +
					"  LEFT JOIN event_data ed ON ed.id_event = e.id_event " +
					"  WHERE e.`timestamp` < (NOW() - INTERVAL ? DAY) ";
			Context.database.Execute(dbpack, sql, trimlength);
		}
	}
	
	/**
	 * Writes the event and returns its id, -1 when it could not be written. Events older than
	 * 30 days are trimmed at most once a day.
	 */
	public long SubmitEvent(String zone, String type, String subtype, String identifier)
	{
		long id_event = -1;
		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if(dbpack != null)
		{
			id_event = RawSubmitEvent(dbpack, zone, type, subtype, identifier);
			
			// Trim once a day
			synchronized(mutex)
			{
				// The check and update happen under mutex, so concurrent submitters trim at most
				// once per 86400-second window.
				if(zTime.GetUnixTime() - time_lasttrimmed > 24 * 60 * 60)
				{
					time_lasttrimmed = zTime.GetUnixTime();
					TrimEvents(dbpack, 30);
				}
			}
			dbpack.Delete();
		}
		
		return id_event;
	}
	
	/**
	 * These helpers submit through the shared Context.events instance rather than through this
	 * object.
	 */
	public void WriteServletStart()
	{
		Context.events.SubmitEvent("system", "servlet", "start", Context.serverproperties.server_name);
	}
	
	public void WriteServletStop()
	{
		Context.events.SubmitEvent("system", "servlet", "stop", Context.serverproperties.server_name);
	}
	
	public void WriteEndpointSessionStart(String identifier)
	{
		Context.events.SubmitEvent("endpoint", "connection", "start", identifier);
	}
	
	public void WriteEndpointSessionStop(String identifier)
	{
		Context.events.SubmitEvent("endpoint", "connection", "stop", identifier);
	}
}
