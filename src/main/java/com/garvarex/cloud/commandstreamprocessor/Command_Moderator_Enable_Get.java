/*
 * Reports whether moderator mode is on, read from Context.devicestate. It does this both through a
 * static helper and as a stream command that renders the flag as human text or JSON.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Moderator_Enable_Get implements ICommand {

	@Override
	public String getName()
	{
		return "Moderator:Enable:Get";
	}
	
	@Override
	public String getDescription()
	{
		return "Returns enabled status for the Moderator Mode";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Moderator:Enable:Get";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Moderator:Enable:Get\n");
		sb.append("    returns  enabled status of Moderator mode\n");
		String help = sb.toString();
		return help;
	}
	
	// static helper returning whether moderator mode is enabled.
	public static boolean execute()
	{
		boolean retval = false;
		retval = Context.devicestate.GetModeratorMode();
		
		return retval;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		
		// Any argument, or a null array, gives an empty result. An output mode other than HUMAN or
		// JSON does the same.
		if (params != null && params.length == 0)
		{
			boolean ret = Command_Moderator_Enable_Get.execute();
			
			if (context.mode_output == StreamContext.OutputMode.HUMAN)
			{
				// Human output is a single line such as "enable = false".
				result = String.format("enable = %s", ret ? "true" : "false");
			}
			else if (context.mode_output == StreamContext.OutputMode.JSON)
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				
				// Among these commands, only this one adds a jsonrpc member, giving
				// {"jsonrpc":"2.0","result":{"enable":true}}.
				jobj.put("jsonrpc", "2.0");
				jobj.put("result", jresult);
				jresult.put("enable", ret);
				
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
