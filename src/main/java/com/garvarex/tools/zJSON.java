/*
 * Calls JSON-RPC style services: the GET variants fetch text through zHTTP, parse it as a JSON
 * object and return its result member as a string, object or array, while PostRPCString sends a
 * method and its parameters by POST. Instance methods build the URL from the base given to SetBase
 * plus a method name and query string; static ones take a full URL. A missing response, a parse
 * error or a result of the wrong type gives null. CreateRPC and CreateRPCNotification only build
 * request objects and send nothing.
 */
package com.garvarex.tools;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class zJSON {
	String baseurl;
	public boolean SetBase(String baseurl) {
		boolean retval = false;
		
		if (baseurl != null)
		{
			this.baseurl = baseurl;
			retval = true;
		}
		
		return retval;
	}
	/**
	 * For base B, method ping and parameters x=1 this gives B?method=ping&x=1; a null method or
	 * parameters gives null, and an unset base is formatted as the text null.
	 */
	private String CreateURL(String method, String parameters) {
		String url = null;
		
		if (method != null && parameters != null)
			url = String.format("%s?method=%s&%s", baseurl, method, parameters);
		
		return url;
	}
	public static String GetRPCString(String url)
	{
		String retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;
        
        output = zHTTP.GetText(url);
        if (output == null) return (retval);
		try {
    		tokener = new JSONTokener(output);
        	jresponse = new JSONObject(tokener);
        	// getString throws when result is absent, which the catch turns into a null return.
        	retval = jresponse.getString("result");
    	} catch (JSONException e) {
    	}
		
		return (retval);
	}
	public String GetRPCString(String function, String parameters)
	{
		String retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;
        
        output = zHTTP.GetText(CreateURL(function, parameters));
        if (output == null) return (retval);
		try {
    		tokener = new JSONTokener(output);
        	jresponse = new JSONObject(tokener);
        	retval = jresponse.getString("result");
    	} catch (JSONException e) {
    	}
		
		return (retval);
	}
	public static JSONObject GetRPC(String url)
	{
		JSONObject retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;

		output = zHTTP.GetText(url);
		if (output == null) return (retval);
		try {
    		tokener = new JSONTokener(output);
        	jresponse = new JSONObject(tokener);
        	retval = jresponse.getJSONObject("result");
    	} catch (JSONException e) {
    	}
		
		return (retval);
	}
	/**
	 * Passes timeout 0, which zHTTP treats as leaving the client timeouts at their defaults.
	 */
	public JSONObject GetRPC(String function, String parameters)
	{
		return GetRPC(function, parameters, 0);
	}
	public JSONObject GetRPC(String function, String parameters, int timeoutms)
	{
		JSONObject retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;
        
        output = zHTTP.GetText(CreateURL(function, parameters), timeoutms);
        if (output != null)
        {
			try {
	    		tokener = new JSONTokener(output);
	        	jresponse = new JSONObject(tokener);
	        	retval = jresponse.getJSONObject("result");
	    	} catch (JSONException e) {
	    	}
        }
		
		return (retval);
	}
	public static JSONArray GetRPCArray(String url)
	{
		JSONArray retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;
        
        output = zHTTP.GetText(url);
        if (output == null) return (retval);
		try {
    		tokener = new JSONTokener(output);
        	jresponse = new JSONObject(tokener);
        	retval = jresponse.getJSONArray("result");
    	} catch (JSONException e) {
    	}
		
		return (retval);
	}
	/**
	 * Builds {"method": method, "params": [{k1: v1}, {k2: v2}]}, with params omitted when null;
	 * the array order follows the key iteration of params, which JSONObject does not fix.
	 */
	public static JSONObject PostRPCString(String url, String method, JSONObject params)
	{
		JSONObject retval = null;
		String output = null;
		JSONTokener tokener = null;
		JSONObject jresponse = null;
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();

		try {
			jo.put("method", method);
			
			if (params != null)
			{
				// each parameter becomes its own single-key object in the params array
				Iterator<?> iter = params.keys();
				while (iter.hasNext())
				{
					JSONObject p = new JSONObject();
					String key = (String)iter.next();
					p.put(key, params.get(key));
					ja.put(p);
				}
				jo.put("params",  ja);
			}
			
			output = zHTTP.PostText(url, jo.toString());
		
			// Prints the raw response, including null, to standard output before parsing.
			System.out.printf("output = %s\n", output);
	        
			if (output == null) return (retval);
			tokener = new JSONTokener(output);
	    	jresponse = new JSONObject(tokener);
	    	retval = jresponse.getJSONObject("result");
		} catch (JSONException e) {
		}
		
		return (retval);
	}
	/**
	 * Produces a JSON-RPC 2.0 request object; params appears only when non-null, and a
	 * JSONException from put leaves the result null.
	 */
	public static JSONObject CreateRPC(String id, String method, JSONObject params) {
		JSONObject retval = null;
		
		try {
			JSONObject rpc = new JSONObject();

			rpc.put("jsonrpc", "2.0");
			if (params != null)
				rpc.put("params", params);
			rpc.put("method", method);
			rpc.put("id", id);
			
			retval = rpc;
		} catch (JSONException e) {
		}
		
		return (retval);
	}
	/**
	 * Same as CreateRPC but without an id member, which JSON-RPC 2.0 treats as a notification that
	 * gets no response.
	 */
	public static JSONObject CreateRPCNotification(String method, JSONObject params) {
		JSONObject retval = null;
		
		try {
			JSONObject rpc = new JSONObject();
			
			rpc.put("jsonrpc", "2.0");
			if (params != null)
				rpc.put("params", params);
			rpc.put("method", method);
			
			retval = rpc;
			
		} catch (JSONException e) {
		}
		
		return (retval);
	}
	public static JSONObject CreateRPC(String id, String method) {
		return (CreateRPC(id, method, null));
	}
	public static JSONObject CreateRPCNotification(String method) {
		return (CreateRPCNotification(method, null));
	}
}
