package com.garvarex.cloud.commandstreamprocessor;

public class Command_EDID_Query implements ICommand
{
    final boolean DEBUG=true;
	
    public static StreamContext ct=null;
    
	@Override
	public String getName()
	{
		return "EDID:Query";
	}

	@Override
	public String getDescription()
	{
		return "Query the monitor name of a EDID profile saved in mem1 or mem2";
	}

	@Override
	public String getFingerprint()
	{
		return "EDID:Query <1> or <2>";
	}

	@Override
	public String getHelp()
	{
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("EDID:Query\n");
		sb.append("\n");
		sb.append("    returns:  \"display name\" \n");
		help = sb.toString();
		return help;
	}
	
	/**
	 * Queries the profile slot that the first parameter names, mem1 when none is given. When a
	 * context is given, the reply is also printed with a leading space. The trimmed reply is
	 * returned.
	 */
	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = null;
		
		Command_InternalCommand com1 = new Command_InternalCommand("EDIDQuery mem" + ((params != null && params.length > 0) ? params[0] : "1"));
		
		result = com1.execute(null, null).trim();
		
		StringBuilder sb = new StringBuilder();
		sb.append(new StringBuilder(" ").append(result).append("\n").toString());
		
		if (context != null) 
		{
			context.out.println(sb.toString());
		}
		
		return result;
	}

}
