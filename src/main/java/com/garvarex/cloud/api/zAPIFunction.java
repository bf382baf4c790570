/*
 * Contract for API calls: Execute takes JSON params and returns a Result holding JSON or HTTP
 * output, or an error, with JSON-RPC style by default.
 */
package com.garvarex.cloud.api;

import org.json.JSONObject;

public interface zAPIFunction {

	public static enum Style { JSONRPC, HTTP }
	
	public class Result
	{
		JSONObject result;
		String httpbody;
		String httpmimetype;
		String error;
		Style style;
		public Result()
		{
			result = null;
			httpbody = null;
			httpmimetype = null;
			error = null;
			style = Style.JSONRPC;
		}
	}
	
	public Result Execute(JSONObject params);
	
}
