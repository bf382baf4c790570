/*
 * Returns the version of one subsystem, "master" or "mcu", either raw in human mode or as a nested
 * JSON object. The static overloads chain down to execute(subsystem, force). The no-argument form
 * asks for master, and the one-argument form passes force=false, so only callers passing true make
 * the live MCU query.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Misc_Version_Get implements ICommand {

	@Override
	public String getName()
	{
		return "Misc:Version:Get";
	}
	
	@Override
	public String getDescription()
	{
		return "Returns version numbers for the various subsystems";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Misc:Version:Get";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Misc:Version:Get\n");
		sb.append("    Returns version numbers for the various subsystems\n");
		String help = sb.toString();
		return help;
	}
	
	// static helper returning the version of a subsystem; force queries the MCU directly.
	public static String execute(String subsystem, boolean force)
	{
		String retval = "";
		
		// handle default subsystem
		if (subsystem == null)
		{
			subsystem = "master";
		}
		
		// Names match case-insensitively; any other name, such as "gpu", returns the string
		// "Error".
		if (subsystem.equalsIgnoreCase("master"))
		{
			retval = Context.version;
		}
		else if (subsystem.equalsIgnoreCase("mcu"))
		{
			// Without force, the stored Context.version_mcu is returned. With force, a "Version"
			// command is sent through Command_InternalCommand with null context and parameters.
			if (!force)
			{
				retval = Context.version_mcu;
			}
			else
			{
				String newcommand = String.format("Version");
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				
				retval = com1.execute(null, null);
			}
		}
		else
		{
			retval = "Error";
		}
		
		
		return retval;
	}

	// given a subsystem, return back its version.
	public static String execute(String subsystem)
	{
		return execute(subsystem, false);
	}
	
	public static String execute()
	{
		return execute("master");
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";

		String subsystem = "master";
		
		// A null array or two or more arguments return an empty string. The stream path goes
		// through execute(subsystem), so it never forces the live query.
		if (params != null && params.length <= 1)
		{
			if (params.length == 1)
			{
				subsystem = params[0];
			}
			
			String version = execute(subsystem);
			
			if (context.mode_output == StreamContext.OutputMode.HUMAN)
			{
				result = version;
			}
			else if (context.mode_output == StreamContext.OutputMode.JSON)
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONObject jversions = new JSONObject();
				
				jobj.put("result", jresult);
				jresult.put("version", jversions);
				// The key is the subsystem exactly as typed, so "MCU" gives
				// {"result":{"version":{"MCU":...}}}.
				jversions.put(subsystem, version);
				
				if (context.pretty)
				{
					result = jobj.toString(3);
				}
				else
				{
					result = jobj.toString();
				}
			}
		}
		
		return result;
	}
}
