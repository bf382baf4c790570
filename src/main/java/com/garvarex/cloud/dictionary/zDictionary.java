/*
 * Stores string values under node names in one database table with columns node, description and
 * value, and keeps a per-instance in-memory cache of each value for a fixed lifetime. GetNode
 * answers from the cache while an entry is live and otherwise runs a READ query, then caches
 * whatever it got, including the empty string for a missing node. WriteNode overwrites the row
 * through a WRITE package and refreshes the cache, and DeleteNode removes the row and both cache
 * entries. The typed getters and writers convert to and from the stored text, and each overload
 * that takes a default calls ExistNode first and stores the default when the node is absent.
 */
package com.garvarex.cloud.dictionary;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTime;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zDictionary 
{
	// VAR
	// - private
	String table;
	
	
	
	// - cache
	boolean cache;
	/**
	 * This is the lifetime of a cache entry, in the units returned by zTime.GetUnixTime(), which
	 * is added to the current time to give the entry's expiry.
	 */
	long expire = 15;
	/**
	 * The two maps always hold the same keys, because every put or remove on one is paired with
	 * the same call on the other; the cache checks rely on this, since they unbox
	 * cache_expire.get(key) after testing only cache_value.
	 */
	HashMap<String,String> cache_value;
	HashMap<String,Long> cache_expire;
	// ------------------------------------------------------
	public zDictionary(String table_name) 
	{
		table = table_name;
		cache = true;
		expire = 15;
		cache_value = new HashMap<String, String>();
		cache_expire = new HashMap<String, Long>();

	}
	// - Function
	public String GetNode(String key,String defaultvalue)
	{
		String retval = defaultvalue;
		
		if (!ExistNode(key)) WriteNode(key, defaultvalue);
		else
		{
			retval = GetNode(key);
		}
		
		
		return retval;
	}
	/**
	 * A cached entry is served while its expiry is at or after now. For example, an entry written
	 * at 100 with a lifetime of 15 is served from memory through 115, and the database is queried
	 * again at 116.
	 */
	public String GetNode(String key)
	{
		String retval = "";
		
		
		if (cache_value.containsKey(key) && cache_expire.get(key) >= zTime.GetUnixTime() )
		{
			// Retrieve from cache
			retval = cache_value.get(key);
		}
		else
		{
			
			zDatabase.DatabasePackage dbpack;
			dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
			
			// If no package can be created, retval stays "" and that empty string is still cached
			// below.
			if (dbpack!= null)
			{
				String sql = "SELECT value ";
				sql += "   FROM "+table +" ";
				sql += "   WHERE node=? ";
				
				// When the query fails, the result set is not read and the method returns "".
				if (Context.database.ExecuteQuery(dbpack,sql,key))
				{
					try {
						if (dbpack.rs.next())
						{
							retval = dbpack.rs.getString("value");
						}
						
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				// The package is released after the read whether or not the query succeeded.
				dbpack.Delete();
			}	
			// Even the empty result for a missing row is cached, so repeated reads of an absent
			// node skip the database until the entry expires.
			cache_value.put(key, retval);
			cache_expire.put(key, zTime.GetUnixTime() + expire );

		}
		

		
		return retval;
	}	
	public boolean ExistNode(String key)
	{
		boolean retval = false;
		
		
		// A live non-empty cache entry answers without a query, and a database answer is not cached here.
		if (cache_value.containsKey(key) && !cache_value.get(key).isEmpty() && cache_expire.get(key) >= zTime.GetUnixTime() )
		{
			// Exist on cache
			retval = true;
		}
		else
		{
			zDatabase.DatabasePackage dbpack;
			dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
			
			if (dbpack!= null)
			{		
				// Because the COUNT has no GROUP BY, it always yields exactly one row, so
				// rs.next() succeeds and getBoolean returns false when no node matches.
				String sql = "SELECT COUNT(node)>0 AS value ";
				sql += "   FROM "+table +" ";
				sql += "   WHERE node=? ";					
				
				Context.database.ExecuteQuery(dbpack,sql,key);
						
				try {
					if (dbpack.rs.next())
					{
						
						retval =  dbpack.rs.getBoolean("value");
						
					}
					
				} catch (SQLException e) {
					e.printStackTrace();
				}	
				dbpack.Delete();
			}

		}
		

		
			
		return retval;
	}
	
	
	/**
	 * The method returns what Execute reports, or false when no package is available; in that case
	 * the cache is left untouched.
	 */
	public boolean DeleteNode(String key)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "DELETE FROM "+ table;
			sql += "	WHERE node == ?"	 ;		
			retval = Context.database.Execute(dbpack,sql,key);
			
			// The deletion is logged whatever Execute returned.
			Context.log.info("Deleting key: "+ key);
			
			dbpack.Delete();
			
			// remove cache
			cache_value.remove(key);
			cache_expire.remove(key);
			
		}
		
		return retval;
	}
	/**
	 * REPLACE INTO overwrites any row whose unique key matches, and it resets description to an
	 * empty string each time.
	 */
	public boolean WriteNode(String key,String value)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "REPLACE INTO "+ table+" (node, description, value) ";
			sql += "	VALUES ( ?, '', ? )"	 ;		
			retval = Context.database.Execute(dbpack,sql,key,value);
			dbpack.Delete();
			
			// Update cache
			cache_value.put(key, value);
			cache_expire.put(key, zTime.GetUnixTime() + expire );
			
		}
		
		return retval;
	}	
	public boolean GetBoolean(String key,boolean defaultvalue)
	{
		boolean retval = defaultvalue;
		
		if (!ExistNode(key)) WriteBoolean(key, defaultvalue);
		else
		{
			retval = GetBoolean(key);
		}
		
		
		return retval;
	}
	public boolean GetBoolean(String key)
	{
		boolean retval = false;	
		String sval = GetNode(key);
		// Only "true", in any case, reads as true; "", "1" and "yes" all read as false.
		retval = sval.equalsIgnoreCase("true");
		return retval;
	}	
	public boolean WriteBoolean(String key,boolean value)
	{
		boolean retval = false;
		String sval = value ? "true" : "false";
		retval = WriteNode(key, sval);
		return retval;
	}	
	public int GetInt(String key,int defaultvalue)
	{
		int retval = defaultvalue;
		
		if (!ExistNode(key)) WriteInt(key, defaultvalue);
		else
		{
			retval = GetInt(key);
		}
		
		
		return retval;
	}
	/**
	 * Text that does not parse as an int, such as "12a" or the "" of a missing node, yields 0.
	 */
	public int GetInt(String key)
	{
		int retval = 0;	
		String sval = GetNode(key);
		try{
			retval = Integer.parseInt(sval);
		}
		catch(NumberFormatException e)
		{
			
		}
		return retval;
	}
	public boolean WriteInt(String key,int value)
	{
		boolean retval = false;
		String sval = String.format("%d", value);
		retval = WriteNode(key, sval);
		return retval;
	}	
	public long GetLong(String key,long defaultvalue)
	{
		long retval = defaultvalue;
		
		if (!ExistNode(key)) WriteLong(key, defaultvalue);
		else
		{
			retval = GetLong(key);
		}
		
		
		return retval;
	}
	/**
	 * Unparseable text yields 0, in the same way as GetInt.
	 */
	public long GetLong(String key)
	{
		long retval = 0;	
		String sval = GetNode(key);
		try{
			retval = Long.parseLong(sval);
		}
		catch(NumberFormatException e)
		{
			retval = 0;
		}
		return retval;
	}
	public boolean WriteLong(String key,long value)
	{
		boolean retval = false;
		String sval = String.format("%d", value);
		retval = WriteNode(key, sval);
		return retval;
	}	
	
	public short GetShort(String key,short defaultvalue)
	{
		short retval = defaultvalue;
		
		// The short default is widened and stored through WriteInt, which produces the same
		// decimal text as WriteShort would.
		if (!ExistNode(key)) WriteInt(key, defaultvalue);
		else
		{
			retval = GetShort(key);
		}
		
		
		return retval;
	}
	public short GetShort(String key)
	{
		short retval = 0;	
		String sval = GetNode(key);
		// This parse is not caught here, so "" or an out-of-range value such as "40000" throws
		// NumberFormatException to the caller.
		retval = Short.parseShort(sval);
		return retval;
	}
	public boolean WriteShort(String key,short value)
	{
		boolean retval = false;
		String sval = String.format("%d", value);
		retval = WriteNode(key, sval);
		return retval;
	}	
	
	
	public JSONObject GetJSONObject(String key,JSONObject defaultvalue)
	{
		JSONObject retval = defaultvalue;
		
		if (!ExistNode(key)) WriteJSONObject(key, defaultvalue);
		else
		{
			retval = GetJSONObject(key);
		}
		
		
		return retval;
	}
	/**
	 * If the stored text does not parse, the result is an empty JSONObject; for example, a missing
	 * node's "" gives {}.
	 */
	public JSONObject GetJSONObject(String key)
	{
		JSONObject retval = new JSONObject();	
		String sval = GetNode(key);
		try {
			retval = new JSONObject(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	/**
	 * The value's toString() text is what gets stored, so value must not be null.
	 */
	public boolean WriteJSONObject(String key,JSONObject value)
	{
		boolean retval = false;
		retval = WriteNode(key, value.toString());
		return retval;
	}	
	
	public JSONArray GetJSONArray(String key,JSONArray defaultvalue)
	{
		JSONArray retval = defaultvalue;
		
		if (!ExistNode(key)) WriteJSONArray(key, defaultvalue);
		else
		{
			retval = GetJSONArray(key);
		}
		
		
		return retval;
	}
	public JSONArray GetJSONArray(String key)
	{
		JSONArray retval = new JSONArray();	
		String sval = GetNode(key);
		try {
			retval = new JSONArray(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	public boolean WriteJSONArray(String key,JSONArray value)
	{
		boolean retval = false;
		retval = WriteNode(key, value.toString());
		return retval;
	}		
	
	/**
	 * The results come straight from the database and never touch the cache.
	 */
	public List<String> GetNodeNames(String pattern)
	{
		List<String> list_names = new LinkedList<String>();
		
		// '*' wildcards become SQL LIKE wildcards
		String pattern_processed = pattern.replace("*", "%");
			
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		
		if (dbpack!= null)
		{		
			String sql = "SELECT node ";
			sql += "   FROM "+table +" ";
			sql += "   WHERE node LIKE ? ";	
			
			Context.database.ExecuteQuery(dbpack,sql,pattern_processed);
					
			try {
				while (dbpack.rs.next())
				{
					
					list_names.add(dbpack.rs.getString("node"));
					
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}	
			dbpack.Delete();
		}
		
		
		return list_names;
	}
}
