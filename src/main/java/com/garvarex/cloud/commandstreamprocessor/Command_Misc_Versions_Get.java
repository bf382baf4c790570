/*
 * Reports the master version from Context and, on the SW510W model only, MCU firmware text
 * obtained by sending "Version" through Command_InternalCommand. The static helper returns just
 * that MCU text, or an empty string on other models. The stream command formats master and MCU
 * together as aligned human lines or as a JSON "versions" object. Neither path reads
 * Context.version_mcu, so every SW510W call makes the live query.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;

import org.json.JSONObject;

public class Command_Misc_Versions_Get implements ICommand {

	@Override
	public String getName()
	{
		return "Misc:Versions:Get";
	}
	
	@Override
	public String getDescription()
	{
		return "Returns version numbers for the various subsystems";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Misc:Versions:Get";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Misc:Versions:Get\n");
		sb.append("    Returns version numbers for the various subsystems\n");
		String help = sb.toString();
		return help;
	}
	
	// static helper returning the MCU version on models that have one.
	public static String execute()
	{
		// we'll need to see which unit we're talking about before deciding how to get the version.
		String retval="";
		
		if (Context.model == Product.Model.SW510W)
		{
			String result = "";
			
			String newcommand = String.format("Version");
			Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
				
			result = com1.execute(null, null);
			
			retval = result;
		}
		
		return retval;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";

		// Any argument, or a null array, leaves the result empty.
		if (params != null && params.length == 0)
		{
			if (Context.model == Product.Model.SW510W)
			{
				String firmware = "";
				
				String newcommand = String.format("Version");
				Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
					
				// If the socket query fails or times out, Command_InternalCommand returns an empty
				// string, which is still reported under MCU.
				firmware = com1.execute(context, params).trim();
			
				if (context.mode_output == StreamContext.OutputMode.HUMAN)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%12s : %s\n", "Master", Context.version));
					// The last line has no trailing newline, for example "      Master : 1.0\n
					// MCU : 2.3".
					sb.append(String.format("%12s : %s", "MCU", firmware));
					result = sb.toString();
				}
				else if (context.mode_output == StreamContext.OutputMode.JSON)
				{
					JSONObject jobj = new JSONObject();
					JSONObject jresult = new JSONObject();
					JSONObject jversions = new JSONObject();
					
					jobj.put("result", jresult);
					jresult.put("versions", jversions);
					jversions.put("master", Context.version);
					// This produces {"result":{"versions":{"master":...,"mcu":...}}}; on other
					// models the "mcu" key is absent.
					jversions.put("mcu", firmware);
					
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
			else
			{
				if (context.mode_output == StreamContext.OutputMode.HUMAN)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(String.format("%12s : %s", "Master", Context.version));
					result = sb.toString();
				}
				else if (context.mode_output == StreamContext.OutputMode.JSON)
				{
					JSONObject jobj = new JSONObject();
					JSONObject jresult = new JSONObject();
					JSONObject jversions = new JSONObject();
					
					jobj.put("result", jresult);
					jresult.put("versions", jversions);
					jversions.put("master", Context.version);
					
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
			
		}
		
		return result;
	}

}
