/*
 * Answers device parameter queries from Context.deviceParam. Get returns one key's value, or an
 * error when the key is empty or has no value, and GetAll returns every stored pair.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIDeviceParameters
{
	public static class Get implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			String key = params.optString("key");
			String hardwareid = params.optString("id");

			try
			{
				if (key == null || key.isEmpty())
				{
					retval.error = "Key cannot be empty or null";
				}
				else
				{
					// A null value is the signal that the key is unknown; an empty string still
					// counts as a found value and is returned.
					String val = Context.deviceParam.getValue(key);

					JSONObject result = new JSONObject();
					if (val != null)
					{
						result.put("key", key);
						result.put("value", val);
						retval.result = result;
					}
					else
					{
						retval.error = "Key does not exist";
					}
				}
			}
			catch (JSONException ex) {}
			
			return retval;
		}
	}

	public static class GetAll implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			String hardwareid = params.optString("id");
			HashMap<String, String> paramsMap = new HashMap<String, String>();
            JSONObject result = new JSONObject();
			
			paramsMap = Context.deviceParam.getAllDeviceParams();

 			try
			{
				JSONObject jObj = new JSONObject();
            	// Pairs are copied into a nested object, so the response reads
            	// {"DeviceParameters": {key: value, ...}}; an empty map gives an empty nested
            	// object.
            	for (Map.Entry<String, String> entry : paramsMap.entrySet())
            	{
					jObj.put(entry.getKey(), entry.getValue());
				}
				result.put("DeviceParameters",jObj);
                retval.result = result;
			}
			catch(JSONException ex) {}
			
			return retval;
		}
	}
}
