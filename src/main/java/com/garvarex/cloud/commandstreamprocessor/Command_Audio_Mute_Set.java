/*
 * Mutes or unmutes one audio output, analog or HDMI. The request-form execute validates two
 * arguments, maps them to an Output and a boolean, and calls the static execute. That method sends
 * a SetOutputAudioMute internal command and, only when the reply is not the failure text, records
 * the new state in the dictionary and in Context.devicestate. The result is reported as
 * Success/Failed text or a JSON success flag.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Audio_Mute_Set implements ICommand {

	/**
	 * Selects the output port; the static execute turns it into the lowercase token used in both
	 * the internal command and the dictionary key.
	 */
	public enum Output {
		ANALOG, HDMI,
	}

	@Override
	public String getName() {
		return "Audio:Mute:Set";
	}

	@Override
	public String getDescription() {
		return "Mute the output volume for \"Analog\" or \"HDMI\"";
	}

	@Override
	public String getFingerprint() {
		return "Audio:Mute:Set <hdmi | analog> <[true, false]>";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("Audio:Mute:Set <output> <value>\n");
		sb.append("\n");
		sb.append("    output:\n");
		sb.append("        analog - operate on the analog audio output port\n");
		sb.append("        hdmi   - operate on the hdmi output port\n");
		sb.append("\n");
		sb.append("    value:\n");
		sb.append("        true   - Mute the selected output port\n");
		sb.append("        false  - Unmute the select output port\n");

		help = sb.toString();
		return help;
	}

	/**
	 * Returns true only when the internal command returned a non-null reply that, once trimmed, is
	 * not "command FAILED" in any case; on failure no stored state changes.
	 */
	public static boolean execute(Output outputdevice, boolean value) {
		boolean retval = false;
		String result = "";
		String param_device = "hdmi";
		String param_value = "off";

		// Device tokens are lowercase ("analog"/"hdmi"), and so is the dictionary key, for example
		// "features/audio/muteanalog".
		if (outputdevice == Output.ANALOG) {
			param_device = "analog";
		} else if (outputdevice == Output.HDMI) {
			param_device = "hdmi";
		}

		// true means muted, so "Audio:Mute:Set hdmi true" sends "SetOutputAudioMute hdmi on".
		param_value = (value) ? "on" : "off";

		String newcommand = String.format("SetOutputAudioMute %s %s",
				param_device, param_value);
		Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
		result = com1.execute(null, null);

		if (result != null) {
			result = result.trim();
			if (result.equalsIgnoreCase("command FAILED")) {
				// man failed
			} else {
				// man succeeded

				String key = String.format("features/audio/mute%s",
						param_device);
				// The dictionary write and the device state update happen only after a successful
				// reply, so both keep the last mute value the device accepted.
				Context.dictionary.WriteBoolean(key, value);
				// the device state reports the same mute
				if (outputdevice == Output.ANALOG) {
					Context.devicestate.audio.muteanalog = value;
				} else {
					Context.devicestate.audio.mutehdmi = value;
				}

				retval = true;
			}
		}

		return retval;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";

		Output param_outputdevice = Output.HDMI;
		boolean param_value = true;
		boolean valid = true;

		// Exactly two arguments are required; the second is only checked once the first names a
		// known output, and both matches ignore case.
		if (params != null && params.length == 2) {
			// check for valid params[0]
			if (params[0].equalsIgnoreCase("analog")) {
				param_outputdevice = Output.ANALOG;
			} else if (params[0].equalsIgnoreCase("hdmi")) {
				param_outputdevice = Output.HDMI;
			} else {
				valid = false;
			}

			if (valid) {
				// let's check params[1]
				if (params[1].equalsIgnoreCase("true")) {
					param_value = true;
				} else if (params[1].equalsIgnoreCase("false")) {
					param_value = false;
				} else {
					valid = false;
				}
			}

		} else {
			valid = false;
		}

		// A well-formed request whose command fails reports "Failed" or success false under
		// "result", while malformed input yields "Command FAILED" or an "error" object.
		if (valid) {
			boolean response = execute(param_outputdevice, param_value);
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
