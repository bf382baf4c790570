package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIDiscovery
{
	public static class EndpointRegister implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();

			// Server: I need to record the client IP address and hops, 
      		//      the Telysto MAC, IP and name (if any)
      		//      square visual key (optional)
      		//      optionally choose a queue channel
      		//      location is resolved from IP and hops.
      		//      never known GPS still goes through normal discovery
			String mac = params.optString("macid", "");					// probably better to call it "macaddress" or simply "mac"???
			String ip = params.optString("telyip", "");					// need telyip?
			String hop1 = params.optString("hop1", "");
			String hop2 = params.optString("hop2", "");
			String hop3 = params.optString("hop3", "");
			String hop4 = params.optString("hop4", "");
			String hop5 = params.optString("hop5", "");
			String name = params.optString("telyname", "");				// need telyname?
			int channel = params.optInt("sonicchannel", -1);			// do we have a channel previously assigned? 
			String key = params.optString("visualkey", "");				// we need a visual key
			String gps = params.optString("gps", "");					// we need gps
			String publicip = params.optString("srcip", "");
			if (mac.isEmpty() || ip.isEmpty() || publicip.isEmpty())
			{
				retval.error = "Error";
				return retval;
			}
			
			JSONObject result = new JSONObject();
			try
			{
				// Create a database object to work with
				zDatabase.DatabasePackage db = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
				if (db != null)
				{
					try
					{	
						// Update the location
						int location = updateLocation(db, publicip, hop1, hop2, hop3, hop4, hop5);
						if(location > 0)
						{
							// Ensure the queue channel is valid
							channel = checkChannel(db, location, channel);	
							key = checkKey(db, location, key);
							
							// update the endpoint table with all knowledge
							if (addEndpoint(db, mac, ip, name, channel, key, location, gps))
							{
								updateRules(db, location, mac);
								result.put("sonicchannel", channel);
								result.put("visualkey", key);
								result.put("success", true);
							}
						}
					}
					catch (Exception ex)
					{
						retval.error = "Error";
					}
					db.Delete();
				}
			}
			catch (Exception ex)
			{
				retval.error = "Error";
			}
			// A failed registration answers with the error alone
			if (retval.error == null)
				retval.result = result;
			return retval;
   	 	}

		private boolean addEndpoint(zDatabase.DatabasePackage db, String mac, String ip, String name, int channel, String key, int location, String gps)
		{
			String sql = "";
			try
			{	
				// insert the endpoint into the endpoint table
				sql = "REPLACE INTO discovery_endpoints (mac_id, ip, name, channel, visual_key, gps, location) values (?, ?, ?, ?, ?, ?, ?)";
				Context.database.Execute(db, sql, mac, ip, name, channel, key, gps, location);
				return true;
			}
			catch(Exception ex) 
			{
				return false;
			}
		}

		private int updateLocation(zDatabase.DatabasePackage db, String publicip, String hop1, String hop2, String hop3, String hop4, String hop5)
		{
			String sql = "";
			int locid = 0;

			// Create rows for the location if not.. ready
			try
			{
				if (hop1 == null || hop1.length() == 0)
				{
					hop1 = "255.255.255.255";
				}
				if (hop2 == null || hop2.length() == 0)
				{
					hop2 = "255.255.255.255";
				}
				if (hop3 == null || hop3.length() == 0)
				{
					hop3 = "255.255.255.255";
				}
				if (hop4 == null || hop4.length() == 0)
				{
					hop4 = "255.255.255.255";
				}
				if (hop5 == null || hop5.length() == 0)
				{
					hop5 = "255.255.255.255";
				}

				sql = "REPLACE INTO discovery_locations (publicip, hop1, hop2, hop3, hop4, hop5) values (?, ?, ?, ?, ?, ?)";
				Context.database.Execute(db, sql, publicip, hop1, hop2, hop3, hop4, hop5);
			}
			catch (Exception ex) {}

			// Make sure the location exists and get it's key ById
			try
			{				
				sql = "SELECT id FROM discovery_locations WHERE publicip = ? AND hop1 = ? AND hop2 = ? AND hop3 = ? AND hop4 = ? AND hop5 = ?";
				if (Context.database.ExecuteQuery(db, sql, publicip, hop1, hop2, hop3, hop4, hop5))
				{					
					 // Move cursor to first row
					if (db.rs.next()) 
					{
						locid = db.rs.getInt("id");
					}
				}
			}
			catch(Exception ex) {}
			return locid;
		}

		// ensure that the users channel (if assigned) is valid.  Assign a channel is they do not have one yet
		private int checkChannel(zDatabase.DatabasePackage db, int location, int channel)
		{
			String sql = "";
			
			if (channel == -1)
			{
				// User has no channel yet.  Find an unused one
				try
				{
					sql = "CALL Discovery_GetFreeChannel (?);";
					if (Context.database.ExecuteQuery(db, sql, location))
					{
						if (db.rs.next()) 
						{
							return db.rs.getInt("unused_channel");
						}
					}
				}
				catch (Exception ex) {}
				
				// We tried to find one using the aggregate method, but failed.  Choose a random one
				Random rand = new Random();
				return rand.nextInt(20);
			}
			else
			{
				return channel;
			}
		}


		// find an unused visual key for this block of addresses
		private String checkKey(zDatabase.DatabasePackage db, int location, String key)
		{
			String sql = "";
			
			// Fall back to the given key when no free one is found
			try
			{
				//TODO:  Need to track usage of keys
				sql = "CALL Discovery_GetFreeKey (?);";
				if (Context.database.ExecuteQuery(db, sql, location))
				{
					if (db.rs.next()) 
					{
						return db.rs.getString("unused_key");
					}
				}
			}
			catch (Exception ex) {}
			return key;
		}
   	 	

		private void updateRules(zDatabase.DatabasePackage db, int location, String mac)
		{
			// Rule handling is not implemented
		}
	}
   	


	public static class ClientResolve implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			JSONObject result = new JSONObject();
			String clientip = params.optString("clientip", "");
			String clientssid = params.optString("clientssid", "");
			String hop1 = params.optString("hop1", "");
			String hop2 = params.optString("hop2", "");
			String hop3 = params.optString("hop3", "");
			String hop4 = params.optString("hop4", "");
			String hop5 = params.optString("hop5", "");
			String name = params.optString("telyname", "");
			String key = params.optString("visualkey", "");
			String gps = params.optString("gps", "");
			String publicip = params.optString("srcip", "");

			if (publicip.isEmpty())
			{
				retval.error = "Error";
				return retval;
			}
			
			zDatabase.DatabasePackage db = Context.database.CreatePackage(zDatabase.ServerType.READ);
			if (db != null)
			{
				JSONArray devices = null;
				try
				{
					if (gps.length() > 0)
					{
						devices = byGps(db, publicip, gps);
					}
					else if (name.length() > 0 || key.length() > 0)
					{
						devices = byNameAndKey(db, publicip, name, key, hop1, hop2, hop3, hop4, hop5);
					}
					else
					{
						devices = byTopology(db, publicip, hop1, hop2, hop3, hop4, hop5);
					}
				}
				catch (Exception ex)
				{
					retval.error = "Error";
				}
				db.Delete();

				try
				{ 
					if (devices != null)
					{
						result.put("endpoints", devices);
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}				
			}
			// A failed lookup answers with the error alone
			if (retval.error == null)
				retval.result = result;
			return retval;
		}


		private JSONArray byGps(zDatabase.DatabasePackage db, String ip, String gps)
		{
			// For the moment GPS is not in yet
			return null;
			
		}

		private JSONArray byNameAndKey(zDatabase.DatabasePackage db, String ip, String name, String key, String hop1, String hop2, String hop3, String hop4, String hop5)
		{
			String sql = "";
			JSONArray retval = null;
			try
			{				
				
				sql = 
				"SELECT " +
					"discovery_endpoints.mac_id," +
    				"discovery_endpoints.ip, " +
    				"discovery_endpoints.name," +
					"discovery_endpoints.channel," +
    				"discovery_endpoints.visual_key," +
    				"discovery_locations.hop1," +
    				"discovery_locations.hop2," +
    				"discovery_locations.hop3 " +
				"FROM " +
    				"discovery_endpoints " +
				"INNER JOIN " +
    				"discovery_locations " +
				"on " + 
					"discovery_endpoints.location = discovery_locations.id " +
				"WHERE  " +
				    "discovery_locations.publicip = ? " +
					"AND " +
					"(discovery_endpoints.name = NULLIF(?, '') OR discovery_endpoints.visual_key = NULLIF(?, ''))";
						
						
						
				if (Context.database.ExecuteQuery(db, sql, ip, name, key))
				{
					retval = new JSONArray();
					int nearness = 0;
					while (db.rs.next()) 
					{
						nearness = 1;
						JSONObject e = new JSONObject();
						e.put("macid", db.rs.getString("mac_id"));
						e.put("ip", db.rs.getString("ip"));
						e.put("name", db.rs.getString("name"));
						e.put("channel", db.rs.getInt("channel"));
						e.put("key", db.rs.getString("visual_key"));
						if (db.rs.getString("hop1").equals(hop1))
						{
							if (db.rs.getString("hop2").equals(hop2))
							{
								if (db.rs.getString("hop3").equals(hop3))
								{
									nearness += 4; // the hop IS001.HO002.HO003
								}
								else
								{
									nearness += 3; // the hop IS001.HO002
								}
							}
							else
							{
								nearness += 2; // the hop is IS001.***
							}
						}
						else
						{
							nearness += 1; // the public ip is the same
						}
						e.put("nearness", nearness);
						retval.put(e);
					}
				}
			}
			catch(Exception ex) {}
			
			return retval;
		}

		private JSONArray byTopology(zDatabase.DatabasePackage db, String ip, String hop1, String hop2, String hop3, String hop4, String hop5)
		{
			String sql = "";
			JSONArray retval = null;
			try
			{				
				sql = 
				"SELECT " +
					"discovery_endpoints.mac_id," +
    				"discovery_endpoints.ip, " +
    				"discovery_endpoints.name," +
					"discovery_endpoints.channel," +
    				"discovery_endpoints.visual_key," +
					"discovery_locations.publicip," +
    				"discovery_locations.hop1," +
    				"discovery_locations.hop2," +
					"discovery_locations.hop3," +
					"discovery_locations.hop4," +
					"discovery_locations.hop5 " +
				"FROM " +
    				"discovery_endpoints " +
				"INNER JOIN " +
    				"discovery_locations " +
				"ON " + 
					"discovery_endpoints.location = discovery_locations.id " +
				"WHERE " +
				    "discovery_locations.publicip = ? " +
					"OR (? IN (discovery_locations.hop1, discovery_locations.hop2, discovery_locations.hop3, discovery_locations.hop4, discovery_locations.hop5) " +
						"AND " + 
						"? IN (discovery_locations.hop1, discovery_locations.hop2, discovery_locations.hop3, discovery_locations.hop4, discovery_locations.hop5) " +
						"AND " +
						"? IN (discovery_locations.hop1, discovery_locations.hop2, discovery_locations.hop3, discovery_locations.hop4, discovery_locations.hop5)) " + 
				"GROUP BY " +
    				"discovery_endpoints.mac_id";
									
				if (Context.database.ExecuteQuery(db, sql, ip, hop1, hop2, hop3))
				{
					retval = new JSONArray();
					int nearness = 0;
					while (db.rs.next()) 
					{
						nearness = 1;
						JSONObject e = new JSONObject();
						e.put("macid", db.rs.getString("mac_id"));
						e.put("ip", db.rs.getString("ip"));
						e.put("name", db.rs.getString("name"));
						e.put("channel", db.rs.getInt("channel"));
						e.put("key", db.rs.getString("visual_key"));
						nearness = 1;
						if (db.rs.getString("publicip").equals(ip))
						{
							if (db.rs.getString("hop1").equals(hop1))
							{
								if (db.rs.getString("hop2").equals(hop2))
								{
									if (db.rs.getString("hop3").equals(hop3))
									{
										nearness += 4; // the hop IS001.HO002.HO003
									}
									else
									{
										nearness += 3; // the hop IS001.HO002
									}
								}
								else
								{
									nearness += 2; // the hop is IS001.***
								}
							}
							else
							{
								nearness += 1; // the public ip is the same
							}				
						}
						else if (db.rs.getString("hop1").equals(hop1))
						{
							if (db.rs.getString("hop2").equals(hop2))
							{
								if (db.rs.getString("hop3").equals(hop3))
								{
									nearness += 4; // the hop IS001.HO002.HO003
								}
								else
								{
									nearness += 3; // the hop IS001.HO002
								}
							}
							else
							{
								nearness += 2; // the hop is IS001.***
							}
						}
						else 
						{
							nearness += 1; // the same wan
						}
						e.put("nearness", nearness);
						retval.put(e);
					}
				}
			}
			catch(Exception ex) 
			{
				ex.printStackTrace();
			}
			
			return retval;
		}
	}
}
