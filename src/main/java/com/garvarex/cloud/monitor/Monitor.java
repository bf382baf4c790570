package com.garvarex.cloud.monitor;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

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
	 * Returns a result whose fields are all left at 0.
	 */
	public MonitorThreadsResult GetThreads()
	{
		final MonitorThreadsResult result = new MonitorThreadsResult();
		return result;
	}

	public class MonitorGlobalCacheResult
	{
		public long dbmemory;
		public long dbmemory_rss;
		public long numkeys;
		public String dbmemory_human;
		public long numclients;
	}

	public MonitorGlobalCacheResult GetGlobalCache()
	{
		final MonitorGlobalCacheResult result = new MonitorGlobalCacheResult();
		return result;
	}

	/**
	 * Counts events for the named zone, type and subtype whose timestamp is within the last
	 * minutes minutes. Returns 0 when no read package is available, when no row comes back, or
	 * when reading the row throws.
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

			// This runs after the catch, so the package is released even when reading the row
			// failed.
			dbpack.Delete();
		}

		return retval;
	}

}
