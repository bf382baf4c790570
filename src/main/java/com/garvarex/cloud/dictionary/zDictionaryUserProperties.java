/*
 * Stores typed properties for one user in a table keyed by id_user, category and `key`, with each
 * row holding a value text and a type label. The user id is fixed at construction and bound as the
 * first parameter of every statement. Each call opens and releases its own READ or WRITE package,
 * and nothing is cached. GetString and GetBoolean have overloads with a default that is used when
 * the stored value is empty. The int, long and short getters parse the text directly, and the JSON
 * getters fall back to an empty object or array.
 */
package com.garvarex.cloud.dictionary;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class zDictionaryUserProperties 
{
	// VAR
	// - private
	String table;
	/**
	 * Because this id is bound into every query and write, an instance only reads and changes that
	 * user's rows.
	 */
	long id_user;
	// ------------------------------------------------------
	public zDictionaryUserProperties(String table_name,long id_user_shared) 
	{
		table = table_name;
		id_user = id_user_shared;
	}
	
	// - Function
	public String Get(String category, String key)
	{
		// The method returns "" when no row matches or no package is available.
		String retval = "";	
		
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		
		if (dbpack!= null)
		{
			String sql = "SELECT value "	;
			sql += "   FROM "+table +" ";
			sql += "   WHERE id_user=? AND category=? AND `key`=? ";
			
			// The parameters bind in the order id_user, category, key, matching the three
			// placeholders.
			Context.database.ExecuteQuery(dbpack,sql,id_user,category,key);
					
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
	public boolean Exist(String category, String key)
	{
		boolean retval = false;	
		
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		
		if (dbpack!= null)
		{
			String sql = "SELECT EXISTS( SELECT node ";
			sql += "FROM "+table +" ";
			// EXISTS yields one row with 0 or 1, which getBoolean maps to false or true.
			sql += "WHERE id_user=? AND category=? AND `key`=?) AS value ";
			
			Context.database.ExecuteQuery(dbpack,sql,id_user,category,key);
					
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
	public boolean Write(String category,String key,String value,String type)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "REPLACE INTO "+ table+" (id_user, category, `key`, value, type) ";
			sql += "	VALUES ( ?, ?, ?, ?, ? )"	 ;	
			// REPLACE INTO overwrites this user's row for the same category and key.
			retval = Context.database.Execute(dbpack,sql,id_user,category,key,value,type);
			dbpack.Delete();
			
		}
		
		return retval;
	}
	public boolean Remove(String category,String key)
	{
		boolean retval = false;
		
		// Open database
		zDatabase.DatabasePackage dbpack;
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		
		if (dbpack!= null)
		{
			String sql = "DELETE FROM "+ table+" ";
			sql += "WHERE id_user=? AND category=? AND `key`=? "	 ;	
			retval = Context.database.Execute(dbpack,sql,id_user,category,key);
			dbpack.Delete();
			
		}
		
		return retval;
	}
	// -----------------------------------------------------------------
	public String GetString(String category, String key)
	{
		// The empty-string default leaves an empty result as "".
		return GetString(category,key,"");
	}
	public String GetString(String category, String key,String defaultvalue)
	{
		String retval = "";
		retval = Get(category,key);
		// JDBC getString returns null for a SQL NULL value, and that null is returned as is,
		// without the default.
		if (retval!=null)
		{
			if (defaultvalue!=null)
			{
				// For example, GetString("ui","lang","en") returns "en" when the row is missing or
				// holds "", but it returns "" when the default is null.
				if (retval.isEmpty()) retval = defaultvalue; 
			}
		}
		
		return retval;
	}
	public boolean WriteString(String category,String key,String value)
	{
		boolean retval = false;
		retval = Write(category,key,value,"string");
		return retval;
	}
	public boolean GetBoolean(String category,String key)
	{
		return GetBoolean(category,key,false);
	}
	public boolean GetBoolean(String category,String key,boolean defaultvalue)
	{
		boolean retval = false;
		String value = Get(category,key);
		// For example, a missing row gives the default, "TRUE" gives true, and "yes" gives false
		// rather than the default.
		if (value==null || value.isEmpty()) retval = defaultvalue;
		else retval = value.equalsIgnoreCase("true");

		
		return retval;
	}	
	public boolean WriteBoolean(String category,String key,boolean value)
	{
		boolean retval = false;
		retval = Write(category,key,value ? "true" : "false","boolean");
		return retval;
	}
	public int GetInt(String category,String key)
	{
		int retval = 0;	
		String sval = Get(category,key);
		// The parse is not caught, so a missing property's "" throws NumberFormatException.
		retval = Integer.parseInt(sval);
		return retval;
	}
	public boolean WriteInt(String category,String key,int value)
	{
		boolean retval = false;		
		retval = Write(category,key,String.format("%d", value),"int");
		return retval;
	}
	public long GetLong(String category,String key)
	{
		long retval = 0;	
		String sval = Get(category,key);
		// A missing or non-numeric value throws NumberFormatException.
		retval = Long.parseLong(sval);
		return retval;
	}
	public boolean WriteLong(String category,String key,long value)
	{
		boolean retval = false;
		retval = Write(category,key,String.format("%d", value),"long");
		return retval;
	}
	public long GetShort(String category,String key)
	{
		long retval = 0;	
		String sval = Get(category,key);
		// The value is parsed within short range and then widened into the long that is returned.
		retval = Short.parseShort(sval);
		return retval;
	}
	public boolean WriteShort(String category,String key,short value)
	{
		boolean retval = false;
		retval = Write(category,key,String.format("%d", value),"short");
		return retval;
	}
	
	public JSONObject GetJSONObject(String category,String key)
	{
		JSONObject retval = new JSONObject();	
		String sval = Get(category,key);
		try {
			// Text that fails to parse leaves the empty JSONObject, so a missing property gives
			// {}.
			retval = new JSONObject(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	public boolean WriteJSONObject(String category,String key,JSONObject value)
	{
		boolean retval = false;
		// The value's toString() is stored with the label "JSONObject", so value must not be null.
		retval = Write(category,key,value.toString(),"JSONObject");
		return retval;
	}	
	
	public JSONArray GetJSONArray(String category,String key)
	{
		JSONArray retval = new JSONArray();	
		String sval = Get(category,key);
		try {
			// Text that fails to parse leaves the empty JSONArray, so a missing property gives [].
			retval = new JSONArray(sval);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retval;
	}
	public boolean WriteJSONArray(String category,String key,JSONArray value)
	{
		boolean retval = false;
		// The value's toString() is stored with the label "JSONArray", so value must not be null.
		retval = Write(category,key,value.toString(),"JSONArray");
		return retval;
	}	
	
}
