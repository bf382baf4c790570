package com.garvarex.cloud.textmessaging;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * TextMessaging is a feature that allows for developers and system services to create a set of pre-defined
 * messages that are then sent to the client interface (usually the phone application).  This gives
 * the opportunity to inform the end-user with specific error or alert messages.
 */
public class Messaging
{
	/**
	 * Given a provided category and message name, returns the string or "" if not found.
	 * @param category Category to be searched
	 * @param name Name of the message to be fetched
	 * @return Fetched message
	 */
	public String GetMessage(String category, String name)
	{
		// This stays "" when no package is available, the query fails, no row matches, or a SQL
		// error is raised.
		String retval = "";
		zDatabase.DatabasePackage dbpack;
		String sql = "";
	
		// First get pointer to database package
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
 			// Create SQL
			sql += "SELECT data ";
			sql += "   FROM textmessaging ";
			sql += "   WHERE category=? AND name=? ";
	
			// Execute query
			if (Context.database.ExecuteQuery(dbpack, sql, category, name))
			{
				// Check the data that came back
				try
				{
					// Only the first row is read, so one message is expected per category and name
					// pair.
					if (dbpack.rs.next() == true)
					{
						// A message exists for the given category and name
						retval = dbpack.rs.getString("data");
					}
				}
				catch(SQLException e)
				{
					// An exception may be thrown if no field returned
				}
			}
			//
			dbpack.Delete();
		}
		
		return(retval);
	}
	
	/**
	 * Sets the provided message using the given category and name
	 * @param category Category of where to place this message
	 * @param name Name of the message (key)
	 * @param message String of the message that is to be set
	 * @return True if the message was created/inserted/replaced
	 */
	public boolean SetMessage(String category, String name, String message)
	{
		boolean retval = false;
		zDatabase.DatabasePackage dbpack;
		String sql = "";

		// First get pointer to database package
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
 			// Create SQL
			sql += "REPLACE INTO textmessaging (category, name, data)";
			sql += "   VALUES (?, ?, ?) ";

			// Execute 
			retval = Context.database.Execute(dbpack, sql, category, name, message);
			//
			dbpack.Delete();
		}
		
		return(retval);
	}
	
	/**
	 * Returns a list of categories in the system.
	 * @return List of categories
	 */
	public List<String> GetCategories()
	{
		// The list is never null. It stays empty when no package is available or no rows come
		// back.
		List<String> list = new LinkedList<String>();
		zDatabase.DatabasePackage dbpack;
		String sql = "";

		// First get pointer to database package
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
 			// Create SQL
			sql += "SELECT DISTINCT(category) FROM textmessaging ORDER BY category ASC";

			// Execute query
			Context.database.ExecuteQuery(dbpack, sql);
			try
			{
				// Rows arrive sorted by the ORDER BY, and the LinkedList keeps that order.
				while(dbpack.rs.next())
				{
					String category = dbpack.rs.getString("category");
					list.add(category);
				}
			}
			catch (SQLException e)
			{
				// A SQL error partway through leaves the list holding the rows read so far.
				e.printStackTrace();
			}

			//
			dbpack.Delete();
		}
		
		return(list);
	}
	
	/**
	 * Returns a list of names for the provided category
	 * @param category Category to get names from
	 * @return List of names
	 */
	public List<String> GetNames(String category)
	{
		// The list is never null. It stays empty when no package is available or the category has
		// no names.
		List<String> list = new LinkedList<String>();
		zDatabase.DatabasePackage dbpack;
		String sql = "";

		// First get pointer to database package
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
 			// Create SQL
			sql += "SELECT name FROM textmessaging WHERE category=? ORDER BY name ASC";

			// Execute query
			Context.database.ExecuteQuery(dbpack, sql, category);
			try
			{
				while(dbpack.rs.next())
				{
					String name = dbpack.rs.getString("name");
					list.add(name);
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}

			//
			dbpack.Delete();
		}
		
		return(list);
	}
}
