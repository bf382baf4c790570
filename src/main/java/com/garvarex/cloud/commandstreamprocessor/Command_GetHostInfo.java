package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_GetHostInfo implements ICommand
{

	@Override
	public String getName()
	{
		return "GetHostInfo";
	}

	@Override
	public String getDescription()
	{
		return "Get Host Information of the computer";
	}

	@Override
	public String getFingerprint()
	{
		return "GetHostInfo";
	}

	@Override
	public String getHelp()
	{
		String help = "GetHostInfo\n";
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = "";
		String info = "";

		info = Context.networking.GetHostInfo();
		
		
		
		// context must be non-null here. Modes other than HUMAN and JSON return the empty string.
		if (context.mode_output == OutputMode.HUMAN)
		{
			result = info;
		}
		else if (context.mode_output == OutputMode.JSON) 
		{
			JSONObject jobj = new JSONObject();
			JSONObject jresult = new JSONObject();	
			JSONObject jhostinfo = new JSONObject();	
			
			try
			{
				jobj.put("result", jresult);
				jresult.put("hostinfo", jhostinfo);

				// each "key: value" line of the host info becomes one entry
				BufferedReader reader = new BufferedReader(new StringReader(info));
				String line;

				while ( (line = reader.readLine()) != null) 
				{
					// Lines are split at the first colon only, so a value may itself contain
					// colons. "key:" gives an entry with an empty value. Lines without a colon
					// give 1 part and are skipped.
					String[] parts = line.split(":", 2);
					if (parts!= null)
					{
						if (parts.length == 2)
						{
							String k = parts[0].trim();
							String v = parts[1].trim();
							// A repeated key replaces the value from the earlier line.
							jhostinfo.put(k, v);
						}
					}
				}
			} catch (JSONException | IOException e)
			{
				
			}
			
			if (context.pretty)
			{
				result = jobj.toString(3);
			}
			else
			{
				result = jobj.toString();
			}
		}	
		
		return result;
		
	} // execute
	
}
