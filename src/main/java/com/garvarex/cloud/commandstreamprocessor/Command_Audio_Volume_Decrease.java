package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

/**
 * Lowers the master volume held in device state. No internal device command is sent here.
 */
public class Command_Audio_Volume_Decrease implements ICommand {

	@Override
	public String getName() {
		return "Audio:Volume:Decrease";
	}

	@Override
	public String getDescription() {
		return "Decrease audio volume by specified increment";
	}

	@Override
	public String getFingerprint() {
		return "Audio:Volume:Decrease <[1 - 80]>";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("Audio:Volume:Decrease <increment>");
		sb.append("\n");
		sb.append("    increment:\n");
		sb.append("        from 1 to 80 [db]");

		help = sb.toString();
		return help;
	}

	// execute function on the basic form
	public static boolean execute(int increment) {
		boolean retval = false;

		String result = "";

		// The 1 to 80 range is enforced again here for direct callers. Out-of-range increments
		// return false and leave state untouched.
		if ((increment < 1)||(increment > 80)) {
			//user has input an invalid increment value
			//will simply return false
		}else{
			//user has input a valid increment value and the decrease of volume will succeed

			int inc = increment;

			//update the stored audio state, clamped at -80
			DeviceState.Audio audio = Context.devicestate.GetAudio();
			
			// For example, a volume of -75 with an increment of 10 becomes -80, not -85.
			audio.mastervolume = Math.max(-80, audio.mastervolume - inc);
			
			Context.devicestate.SetAudio(audio);
			
			//mark as success
			retval = true;

		
		}

		return retval;
	}

	// execute function on the request form
	@Override
	public String execute(StreamContext context, String[] params) {

		String result = "";
		boolean valid = false;
		int volume = 0;
		int inc = 1;

		// With no parameter the volume drops by 1, the default of inc. Null or more than one
		// parameter is invalid.
		if (params != null && params.length <= 1) {
			// check for valid params
			if(params.length == 1){
				//user has specified a volume increment
				//let's determine if this is valid
				try {
					inc = Integer.parseInt(params[0]);
					// An out-of-range increment leaves valid false, so the request answers
					// "Command FAILED" rather than "Failed".
					if ((inc >= 1)&&(inc <= 80)){
						valid = true;
					}
				} catch (NumberFormatException e) {
					// not a number
					valid = false;
				}
			}else{
				//user has invoked the command without specifying volume increment
				valid = true;
			}

		}

		if (valid) {
			//volume increment specified is valid
			boolean response = execute(inc);
			
			// The volume is read back after the change, so the reply shows the clamped value.
			volume = Context.devicestate.GetAudio().mastervolume;
			
			if (context.mode_output == StreamContext.OutputMode.HUMAN) {
				StringBuffer sb = new StringBuffer();
				if (response) {
					sb.append("Success\n");
					sb.append(String.format("Volume = %d", volume));
				} else {
					sb.append("Failed");
				}

				result = sb.toString();
			} else if (context.mode_output == StreamContext.OutputMode.JSON) {
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();

				jobj.put("result", jresult);

				jresult.put("success", response);
				jresult.put("volume", volume);

				if (context.pretty) {
					result = jobj.toString(3);
				} else {
					result = jobj.toString();
				}
			}
		} else {
			// failed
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

		return result;
	}
}
