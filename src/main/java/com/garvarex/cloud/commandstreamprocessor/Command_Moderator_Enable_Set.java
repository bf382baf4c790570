/*
 * Turns moderator mode on or off in Context.devicestate from a numeric argument. It reports
 * whether the change succeeded, as human text or JSON.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Moderator_Enable_Set implements ICommand {

	@Override
	public String getName()
	{
		return "Moderator:Enable:Set";
	}
	
	@Override
	public String getDescription()
	{
		return "Enable / Disable the Moderator Mode";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Moderator:Enable:Set [0, 1]";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Moderator:Enable:Set <value>\n");
		sb.append("    value - 0 = disabled\n");
		sb.append("            1 = enabled\n");
		String help = sb.toString();
		return help;
	}
	
	// static helper that enables or disables moderator mode.
	public static boolean execute(boolean value)
	{
		// The helper ignores what SetModeratorMode returns, so it reports true whenever that call
		// completes.
		boolean retval = true;
		Context.devicestate.SetModeratorMode(value);
		return retval;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		
		// Exactly one argument is required; otherwise the result is empty.
		if (params != null && params.length == 1)
		{
			int value = 1;
			boolean retval = false;
			
			try
			{
				// parse out the value
				value = Integer.parseUnsignedInt(params[0]);

				// The reported success is whatever SetModeratorMode returns, not merely that
				// parsing worked.
				retval = Context.devicestate.SetModeratorMode(value==1);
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
