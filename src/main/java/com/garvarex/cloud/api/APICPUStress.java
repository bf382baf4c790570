package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class APICPUStress
{
	public static class Set implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			try
			{
				String key = params.optString("value", "1");
				String mode = "";
				boolean success = false;
				if(key.equalsIgnoreCase("off") || key.equalsIgnoreCase("0"))
				{
					// If it is "off"
					mode = "off";
				}
				else if(key.equalsIgnoreCase("on") || key.equalsIgnoreCase("1"))
				{
					// If it is "on"
					mode = "on";
				}
				if(!mode.isEmpty())
				{
					success = true;
					// If we were able to figure out the new mode, set the new mode
					if(mode.equalsIgnoreCase("on"))
					{
						Context.cpustress.On();
					}
					else if(mode.equalsIgnoreCase("off"))
					{
						Context.cpustress.Off();
					}
					else
					{
						success = false;
					}
				}
				
				if(success)
				{
					// If we changed the CPU stress mode
					JSONObject result = new JSONObject();
					result.put("success", true);
					retval.result = result;
				}
				else
				{
					// Something went wrong with the mode and we didn't change it.
					retval.error = String.format("CPU Stress not modified");
				}
			}
			catch (JSONException ex) {}
			return retval;
		}
	}
	
	public static class Get implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			try
			{
				// do the minimal work to get the CPU stress state
				String state = Context.cpustress.Get();
				boolean success = (state != null && !state.isEmpty());
				if(success)
				{
					JSONObject result = new JSONObject();
					result.put("state", state);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("CPU Stress not fetched");
				}
			}
			catch (JSONException ex) {}
			return retval;
		}
	}
}
