/*
 * Gathers health figures for a status view: maintenance-thread heartbeats and server statistics
 * from the Redis pool behind Context.subscriptions, and recent event counts from the read
 * database. Each getter builds a fresh result object whose fields default to 0 or null, so a
 * caller still gets an object when the backing store cannot be reached.
 */
package com.garvarex.cloud.monitor;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTime;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

public class Monitor
{

	public Monitor()
	{

	}

	public void Init()
	{

	}

	public class MonitorThreadsResult
	{
		public long maintenance_timelast;
		public long maintenance_ageseclast;
		public long maintenance_duration;
		public long expire_timelast;
		public long expire_ageseclast;
		public long expire_duration;
		public long directorysync_timelast;
		public long directorysync_ageseclast;
		public long directorysync_duration;
	}

	/**
	 * Reads the heartbeats the maintenance threads leave in Redis; a thread that never ran, or
	 * no Redis, leaves its fields at 0.
	 */
	public MonitorThreadsResult GetThreads()
	{
		final MonitorThreadsResult result = new MonitorThreadsResult();
		final long now = zTime.GetUnixTime();

		// try-with-resources closes the connection on every exit path, including an exception
		// thrown by ToLong.
		try (Jedis jedis = Context.subscriptions.GetResource(false))
		{
			if (jedis != null)
			{
				// Maintenance thread
				result.maintenance_timelast = ToLong(jedis.hget("monitor:thread:maintenance", "timelast"));
				result.maintenance_duration = ToLong(jedis.hget("monitor:thread:maintenance", "duration"));
				// Age is computed only for a recorded timestamp; for example, timelast 1000 with
				// now 1060 gives 60 seconds.
				if (result.maintenance_timelast > 0) result.maintenance_ageseclast = now - result.maintenance_timelast;

				// Session expiry thread
				result.expire_timelast = ToLong(jedis.hget("monitor:thread:expire", "timelast"));
				result.expire_duration = ToLong(jedis.hget("monitor:thread:expire", "duration"));
				if (result.expire_timelast > 0) result.expire_ageseclast = now - result.expire_timelast;
			}
		}

		return result;
	}

	/**
	 * A missing hash field maps to 0; a non-numeric value makes Long.parseLong throw
	 * NumberFormatException out of GetThreads.
	 */
	static long ToLong(final String value)
	{
		return (value == null) ? 0 : Long.parseLong(value);
	}

	public class MonitorGlobalCacheResult
	{
		public long dbmemory;
		public long dbmemory_rss;
		public long numkeys;
		public String dbmemory_human;
		public long numclients;
	}

	/**
	 * Memory, keys and clients of the global Redis server as its INFO reports them; all 0 when
	 * Redis cannot be reached.
	 */
	public MonitorGlobalCacheResult GetGlobalCache()
	{
		final MonitorGlobalCacheResult result = new MonitorGlobalCacheResult();

		final Jedis jedis = Context.subscriptions.GetResource(false);
		if (jedis != null)
		{
			try
			{
			// INFO is a list of "name:value" lines
			final Map<String, String> info = new HashMap<String, String>();
			// INFO lines are separated by CRLF. Section headers such as "# Memory" have no colon
			// and are skipped, and the split limit of 2 keeps any later colons inside the value.
			for (final String line : jedis.info().split("\r\n"))
			{
				final String[] pair = line.split(":", 2);
				if (pair.length == 2) info.put(pair[0], pair[1]);
			}
			result.dbmemory = Long.parseLong(info.getOrDefault("used_memory", "0"));
			// There is no default here, so dbmemory_human stays null when the field is absent.
			result.dbmemory_human = info.get("used_memory_human");
			result.dbmemory_rss = Long.parseLong(info.getOrDefault("used_memory_rss", "0"));
			result.numclients = Long.parseLong(info.getOrDefault("connected_clients", "0"));
			result.numkeys = jedis.dbSize();
			}
			finally
			{
				// The connection is handed back explicitly in finally, so it is returned even if a
				// value fails to parse.
				Context.subscriptions.ReturnResource(jedis);
			}
		}

		return result;
	}

	/**
	 * Counts events whose zone, type and subtype names match and whose timestamp falls within the
	 * last given number of minutes. Returns 0 when no read connection is available, no row comes
	 * back or the read throws SQLException.
	 */
	public long MonitorEventsNumberInTime(final String zone, final String type, final String subtype, final long minutes)
	{
		long retval = 0;

		final zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if (dbpack != null)
		{
			final String sql = "SELECT COUNT(*) AS value  " +
					" FROM event  " +
					" WHERE " +
					"    id_zone = (select id_zone from event_zone where name=?) AND " +
					"    id_type = (select id_type from event_type where name=?) AND " +
					"    id_subtype = (select id_type from event_type where name=?) AND " +
					"    NOW() - INTERVAL ? MINUTE < timestamp ";

			Context.database.ExecuteQuery(dbpack, sql, zone, type, subtype, minutes);

			try
			{
				if (dbpack.rs.next())
				{
					retval = dbpack.rs.getLong("value");
				}
			}
			catch (final SQLException e)
			{
				e.printStackTrace();
			}

			// Delete runs after both the success path and the SQLException path.
			dbpack.Delete();
		}

		return retval;
	}

}
