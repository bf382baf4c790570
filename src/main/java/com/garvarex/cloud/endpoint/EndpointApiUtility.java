/*
 * Builds JSON endpoint lists for a user. The three-argument getEndpointList queries paired
 * inventory rows for a user ID and packs each row into an object inside an EndpointResponse.
 * Failures are reported through the response's success, error and error_string fields rather than
 * as exceptions. The email-based overload only checks that the user's parent account exists.
 */
package com.garvarex.cloud.endpoint;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndpointApiUtility {

	/**
	 * Plain result holder; success stays at its default of false unless a query completes.
	 */
	public static class EndpointResponse {

		public boolean success;
		public String error_string;
		public JSONArray endpointListArray;
		public enum ErrorType {
			UNKNOWNERROR
		}
		public ErrorType error;
	}

	public EndpointResponse getEndpointList(String emailID)
	{
		EndpointResponse endpointResponse = new EndpointResponse();
		
		// Resolves the email to a user, then to its parent user, and verifies that parent. When
		// the check passes, the response is returned as constructed, with no list and success left
		// false.
		long id_user = Context.accounts.FindUserByEmail(emailID);
		long parentUserID = Context.securitySubUser.getParentUserId(id_user);
		if(!Context.accounts.verifyUser(parentUserID))
		{
			endpointResponse.success = false;
			endpointResponse.error_string = "User does not exist";
			return endpointResponse;
		}	
		return endpointResponse;
	}
	
	/**
	 * Only userID drives the query; params and emailID are not read.
	 */
	public EndpointResponse getEndpointList(JSONObject params, long userID, String emailID)
	{
		EndpointResponse endpointResponse = new EndpointResponse();
		
		getEndpointListForUser(userID, endpointResponse);
		return endpointResponse;
	}

	private void getEndpointListForUser(long userID, EndpointResponse endpointResponse) 
	{
		// Created before the query, so the list is never null after this call, even on failure.
		endpointResponse.endpointListArray = new JSONArray();
		
		zDatabase.DatabasePackage dbPack = Context.database.CreatePackage(zDatabase.ServerType.READ);

		if(dbPack != null)
		{
			String sql = null;
			
			// The user filter sits in the join condition, but the WHERE on inv.paired drops rows
			// with no matching inventory entry. So only endpoints the user has paired are listed,
			// and online is true when lastlogin is later than lastoffline.
			sql = "SELECT IF (lastlogin > lastoffline,'true','false') as 'online',"
					+ "ld.identifier,"
					+ "ld.lastdisplayname as endpointName,"
					+ "ld.lastversion as version "
					+ "from inventory_lastdata as ld "
					+ " left join inventory as inv ON ld.identifier = inv.identifier and inv.id_user = ? "
					+ " left join users as userss ON userss.id_user  = inv.id_user " 
					+ "where inv.paired = 1;";

			Context.database.ExecuteQuery(dbPack, sql, userID);

			try
			{
				while(dbPack.rs.next())
				{
					boolean isOnline = dbPack.rs.getBoolean("online");
					String identifier = dbPack.rs.getString("identifier");
					String endpointName = dbPack.rs.getString("endpointName");
					String version = dbPack.rs.getString("version");

					JSONObject endpointInformationJson = new JSONObject();
					endpointInformationJson.put("identifier", identifier);
					endpointInformationJson.put("name", endpointName);
					endpointInformationJson.put("online", isOnline);
					endpointInformationJson.put("version", version);

					endpointResponse.endpointListArray.put(endpointInformationJson);
				}

				endpointResponse.success = true;
				return;
			}
			catch(SQLException | JSONException e) 
			{
				// A failure partway through the loop leaves rows already added in the array while
				// success is false.
				endpointResponse.success = false;
				endpointResponse.error = EndpointResponse.ErrorType.UNKNOWNERROR;
				endpointResponse.error_string = "Unable to get the endpoint list";
			}
		}

		else
		{
			endpointResponse.success = false;
			endpointResponse.error = EndpointResponse.ErrorType.UNKNOWNERROR;
			endpointResponse.error_string = "Unable to get the endpoint list";
		}
	}
}
