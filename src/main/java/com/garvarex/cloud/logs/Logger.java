/*
 * Stores log lines in a database table, keeps the table to a rolling window, and serves the lines
 * back in steps. Each Insert writes a line, deletes rows older than trimlength minutes, and
 * triggers an event so waiters can fetch new lines with GetTail, passing back the previous
 * id_last. With keeplogs false every method does nothing, and GetTail returns an empty result with
 * id_last 0.
 */
package com.garvarex.cloud.logs;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zEvent;

import java.util.LinkedList;
import java.util.List;

public class Logger
{
	public Logger( boolean keeplogs )
	{
		this.keeplogs = keeplogs;
		
		event_dirty = new zEvent();
	}
	
	zEvent event_dirty;
	public zEvent GetEvent() { return event_dirty; }

	/**
	 * This is the age limit in minutes. With 60, rows more than an hour old are deleted.
	 */
	long trimlength = 60;
	boolean keeplogs = true;
	
	public void Insert( String category, String subcategory, String level, String line )
	{
		if ( keeplogs )
		{
			zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
			if ( null != dbpack )
			{
				if ( null != line )
				{
					// Lines longer than 1024 characters are cut to their first 1024.
					if ( line.length() > 1024 )
					{
						line = line.substring( 0, 1024 );
					}
					
					String sql = "INSERT INTO logs (category, subcategory, level, timestamp, line) ";
					sql += "  VALUES (?, ?, ?, NOW(), ?) ";
					
					Context.database.Execute( dbpack, sql, category, subcategory, level, line );
				}
				// A null line skips the insert but still trims the table.
				Trim( dbpack, trimlength );

				dbpack.Delete();
			}
			
			// The event fires even when no package could be opened.
			event_dirty.Trigger();
		}
	}
	
	void Trim( zDatabase.DatabasePackage dbpack, long trimlength )
	{
		if ( keeplogs )
		{
			String sql = "DELETE FROM logs WHERE timestamp < (NOW() - INTERVAL ? MINUTE) ";
			Context.database.Execute( dbpack, sql, trimlength );
		}
	}
	
	public void Trim()
	{
		if ( keeplogs )
		{
			zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
			if ( null != dbpack )
			{
				Trim( dbpack, trimlength );
				dbpack.Delete();
			}
		}
	}
	
	public void Destroy()
	{
	}
	
	public class LogLine
	{
		public long id;
		public String category;
		public String subcategory;
		public String level;
		public String timestamp;
		public String line;
	}
	
	public class LogResult
	{
		public List< LogLine > list = new LinkedList< LogLine >();
		public long id_last = 0;
	}
	
	public LogResult GetTail( long id_last )
	{
		LogResult retval = new LogResult();
		
		if ( keeplogs )
		{
			zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.READ );
			if ( null == dbpack )
			{
				// The caller's id_last is returned unchanged, so the next poll resumes from the
				// same point.
				retval.id_last = id_last;
				return retval;
			}
			
			// Rows are filtered by id but ordered by timestamp then id, and id_last is taken from
			// the last row in that order.
			String sql = "SELECT id_logs, category, subcategory, level, timestamp, line " +
					"         FROM logs " +
					"         WHERE id_logs > ? " +
					"         ORDER BY timestamp ASC, id_logs ASC ";
			Context.database.ExecuteQuery( dbpack, sql, id_last );
			try
			{
				while ( dbpack.rs.next() )
				{
					LogLine node = new LogLine();
					node.id = dbpack.rs.getLong( "id_logs" );
					node.category = dbpack.rs.getString( "category" );
					node.subcategory = dbpack.rs.getString( "subcategory" );
					node.level = dbpack.rs.getString( "level" );
					node.timestamp = dbpack.rs.getString( "timestamp" );
					node.line = dbpack.rs.getString( "line" );
					retval.list.add( node );
				}
			}
			catch ( java.sql.SQLException e ) {}

			dbpack.Delete();
			
			if ( retval.list.size() > 0 )
			{
				// For example, rows 5, 6 and 7 give an id_last of 7, so the next call is
				// GetTail(7).
				retval.id_last = retval.list.get( retval.list.size() - 1 ).id;
			}
			else
			{
				retval.id_last = id_last;
			}
		}
		
		return retval;
	}
	
	public LogResult GetLog()
	{
		// Starting from 0 returns every row with a positive id still inside the trim window.
		return GetTail( 0 );
	}
}
