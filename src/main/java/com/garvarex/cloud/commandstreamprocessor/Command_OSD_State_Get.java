/*
 * Reports whether the OSD overlay is shown, reading the boolean from the shared device state.
 * Human output is a sentence and JSON output is {"result":{"state":true|false}}. Any parameters
 * produce an "Incorrect number of parameters" error.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_OSD_State_Get implements ICommand {
	@Override
	public String getName() { return "OSD:State:Get"; }

	@Override
	public String getDescription() { return "Get the state of the OSD Overlay"; }

	@Override
	public String getFingerprint() { return "OSD:State:Get"; }

	@Override
	public String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("OSD:State:Get\n");
		sb.append("    " + "return state\n");
		String help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		// The command takes no arguments, and a null array is rejected as well.
		if( null != params && 0 == params.length ) {
			boolean state = Context.devicestate.GetOSDShowState();
			if( StreamContext.OutputMode.HUMAN == context.mode_output ) {				
				StringBuffer sb = new StringBuffer();
				String value = "";
				sb.append(String.format("OSD State is %s",state?"enabled":"disabled"));
				result = sb.toString();
			} else if( StreamContext.OutputMode.JSON == context.mode_output ) {
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				jresult.put("state", state );
				jobj.put("result", jresult );
				if( context.pretty ) { result = jobj.toString(3); }
				else {                 result = jobj.toString();   }
			}
		} else {
			// Every mode other than HUMAN, including unknown ones, gets the JsonErrObject error
			// response.
			if( StreamContext.OutputMode.HUMAN == context.mode_output ) {
				result = "Incorrect number of parameters";
			}
			else {
				JsonErrObject jsonErr = new JsonErrObject();
				result = jsonErr.getResponse("Incorrect number of parameters");
			}
		}
		return result;
	}

}
