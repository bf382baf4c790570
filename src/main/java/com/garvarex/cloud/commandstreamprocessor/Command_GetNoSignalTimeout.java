/*
 * Reports the no-signal timeout, in seconds, read from the device state. Human mode gives "<n>
 * seconds", or "No Timeout" when the value is zero or negative. JSON mode gives the raw value and
 * the units in all cases.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_GetNoSignalTimeout implements ICommand
{

	@Override
	public String getName()
	{
		return "GetNoSignalTimeout";
	}
	
	@Override
	public String getDescription()
	{
		return "Get the No Signal Timeout value";
	}

	@Override
	public String getFingerprint()
	{
		return "GetNoSignalTimeout";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GetNoSignalTimeout\n");
		String help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = "";
		int value = 0;
		
		value = Context.devicestate.GetNoSignalTimeout();
		
		if (context.mode_output == OutputMode.HUMAN)
		{
	        // For example, 30 gives "30 seconds", while 0 or -5 gives "No Timeout". The %s
	        // specifier prints the int in decimal.
	        if (value > 0)
	        {
	            result = String.format("%s seconds", value);
	        }
	        else
	        {
	            result = "No Timeout";
	        }
		}
		else if (context.mode_output == OutputMode.JSON) 
		{
			JSONObject jobj = new JSONObject();
			JSONObject jresult = new JSONObject();	
			
			try
			{
				jobj.put("result", jresult);
				// Zero and negative values are passed through unchanged here, unlike the "No
				// Timeout" text in human mode.
				jresult.put("value", value);
				jresult.put("units", "seconds");
			} catch (JSONException e)
			{
				
			}
			
			if (context.pretty)
			{
				// The argument 3 indents each nesting level by three spaces.
				result = jobj.toString(3);
			}
			else
			{
				result = jobj.toString();
			}
		}
		
        return result;
	}

}
