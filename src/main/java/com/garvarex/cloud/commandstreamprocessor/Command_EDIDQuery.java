/*
 * Reads the display name stored in an EDID memory profile. The stream entry point takes one
 * parameter and accepts only 1 or 2. The static execute sends "EDIDQuery mem<slot>" as an internal
 * command that waits for a reply. Any non-null reply other than "command FAILED" counts as
 * success. Human mode prints the profile number and the name, or "Command Failed". JSON mode
 * reports the display name text whatever the outcome.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONObject;

public class Command_EDIDQuery implements ICommand
{

	final String cmdStr = "EDIDQuery";
	final String optMem = "mem";
	final String [] X = {"1", "2"};
	final String[] outputName = {"HDBaseT", "HDMI", "Unknown"};

	final int memSlotFirst = 1;
	final int memSlotLast = 8;

	final int inSlotFirst = 1;
	final int inSlotLast = 2;

	private final String space = "";

	@Override
	public String getName()
	{
		return "EDID:EDIDQuery";
	}

	@Override
	public String getDescription()
	{
		return "Query the monitor name of a saved EDID profile";
	}

	@Override
	public String getFingerprint()
	{
		return "EDID:EDIDQuery";
	}

	@Override
	public String getHelp()
	{
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("EDID:EDIDQuery\n");
		
		sb.append("\n");
		
		sb.append("    returns:\n");
		sb.append("        \"display name\"");
		help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String displayName = "";
		boolean inputValid = false;
			
		boolean ret = false;
		String result="";
		
		StringBuilder response = new StringBuilder();
		
		// A null params array matches neither branch, so the method returns "".
		if( (params != null ) && (params.length != 1  ))
		{
			if (context.mode_output == OutputMode.HUMAN)
			{
				result="Incorrect number of parameters";
			}
			else
			{
				JsonErrObject jsonErr = new JsonErrObject();
				result = jsonErr.getResponse("Incorrect number of parameters");
			}
		}
		if( (params != null ) && (params.length == 1 ))
		{
			// Non-numeric text gives Integer.MIN_VALUE. For "abc" the message therefore reads
			// "Unknown memory slot -2147483648 (should be 1 or 2)".
			int slot = getInt(params[0]);
			
	         // Only slots 1 and 2 reach the device query; ret stays false for any other value.
	         if ( (slot == 1) || (slot == 2))
	         {
	        	 ret = execute(slot, response);
	        	 displayName = response.toString().trim();
	         }
	         else
	         {
	        	 displayName = String.format("Unknown memory slot %d (should be 1 or 2)",slot);
	         }

			if (context.mode_output == OutputMode.HUMAN)
			{
				if (ret)
				{
					// For example, slot 2 with a successful reply gives "EDID profile# 2,
					// response: " followed by the trimmed reply and a newline.
					result = String.format("EDID profile# %d, response: %s\n", slot, displayName);
				}
				else
				{
					result= "Command Failed";
				}
			}
			else if (context.mode_output == OutputMode.JSON) 
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONObject jdisplayname = new JSONObject();
				JSONObject jedid = new JSONObject();
				
				jobj.put("result", jresult);

				// No success flag is written. displayName is "" when the query failed and holds
				// the error text for a bad slot.
				jresult.put("display", displayName);


				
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
	
	/**
	 * Sends "EDIDQuery mem<slot>" and waits for the response, as EDID:Query does. Returns true only for a non-null
	 * reply other than "command FAILED" (case-insensitive), and appends that reply, trimmed, to
	 * result. A null reply leaves result untouched.
	 */
	public static boolean execute(int slot, StringBuilder result)
	{
		boolean retVal = false;
		
        String newcommand = String.format("EDIDQuery mem%d", slot);
        
        // The wait flag is set before execute so that the call returns the device's reply.
        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
        com1.setWaitForResponse(true);
        String res = com1.execute(null, null);

		if (res != null)
		{
			res = res.trim();
			if (!res.equalsIgnoreCase("command FAILED"))
			{
				retVal = true;
				result.append(res);
			}
		}
        return retVal;
				
	}

	/**
	 * Integer.MIN_VALUE matches neither 1 nor 2, so unparsable input falls to the unknown-slot
	 * message.
	 */
	private int getInt(String str)
	{
		int retval = Integer.MIN_VALUE;
		try
		{
			retval = Integer.parseInt(str);
		} catch (NumberFormatException nfe)
		{
			// not a number, keep Integer.MIN_VALUE
		}
		return retval;
	}	
	
}
