/*
 * Returns the computer's host name from Context.networking. Human mode gives the raw text and JSON
 * mode gives {"result":{"hostname":...}}. Any other output mode yields "".
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetHostName
 * 
 * Returns the computer's host name.
 *
 */
public class Command_GetHostName implements ICommand
{

	@Override
	public String getName()
	{
		return "GetHostName";
	}

	@Override
	public String getDescription()
	{
		return "Get the Host Name of the computer";
	}

	@Override
	public String getFingerprint()
	{
		return "GetHostName";
	}

	@Override
	public String getHelp()
	{
		String help = "GetHostName\n";
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = "";
		String name = "";

		// context must not be null, because mode_output is read right after this call.
		name = Context.networking.GetHostName();
		
		if (context.mode_output == OutputMode.HUMAN)
		{
			result = name;
		}
		else if (context.mode_output == OutputMode.JSON) 
		{
			JSONObject jobj = new JSONObject();
			JSONObject jresult = new JSONObject();	
			
			// If a JSONException occurs it is swallowed, and whatever was added so far is still
			// serialized.
			try
			{
				jobj.put("result", jresult);
				jresult.put("hostname", name);
			} catch (JSONException e)
			{
				
			}
			
			// context.pretty is not consulted, so the JSON is always written on a single line.
			result = jobj.toString();
		}	
		return result;
		
	} // execute

}
