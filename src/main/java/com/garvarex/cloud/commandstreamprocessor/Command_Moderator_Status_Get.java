/*
 * Reads the moderator-mode status text from the shared device state and returns it to a command
 * stream. For human output the text is returned as is; for JSON output it is wrapped in a JSON-RPC
 * 2.0 object under "moderator". The status text must itself parse as a JSON object for both the
 * JSON reply and getEvent to work. getEvent builds the matching event message from the same
 * source.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Moderator_Status_Get implements ICommand {
	@Override
	public String getName() { return "Moderator:Status:Get"; }

	@Override
	public String getDescription() { return "Get status for the Moderator Mode"; }

	@Override
	public String getFingerprint() { return "Moderator:Status:Get"; }

	@Override
	public String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("Moderator:Status:Get\n");
		sb.append("    " + "returns status of Moderator mode\n");
		String help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		// Only an empty, non-null parameter array is accepted. Any parameters, a null array, or an
		// output mode other than HUMAN or JSON leave the result as "".
		if( params != null && 0 == params.length ) {
			
			String Status = Context.devicestate.GetModeratorModeStatus();
			if( StreamContext.OutputMode.HUMAN == context.mode_output ) {
				
				result = Status;
				
			} else if( StreamContext.OutputMode.JSON == context.mode_output ) { 
												
				JSONObject jobj = new JSONObject();
				// org.json throws JSONException here if the status text is not a JSON object.
				JSONObject jstatus = new JSONObject(Status);
				
				jobj.put("jsonrpc","2.0");
				jobj.put("moderator", jstatus );
				
				// toString(3) indents each nested level by three spaces.
				if( context.pretty ) { result = jobj.toString(3); }
				else {                 result = jobj.toString();   }
			}
		}
		return result;
	}

	// this is the event message associated with this "get request"	
	public static String getEvent() {
		String result = "";
						
		JSONObject jobj = new JSONObject();
		JSONObject jresult = new JSONObject();
		String Status = Context.devicestate.GetModeratorModeStatus();
		JSONObject jstatus = new JSONObject(Status);
		
		jobj.put("jsonrpc","2.0");
		// The output is {"jsonrpc":"2.0","event":{"moderator":{...}}}. Unlike execute, the status
		// sits one level deeper and is never pretty-printed.
		jobj.put("event", jresult );
		jresult.put("moderator", jstatus );
		
		result = jobj.toString();
	    
		return result;
	}
	
}
