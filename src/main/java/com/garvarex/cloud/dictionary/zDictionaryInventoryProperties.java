/*
 * Stores typed properties in one table, with each row keyed by identifier, category and `key` and
 * holding a value text plus a type label. Each call opens its own package from Context.database,
 * using READ for Get and Exist and WRITE for Write and Remove, and releases it with Delete once
 * the statement has run. Nothing is cached, so every read is a query. The typed writers format the
 * value as text and pass a fixed type label to Write. The typed getters parse the text from Get
 * and ignore the stored type label.
 */
package com.garvarex.cloud.dictionary;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zDictionaryInventoryProperties 
{
	// VAR
	// - private
	String table;
	
	// ------------------------------------------------------
	public zDictionaryInventoryProperties(String table_name) 
	{
		table = table_name;
	}
	
	// - Function
	public String Get(String identifier,String category, String key)
	{
		String retval = "";	
		
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		
		if (dbpack!= null)
		{
			String sql = "SELECT value "	;
			sql += "   FROM "+table +" ";
			// `key` is quoted with backticks because KEY is a reserved word in MySQL.
			sql += "   WHERE identifier=? AND category=? AND `key`=? ";
			
			Context.database.ExecuteQuery(dbpack,sql,identifier,category,key);
					
			try {
				if (dbpack.rs.next())
				{
					retval = dbpack.rs.getString("value");
					
				}
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
				
			dbpack.Delete();
			
		}
		
		return retval;
	}
	public boolean Exist(String identifier,String category, String key)
	{
		boolean retval = false;	
		
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		
		if (dbpack!= null)
		{
			// EXISTS returns a single row holding 0 or 1, which getBoolean maps to false or true.
			String sql = "SELECT EXISTS( SELECT value ";
			sql += "FROM "+table +" ";
			sql += "WHERE identifier=? AND category=? AND `key`=? ) AS value ";
			
			Context.database.ExecuteQuery(dbpack,sql,identifier,category,key);
					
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
		
		
		
		return retval;
	}
	/**
	 * REPLACE INTO overwrites any row whose unique key matches, so writing the same triple again
	 * replaces both its value and its type label.
	 */
	public boolean Write(String identifier,String category,String key,String value,String type)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "REPLACE INTO "+ table+" (identifier, category, `key`, value, type) ";
			sql += "	VALUES ( ?, ?, ?, ?, ? )"	 ;	
			// The result is whatever Execute reports, or false when no package is available.
			retval = Context.database.Execute(dbpack,sql,identifier,category,key,value,type);
			dbpack.Delete();
			
		}
		
		return retval;
	}
	public boolean Remove(String identifier,String category,String key)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "DELETE FROM "+ table+" ";
			sql += "WHERE identifier=? AND category=? AND `key`=? "	 ;	
			// The method returns false when no package is available, and otherwise returns
			// Execute's result.
			retval = Context.database.Execute(dbpack,sql,identifier,category,key);
			dbpack.Delete();
			
		}
		
		return retval;
	}
	// -----------------------------------------------------------------
	public String GetString(String identifier,String category, String key)
	{
		String retval = "";
		retval = Get(identifier,category,key);
		return retval;
	}
	public boolean WriteString(String identifier,String category,String key,String value)
	{
		boolean retval = false;
		retval = Write(identifier,category,key,value,"string");
		return retval;
	}
	public boolean GetBoolean(String identifier,String category,String key)
	{
		boolean retval = false;
		// Only "true", in any case, gives true, and a missing property gives false.
		retval = Get(identifier,category,key).equalsIgnoreCase("true");
		return retval;
	}	
	public boolean WriteBoolean(String identifier,String category,String key,boolean value)
	{
		boolean retval = false;
		retval = Write(identifier,category,key,value ? "true" : "false","boolean");
		return retval;
	}
	public int GetInt(String identifier,String category,String key)
	{
		int retval = 0;	
		String sval = Get(identifier,category,key);
		// The parse is not caught, so the "" of a missing property throws NumberFormatException
		// unless Exist was checked first.
		retval = Integer.parseInt(sval);
		return retval;
	}
	public boolean WriteInt(String identifier,String category,String key,int value)
	{
		boolean retval = false;		
		retval = Write(identifier,category,key,String.format("%d", value),"int");
		return retval;
	}
	public long GetLong(String identifier,String category,String key)
	{
		long retval = 0;	
		String sval = Get(identifier,category,key);
		// A missing or non-numeric value throws NumberFormatException, as in GetInt.
		retval = Long.parseLong(sval);
		return retval;
	}
	public boolean WriteLong(String identifier,String category,String key,long value)
	{
		boolean retval = false;
		retval = Write(identifier,category,key,String.format("%d", value),"long");
		return retval;
	}
	public long GetShort(String identifier,String category,String key)
	{
		long retval = 0;	
		String sval = Get(identifier,category,key);
		// The text is parsed within short range, so "40000" throws, and the parsed value is then
		// widened into the long that is returned.
		retval = Short.parseShort(sval);
		return retval;
	}
	public boolean WriteShort(String identifier,String category,String key,short value)
	{
		boolean retval = false;
		retval = Write(identifier,category,key,String.format("%d", value),"short");
		return retval;
	}
	
	public JSONObject GetJSONObject(String identifier,String category,String key)
	{
		JSONObject retval = new JSONObject();	
		// Text that fails to parse leaves the empty JSONObject created above, so a missing
		// property gives {}.
		String sval = Get(identifier,category,key);
		try {
			retval = new JSONObject(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	public boolean WriteJSONObject(String identifier,String category,String key,JSONObject value)
	{
		boolean retval = false;
		// The value's toString() is stored under the type label "JSONObject", so value must not be
		// null.
		retval = Write(identifier,category,key,value.toString(),"JSONObject");
		return retval;
	}	
	
	public JSONArray GetJSONArray(String identifier,String category,String key)
	{
		JSONArray retval = new JSONArray();	
		String sval = Get(identifier,category,key);
		try {
			// Text that fails to parse leaves the empty JSONArray created above.
			retval = new JSONArray(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	public boolean WriteJSONArray(String identifier,String category,String key,JSONArray value)
	{
		boolean retval = false;
		retval = Write(identifier,category,key,value.toString(),"JSONArray");
		return retval;
	}	
	
}
