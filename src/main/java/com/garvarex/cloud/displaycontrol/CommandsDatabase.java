/*
 * Static lookups over the displaycontrol table, each one level deeper: manufacturers, then
 * products of a manufacturer, then models of a product, then the command map for a model. Each
 * method opens a read package, runs one parameterised query, copies the rows and deletes the
 * package. Each one returns an empty result rather than null when no package is available or a
 * required argument is null.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CommandsDatabase
{

	public static List<String> getManufacturers()
	{
		List<String> manufacturers = new LinkedList<String>();		
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);		
		if (dbpack!=null)
	        {
			String sql = "SELECT DISTINCT manufacturer from displaycontrol";
	            	// The query result is not checked; if reading the rows throws, the rows
	            	// already read stay in the list.
	            	Context.database.ExecuteQuery(dbpack, sql);
	            	try
	            	{
	            		while (dbpack.rs.next())
				{
	            			manufacturers.add(dbpack.rs.getString("manufacturer"));
				}
	            	}
	            	catch(NullPointerException|SQLException e) 
	            	{
	            		e.printStackTrace();
	            		Context.log.info("Error getting manufacturers : "+e.getMessage());
				}
	            	dbpack.Delete();
	        }
		// LinkedList keeps the query's row order, and DISTINCT leaves no duplicate names.
		return manufacturers;					
	}
	
	public static List<String> getProducts(String manufacturer)
	{		
		List<String> products = new LinkedList<String>();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);		
		if (dbpack!=null)
	        {
			String sql = "SELECT DISTINCT product FROM displaycontrol WHERE manufacturer == ?";
			// A null manufacturer skips the query but still releases the package and returns the
			// empty list.
			if(manufacturer!=null)
			{
		            	Context.database.ExecuteQuery(dbpack, sql, manufacturer);
		            	try
		            	{
					while (dbpack.rs.next())
					{
						products.add(dbpack.rs.getString("product"));
					}					
				}
		            	catch(NullPointerException|SQLException e)
		            	{
		            		e.printStackTrace();
				}
			}
			dbpack.Delete();
	        }
		return products;		
	}
	
	public static List<String> getModels(String manufacturer,String product)
	{		
		List<String> models = new LinkedList<String>();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);		
		if (dbpack!=null)
	        {
			String sql = "SELECT DISTINCT model FROM displaycontrol WHERE manufacturer == ? AND product == ?";
			// Both names are required; if either is null the result is empty.
			if(manufacturer!=null && product!=null)
			{
		            	Context.database.ExecuteQuery(dbpack, sql, manufacturer,product);
		            	try
		            	{
					while (dbpack.rs.next())
					{
						models.add(dbpack.rs.getString("model"));
					}					
				}
		            	catch(NullPointerException|SQLException e)
		            	{
		            		e.printStackTrace();
				}
			}
			dbpack.Delete();
	        }
		return models;		
	}
	
	
	public static Map<String, String> getCommands(String manufacturer, String product, String model)
	{		
		Map<String, String> commands = new HashMap<String, String>();

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);		
		if (dbpack!=null)
	        {
			String sql = "SELECT commandType,command FROM displaycontrol WHERE manufacturer == ? AND  product == ? AND model == ?";
			// Only manufacturer and product are checked for null before querying; model is passed
			// to the query as given.
			if(manufacturer!=null && product!=null)			
			{
		            	Context.database.ExecuteQuery(dbpack, sql,manufacturer,product,model);
		            	try
		            	{
					while (dbpack.rs.next())
					{
						// Keys are command types. A second row with the same type replaces the
						// first, and HashMap keeps no row order.
						commands.put(dbpack.rs.getString("commandType"), dbpack.rs.getString("command"));
					}					
				}
		            	catch(NullPointerException|SQLException e)
		            	{
		            		e.printStackTrace();
				}
			}
			dbpack.Delete();
	        }
		return commands;		
	}	
}
