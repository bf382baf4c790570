/*
 * Stores short-lived tokens in a database table keyed by category and token string. Each row has a
 * user id, a data string and an expiry that the database computes as NOW() plus a number of
 * minutes. Each method takes a package from Context.database (WRITE for changes, READ for
 * lookups), runs one parameterized statement and releases the package with Delete. When no package
 * is available, the methods that return a value return false or null. Refresh moves an expiry
 * forward and Cleanup removes expired rows; the lookups do not check the expiry themselves.
 */
package com.garvarex.cloud.tokens;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

public class Tokens
{
    /**
     * Chooses the DATE_FORMAT pattern used by FetchExpire: FULL includes hours and minutes, and
     * ONLYDATE gives only the month, day and year.
     */
    public enum ExpireStyle
    {
    	FULL,
    	ONLYDATE;
    };
    
    public Tokens()
    {
    }
    
    public boolean Save(long id_user, String token, String category, int expire_mins, String data)
    {
    	boolean retval = false;
    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
    	if (dbpack != null)
    	{
    		// Add a record for the token in the database
    		String sql = "INSERT INTO tokens ( id_user, token, category, expire, data ) ";
    		// The minute count is bound into the interval, so an expire_mins of 30 expires the
    		// token 30 minutes after the database's current time. Zero or a negative count puts
    		// the expiry at or before now, and Cleanup will remove the row.
    		sql += "   VALUES(?, ?, ?, NOW() + INTERVAL ? MINUTE, ?) ";
    		//
        	retval = Context.database.Execute(dbpack, sql, id_user, token, category, expire_mins, data);
        	//
        	dbpack.Delete();
    	}

        return(retval);
    }
    
    public boolean Save(String token, String category, int expire_mins, String data)
    {
    	// Tokens saved this way carry user id 0, so FindToken returns them only when it is asked
    	// for user 0.
    	return(Save(0, token, category, expire_mins, data));
    }
    
    public String FindToken(long id_user, String category)
    {
    	String token = null;
    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
    	if (dbpack != null)
    	{
    		// Look up the token for this user and category
    		String sql = "SELECT token FROM tokens WHERE (id_user=?) AND (category=?) ";
    		//
    		try 
    		{
				Context.database.ExecuteQuery(dbpack, sql, id_user, category);
				//
    			dbpack.rs = dbpack.stmt.executeQuery();
    			// Only the first row is read, so if several tokens exist for the user and
    			// category, the database's row order decides which one is returned. Null means no
    			// match or an SQL error.
    			if (dbpack.rs.next())
    			{
    				token = dbpack.rs.getString("token");
    			}
    		} 
    		catch (SQLException e)
    		{
				e.printStackTrace();
			}
    		//
    		dbpack.Delete();
    	}
    	
    	return (token);
    }
    
    public String Fetch(String token, String category)
    {
        String data = null;

    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
    	if (dbpack != null)
    	{
    		String sql = "SELECT data FROM tokens WHERE (category=?) AND (token=?) ";
    		//
    		try
			{
				Context.database.ExecuteQuery(dbpack, sql, category, token);
    			// Both category and token must match. The result is null when no row matches, when
    			// an exception is thrown, or when the stored data is itself null.
    			if (dbpack.rs.next())
    			{
    				data = dbpack.rs.getString("data");
    			}
			}
    		catch (SQLException e)
			{
				e.printStackTrace();
			}
    		//
    		dbpack.Delete();
    	}

    	return(data);
    }

    public String FetchExpire(String token, String category, ExpireStyle style)
    {
        String expire = null;

    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
    	if (dbpack != null)
    	{
    		String dateformat = "%M %e, %Y %H:%i";
    		// Any style other than ONLYDATE, including null, keeps the full pattern; for example,
    		// FULL formats a time as the month name, day, year, then hours:minutes.
    		if (style == ExpireStyle.ONLYDATE)
    			dateformat = "%M %e, %Y";
    		String sql = "SELECT DATE_FORMAT(expire, ?) as expire FROM tokens WHERE (category=?) AND (token=?) ";
    		//
    		try
			{
				Context.database.ExecuteQuery(dbpack, sql, dateformat, category, token);
    			dbpack.rs = dbpack.stmt.executeQuery();
    			if (dbpack.rs.next())
    			{
    				expire = dbpack.rs.getString("expire");
    			}
			}
    		catch (SQLException e)
			{
				e.printStackTrace();
			}
    		//
    		dbpack.Delete();
    	}

    	return(expire);
    }

    public boolean Delete(String token, String category)
    {
    	boolean retval = false;
    	
    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
    	if (dbpack != null)
    	{
    		String sql = "DELETE FROM tokens WHERE (category=?) AND (token=?) ";
    		// Both keys must match, so the same token string stored under another category is
    		// kept.
    		retval = Context.database.Execute(dbpack, sql, category, token);
    		//
    		dbpack.Delete();
    	}
    	
    	return (retval);
    }

    public boolean Refresh(String token, String category, int expire_mins)
    {
    	boolean retval = false;
    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
    	if (dbpack != null)
    	{
    		// The new expiry is counted from now, not from the old expiry: a Refresh with 15 gives
    		// 15 minutes from now even if an hour was left.
    		String sql = "UPDATE tokens SET expire=NOW() + INTERVAL ? MINUTE ";
    		sql += "   WHERE (category=?) AND (token=?) ";
    		retval = Context.database.Execute(dbpack, sql, expire_mins, category, token);
    		//
    		dbpack.Delete();
    	}
    	
    	return (retval);
    }

    public void Cleanup()
    {
    	zDatabase.DatabasePackage dbpack;
    	
    	// First get pointer to database package
    	dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
    	if (dbpack != null)
    	{
    		// The comparison is strict, so a row whose expiry equals the current time is kept
    		// until a later run; the result of Execute is discarded.
    		String sql = "DELETE FROM tokens WHERE NOW() > expire ";
    		Context.database.Execute(dbpack, sql);
    		//
    		dbpack.Delete();
    	}
    }
}
