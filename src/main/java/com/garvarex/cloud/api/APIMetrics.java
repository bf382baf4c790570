/*
 * Answers metrics requests: GetUserInfo looks up a user account by the identifier parameter
 * through Context.metrics and copies its contact fields into the result, and GetDatabaseInfo
 * returns an empty Result.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.UserAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief   API functions for Metrics-related functions
 */

public class APIMetrics
{
	
	/**
	 * @brief	retrieves the user information given an identifier
	 */
	public static class GetUserInfo implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			// get incoming parameters and convert received types to primitives
			String identifier = params.optString("identifier");

			// A missing identifier is passed on as an empty string; a null account becomes the
			// Identifier not found error.
			UserAccount userAccount = Context.metrics.getUserInfo(identifier);
			if (userAccount != null)
			{
				JSONObject result = new JSONObject();
				try {
					result.put("userid", userAccount.getUserId());
					result.put("email", userAccount.getEmail());
					result.put("firstname", userAccount.getFirstName());
					result.put("lastname", userAccount.getLastName());
					result.put("company", userAccount.getCompany());
					result.put("phonenumber", userAccount.getPhoneNumber());
					result.put("address1", userAccount.getAddress1());
					result.put("address2", userAccount.getAddress2());
					result.put("city", userAccount.getCity());
					result.put("state", userAccount.getState());
					result.put("zipcode", userAccount.getZipCode());
				} catch (JSONException e) {
					// If a put throws, the trace is printed and the fields added so far are still
					// returned as the result.
					e.printStackTrace();
				}
				retval.result = result;
			}
			else
			{
				retval.error = "Identifier not found";
			}
			return retval;
		}
	}

	public static class GetDatabaseInfo implements zAPIFunction
	{
		/**
		 * Neither result nor error is set on the returned Result.
		 */
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			JSONObject result = new JSONObject();
			return retval;
		}
	}
	
}
