/*
 * Collects the state of inputs 0 to 4 by sending "GetInputState <n>" as an internal command for
 * each one. The static execute turns each trimmed reply into true when it equals "true" (ignoring
 * case) and false otherwise. The stream execute joins the untrimmed replies into a bracketed,
 * comma-separated string.
 */
package com.garvarex.cloud.commandstreamprocessor;

import java.util.LinkedList;
import java.util.List;

public class Command_GetInputStates implements ICommand
{

	@Override
	public String getName()
	{
		return "GetInputStates";
	}

	@Override
	public String getDescription()
	{
		return "Return the state of all inputs";
	}

	@Override
	public String getFingerprint()
	{
		return "GetInputStates <input>";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GetInputStates\n");
		sb.append("    returns set of [true | false]\n");
		String help = sb.toString();
		return help;
	}

	
	public static List<Boolean> execute()
	{
		List<Boolean> retval = new LinkedList<Boolean>();
		
		for (int channel = 0; channel < 5; channel++)
		{
		    // Each case assigns channel its own value, so the loop counter is left unchanged.
		    switch (channel)
            {
                case 0: channel = 0; break; 
                case 1: channel = 1; break; 
                case 2: channel = 2; break; 
                case 3: channel = 3; break; 
                case 4: channel = 4; break; 
            }
		    
		    
	        String result = "";

	        String newcommand = String.format("GetInputState %d", channel);
	        
	        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
	        result = com1.execute(null, null);

			// A null reply adds nothing. The list can then hold fewer than five entries, and list
			// positions no longer match channel numbers.
			if (result != null)
			{
				result = result.trim();
				if (result.equalsIgnoreCase("true"))
				{
					retval.add(true);
				}
				else
				{
					retval.add(false);
				}
			}

		}
		
        return retval;
				
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = "[";

		for (int channel = 0; channel < 5; channel++)
		{
		    switch (channel)
            {
                case 0: channel = 0; break; 
                case 1: channel = 1; break; 
                case 2: channel = 2; break; 
                case 3: channel = 3; break; 
                case 4: channel = 4; break; 
            }
		    
	        String newcommand = String.format("GetInputState %d", channel);
	        
	        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
	        // Replies are appended untrimmed, and string concatenation turns a null reply into
	        // "null". Example output: "[true, false, true, true, false]".
	        result += com1.execute(context, params);
	        // The separator is left out after the last channel, 4.
	        if (channel != 4) result += ", ";
		}
		
		result += "]";
		
        return result;
				
	}

}
