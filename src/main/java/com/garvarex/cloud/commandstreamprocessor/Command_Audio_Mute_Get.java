/*
 * Reports whether the analog and HDMI audio outputs are muted. The static execute sends one
 * internal query per output, analog first, reads the third space-separated token of each reply and
 * fills an Audio_GetOutputMuteResponse. The request-form execute accepts no parameters, calls it,
 * and renders the two flags as text or JSON according to the stream context. The two queries share
 * no state.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONObject;

public class Command_Audio_Mute_Get implements ICommand {

	/**
	 * Plain result holder; both flags default to false, which is also what a caller sees when a
	 * reply cannot be parsed.
	 */
	public static class Audio_GetOutputMuteResponse {
		public boolean analog;
		public boolean hdmi;
	}

	@Override
	public String getName() {
		return "Audio:Mute:Get";
	}

	@Override
	public String getDescription() {
		return "Get the Mute status of the output Audio";
	}
	@Override
	public String getFingerprint() {
		return "Audio:Mute:Get";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		
		sb.append("Audio:Mute:Get\n");
		sb.append("\n");
		sb.append("    returns:\n");
		sb.append("        The Ouptut Mute status of\n");
		sb.append("            - HDMI\n");
		sb.append("            - Analog\n");
		
		help = sb.toString();
		return help;
	}

	//execute function on the basic form
	//will return the mute status for the analog and hdmi outputs
	static Audio_GetOutputMuteResponse execute() {
		Audio_GetOutputMuteResponse retval = new Audio_GetOutputMuteResponse();
		String aresult = "";
		String hresult = "";

		String anewcommand = String.format("GetOutputAudioMute analog");
		Command_InternalCommand acom = new Command_InternalCommand(anewcommand);
		aresult = acom.execute(null, null);

		String hnewcommand = String.format("GetOutputAudioMute hdmi");
		Command_InternalCommand hcom = new Command_InternalCommand(hnewcommand);
		hresult = hcom.execute(null, null);

		// Only the third token counts: a reply like "Command FAILED" splits into two tokens, so
		// analog stays false rather than raising an error.
		String[] aparts = aresult.split(" ");
		if (aparts != null && aparts.length > 2) {
			//on return true
			//off return false
			retval.analog = aparts[2].equalsIgnoreCase("on");
		}
		
		String[] hparts = hresult.split(" ");
		if (hparts != null && hparts.length > 2) {
			//on return true
			//off return false
			retval.hdmi = hparts[2].equalsIgnoreCase("on");
		}

		return retval;
	}
	
	//execute function on the request form
	@Override
	public String execute(StreamContext context, String[] params) {
		
		String result = "";
		boolean valid = false;
		
		// A null array or any argument at all makes the command invalid; only a bare
		// "Audio:Mute:Get" runs the queries.
		if (params != null && params.length == 0) {
			valid = true;
		}
		
		if (valid) {
			Audio_GetOutputMuteResponse response = execute();
			if (context.mode_output == StreamContext.OutputMode.HUMAN) {
				// Human form prints two lines, for example "analog = On" then "hdmi = Off", with
				// no trailing newline.
				StringBuffer sb = new StringBuffer();
				String value = "";
				sb.append("analog = ");
				if(response.analog){
					sb.append("On\n");
				}else{
					sb.append("Off\n");
				}
				sb.append("hdmi = ");
				if(response.hdmi){
					sb.append("On");
				}else{
					sb.append("Off");
				}
				

				result = sb.toString();
			} else if (context.mode_output == StreamContext.OutputMode.JSON) {
				// JSON form nests the flags as
				// {"result":{"outputmute":{"analog":true,"hdmi":false}}}; pretty output indents by
				// three spaces.
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONObject jaudiomute = new JSONObject();
				
				jobj.put("result", jresult);
				jresult.put("outputmute",jaudiomute);
				jaudiomute.put("analog", response.analog);
				jaudiomute.put("hdmi", response.hdmi);

				if (context.pretty) {
					result = jobj.toString(3);
				} else {
					result = jobj.toString();
				}
			}
		} else {
			//failed
			if (context.mode_output == StreamContext.OutputMode.HUMAN) {
				StringBuffer sb = new StringBuffer();
				sb.append("Command FAILED");
				result = sb.toString();
			} else if (context.mode_output == StreamContext.OutputMode.JSON) {
				JSONObject jobj = new JSONObject();
				JSONObject jerror = new JSONObject();
				
				jobj.put("error", jerror);
				jerror.put("success", false);

				if (context.pretty) {
					result = jobj.toString(3);
				} else {
					result = jobj.toString();
				}
			}

		}
		
		// An output mode other than HUMAN or JSON falls through every branch and returns the empty
		// string.
		return result;
	}
}
