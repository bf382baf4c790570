/*
 * Passes a numeric client id to Context.reflector.ModeratorKick. This happens either from a static
 * helper or as a stream command that reports success as human text or JSON.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Moderator_Kick implements ICommand {

	@Override
	public String getName()
	{
		return "Moderator:Kick";
	}
	
	@Override
	public String getDescription()
	{
		return "Changes the BYOD stream rendered on the screen";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Moderator:Kick <clientId>";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Moderator:Kick <clientId>\n");
		sb.append("    clientId - Must be id of a connected BYOD client\n");
		return sb.toString();
	}
	
	// static helper that kicks the given client.
	public static boolean execute(int clientId)
	{
		// The helper returns true whenever ModeratorKick completes, without checking any outcome
		// from the reflector.
		boolean result = true;
		
		Context.reflector.ModeratorKick(clientId);
		
		return result;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		
		// Anything other than exactly one argument, or a null array, gives an empty result.
		if (params != null && params.length == 1)
		{
			int clientId = -1;
			boolean retval = false;
			
			try
			{
				// parseUnsignedInt rejects a minus sign and text such as "abc". It accepts values
				// up to 4294967295, and values above the int range wrap negative, so "4294967295"
				// becomes -1.
				clientId = Integer.parseUnsignedInt(params[0]);
				Context.reflector.ModeratorKick(clientId);
				// Success here means only that the id parsed and ModeratorKick returned without
				// throwing NumberFormatException.
				retval = true;
			}
			catch (NumberFormatException e)
			{
				retval = false;
			}
			
			if (context.mode_output == StreamContext.OutputMode.HUMAN)
			{
				result = retval ? "Success" : "Command Failed";
			}
			else if (context.mode_output == StreamContext.OutputMode.JSON)
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				
				jobj.put("result", jresult);
				jresult.put("success", retval);
				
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
