/*
 * Fetches the list of MAC addresses for the network interfaces by issuing the internal command
 * "RAtlMac" and splitting its reply into one trimmed entry per line. The static execute does the
 * fetch for other callers. The stream execute formats that list as numbered text lines or as a
 * JSON array under result.macs.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONArray;
import org.json.JSONObject;

public class Command_Net_MACs_Get implements ICommand {
	@Override
	public String getName() { return "Net:MACs:Get"; }

	@Override
	public String getDescription() { return "Returns Set of MACs to use on network interfaces"; }

	@Override
	public String getFingerprint() { return "Net:MACs:Get"; }

	@Override
	public String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("Net:MACs:Get\n");
		sb.append("    " + "Returns Set of MACs to use on network interfaces\n");
		String help = sb.toString();
		return help;
	}

	/**
	 * The reply is split on "\n" and each piece trimmed, so "\r" endings are removed too. An empty
	 * reply yields an array holding one empty string, not an empty array.
	 */
	public static String[] execute() {
		String newcommand = String.format("RAtlMac");		
		// create the command to process me
		Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
		String val = com1.execute(null, null);
		String[] retval = val.split("\n");
		for( int i = 0; i < retval.length; i++ ) {
			retval[i] = retval[i].trim();
		}		
		return retval;
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		// Only an empty, non-null parameter array runs the command; otherwise the result is "".
		if( null != params && 0 == params.length ) {
			String[] macs = execute();
			if( StreamContext.OutputMode.HUMAN == context.mode_output ) {				
				for( int i = 0; i < macs.length; i++ ) {				
					// Human lines are numbered from 0, e.g. "0 = " followed by the first MAC.
					result += String.format("%d = %s\n", i, macs[i] );
				}
			} else if( StreamContext.OutputMode.JSON == context.mode_output ) {
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONArray  jmacs = new JSONArray();
				
				jobj.put("result", jresult );
				jresult.put("macs", jmacs );
				
				for( int i = 0; i < macs.length; i++ ) {
					jmacs.put(macs[i]);
				}
				
				if( context.pretty ) { result = jobj.toString(3); }
				else {                 result = jobj.toString();   }				
			}
									
		}
		return result;
	}

}
