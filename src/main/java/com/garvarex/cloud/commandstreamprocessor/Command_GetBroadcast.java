/*
 * Reports whether debug broadcasting is on. It sends the internal command "Broadcast sta" and
 * compares the reply, ignoring case, with "Broadcast on". The static execute returns the result as
 * a boolean, and the stream execute returns "on" or "off". Any other reply counts as off.
 */
package com.garvarex.cloud.commandstreamprocessor;

/**
 * GetBroadcast
 * 
 * Returns on or off
 *
 */
public class Command_GetBroadcast implements ICommand
{

	@Override
	public String getName()
	{
		return "GetBroadcast";
	}

	@Override
	public String getDescription()
	{
		return "Get the status of Debug Broadcasting [0, 1]";
	}

	@Override
	public String getFingerprint()
	{
		return "GetBroadcast";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GetBroadcast\n");
		sb.append("    Returns the value - 0 = off\n");
		sb.append("                        1 = on\n");
		String help = sb.toString();
		return help;
	}
	
	public static boolean execute()
	{
		boolean retval = false;
		
        // String.format with no arguments just yields the literal command text.
        String newcommand = String.format("Broadcast sta");
        
        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
        String result = com1.execute(null, null);
        // The reply is not trimmed, so surrounding whitespace makes the comparison fail and the
        // state is reported as off.
        if (result.equalsIgnoreCase("Broadcast on"))
        {
        	retval = true;
        }
        return retval;
				
	}	

	@Override
	public String execute(StreamContext context, String[] params)
	{
		// Neither context nor params is used, and the result is plain text in every output mode.
		String response = "off";
		
        String newcommand = String.format("Broadcast sta");
        
        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
        String result = com1.execute(null, null);
        if (result.equalsIgnoreCase("Broadcast on"))
        {
        	response = "on";
        }
       
        return response;
	}

}
