/*
 * Removes an endpoint row, keyed by MAC id, from discovery_endpoints over a write connection. It
 * deletes only when the portal address and the discovery server URL stored in device_properties
 * are both present and equal. Any exception is printed and the delete is skipped.
 */
package com.garvarex.cloud.discovery;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

public class Discovery
{
	public void EndpointRegister()
	{
	}

	public void ClientResolve()
	{
	}

	public void EndpointUnregister(String macid)
	{
		zDatabase.DatabasePackage dbPack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        if (dbPack != null)
		{
        	try
			{
        		// remove endpoint
        		// only when discovery is co-located in this server
				if (isDiscoveryCoLocated(dbPack))
				{
					String sql = "DELETE from discovery_endpoints WHERE mac_id = ?";
					Context.database.Execute(dbPack, sql, macid);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	        // The package is released after the try, whether the delete ran, was skipped or threw.
	        dbPack.Delete();
		}
	}

	private boolean isDiscoveryCoLocated(zDatabase.DatabasePackage db)
	{
		// from property table:
		// DEFAULT_PORTAL_ADDRESS_PROD
		// DISCOVERY_SERVER_URL

		try
		{
			String portal = null;
			String discovery = null;

			String sql = "SELECT * FROM telycloud.device_properties WHERE key_name = 'DEFAULT_PORTAL_ADDRESS_PROD' OR key_name = 'DISCOVERY_SERVER_URL'";
			// A failed query falls through to the final false, so no delete happens.
			if (Context.database.ExecuteQuery(db, sql))
			{
				while (db.rs.next())
				{
					String key = db.rs.getString("key_name");
					if (key != null)
					{
						if (key.equals("DEFAULT_PORTAL_ADDRESS_PROD")) portal = db.rs.getString("value");
						else if (key.equals("DISCOVERY_SERVER_URL")) discovery = db.rs.getString("value");
					}
				}
				// If either key is missing or the strings differ at all (even by case), discovery
				// counts as remote.
				if (portal == null || discovery == null) return false;
				if (!portal.equals(discovery)) return false;
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
}
