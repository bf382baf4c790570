/*
 * Stores a device's debug report in the logsreport table after pruning old rows, so the table
 * stays bounded. One write package runs two deletes and then the insert, and the response carries
 * only a success flag.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class APIDebug
{
	public static class Report implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			JSONObject result = new JSONObject();

			try
			{
				String debug = params.optString("report", "");
				String hardwareid = params.optString("id", "");
				long id_user = params.optLong("id_user", 0);
				// When no id_user is sent, the user is looked up from the hardware id sent as
				// "id".
				if (id_user == 0)
				{
					id_user = Context.accounts.FindUserByMacAddress(hardwareid);
				}

				// Add a new report 
				zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
				if (dbpack != null)
				{
					// Erase entries for this device older then 7 days
					String sql = "DELETE FROM logsreport WHERE (id_user=?) AND ((created + INTERVAL 7 DAY) < NOW())";
					Context.database.Execute(dbpack, sql, id_user);

					// Erase all entries older then 30 days (might be deleting many entries for different devices)
					sql = "DELETE FROM logsreport WHERE ((created + INTERVAL 30 DAY) < NOW())";
					// This delete spans all users, while the first one covers only this user, so
					// another device's row that is 8 days old survives this call until it passes
					// 30 days.
					Context.database.Execute(dbpack, sql);

					sql = "INSERT INTO logsreport (id_user, id, created, report) values (?, ?, NOW(), ?) ";
					if (Context.database.Execute(dbpack, sql, id_user, hardwareid, debug))
					{
						result.put("success", true);
					}
					else
					{
						result.put("success", false);
					}
					dbpack.Delete();
				}
				else
				{
					result.put("success", false);
				}
			}
			catch (JSONException ex) {}
			
			retval.result = result;
			return retval;
		}
	}
}
