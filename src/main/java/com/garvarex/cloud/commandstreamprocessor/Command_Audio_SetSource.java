/*
 * Chooses where the audio on the HDMI output comes from: the digital media input or the analog
 * input port. The request-form execute maps its single argument to an Option and calls the static
 * execute. That method translates the option into a device token, logs and sends a SetAudioSource
 * internal command, and on a non-failure reply stores the option in the dictionary. The result is
 * reported as Success/Failed text or JSON.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Audio_SetSource implements ICommand {

	/**
	 * Declared options; the internal command never sees these names, only the tokens the static
	 * execute maps them to.
	 */
	public enum Option {
		DIGITAL,
		ANALOG,
	}

	@Override
	public String getName() {
		return "Audio:SetSource";
	}

	@Override
	public String getDescription() {
		return "Set the Audio source for the HDMI output";
	}

	@Override
	public String getFingerprint() {
		return "Audio:SetSource < digital | analog>";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("Audio:SetSource <option>");
		sb.append("\n");
		sb.append("    option:\n");
	    sb.append("        digital - Audio source from current media input port\n");
	    sb.append("        analog  - Audio source from andlog \"Audio in\" port\n");
	    
		help = sb.toString();
		return help;
	}

	// execute function on the basic form
	public static boolean execute(Option option) {
		boolean retval = false;

		String result = "";
		
		String param_option = "digital";
		// ANALOG is sent as "adc" and DIGITAL as "i2s"; the "digital" initial value is only left
		// in place when option is null.
		if(option == Option.ANALOG){
			param_option = "adc";
		}else if(option == Option.DIGITAL){
			param_option = "i2s";
		}

		String newcommand = String.format("SetAudioSource %s", param_option);
		
		// The exact command string is logged before it runs, so the log shows what was sent even
		// if the command then fails.
		Context.log.info(newcommand);
		
		Command_InternalCommand com1 = new Command_InternalCommand(
				newcommand);
		result = com1.execute(null, null);

		if (result != null) {
			result = result.trim();
			if (result.equalsIgnoreCase("command FAILED")) {
				// man failed
			} else {
				// man succeeded

				Context.dictionary.WriteNode("features/audio/source", option.toString());

				retval = true;
			}
		}
		
		return retval;	
	}	

	
	// execute function on the request form
	@Override
	public String execute(StreamContext context, String[] params) {

		String result = "";
		Option param_option = Option.DIGITAL;
		boolean valid = false;

		if (params != null && params.length == 1) {
			// any other value keeps the digital default

			if(params[0].equalsIgnoreCase("analog")){
				param_option = Option.ANALOG;
			}else if(params[0].equalsIgnoreCase("digital")){
				param_option = Option.DIGITAL;
			}
			// Validity depends only on there being one argument; an unknown word still runs the
			// command, so only a null, empty or longer argument list yields "Command FAILED".
			valid = true;
			
		}

		if (valid) {
			boolean response = execute(param_option);
			if (context.mode_output == StreamContext.OutputMode.HUMAN) {
				StringBuffer sb = new StringBuffer();
				if (response) {
					sb.append("Success");
				} else {
					sb.append("Failed");
				}

				result = sb.toString();
			} else if (context.mode_output == StreamContext.OutputMode.JSON) {
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();

				jobj.put("result", jresult);

				jresult.put("success", response);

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
