/*
 * Reads the relay pulse duration from Context.devicestate and reports it as text, or as JSON under
 * "result", according to the session's output mode. The command takes no parameters.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Relay_Pulse_Duration_Get implements ICommand {
	@Override
	public String getName() {
		return "Relay:PulseDuration:Get";
	}

	@Override
	public String getDescription() {
		return "Return the time in seconds for the relay pulse [ 1 - 60 ]";
	}

	@Override
	public String getFingerprint() {
		return "Relay:PulseDuration:Get";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("Relay:PulseDuration:Get\n");
		sb.append("    returns duration\n");
		String help=sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params){
		String result="";
		boolean valid=false;
		
		int input=0;

		// check input length
		if(params!=null&&params.length==0){
				int duration = Context.devicestate.GetRelayPulseDuration();
				
				// Success
				// english
				if(context.mode_output==StreamContext.OutputMode.HUMAN){
					StringBuffer sb=new StringBuffer();
					String value="";
					// For example, a duration of 5 gives "Relay Pulse Duration is 5".
					sb.append("Relay Pulse Duration is "+duration);
					result=sb.toString();
				}
				// json
				else if(context.mode_output==StreamContext.OutputMode.JSON){
					JSONObject jobj=new JSONObject();
					JSONObject jresult=new JSONObject();
					
					jresult.put("duration",duration);
					jobj.put("result",jresult);
					
					if(context.pretty){
						// Pretty output indents nested JSON by three spaces per level.
						result=jobj.toString(3);
					}
					else{
						result=jobj.toString();
					}
				}
		}
		else{
			// Failed
			// english
			if(context.mode_output==StreamContext.OutputMode.HUMAN){
				StringBuffer sb=new StringBuffer();
				sb.append("Command FAILED");
				result=sb.toString();
			}
			// JSON
			else if(context.mode_output==StreamContext.OutputMode.JSON){
				JSONObject jobj=new JSONObject();
				JSONObject jerror=new JSONObject();
				// The JSON failure reply carries no message, only "error": {"success": false}.
				jobj.put("error", jerror);
				jerror.put("success",false);

				if(context.pretty){
					result=jobj.toString(3);
				}
				else{
					result=jobj.toString();
				}
			}
		}
		
		// A mode other than HUMAN or JSON matches neither branch and returns the empty string.
		return result;
	}
}
