/*
 * Sets the treble level within -12 to 15 dB. A request carrying one integer argument is parsed and
 * handed to the static execute. That method rejects values outside the range, sends a
 * SetAudioTreble internal command, and on a reply other than the failure text saves the level
 * under features/audio/treble. Text or JSON output is chosen from the stream context.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Audio_SetTreble implements ICommand {
	@Override
	public String getName() {
		return "Audio:SetTreble";
	}

	@Override
	public String getDescription() {
		return "Set the Audio Treble for the HDMI output";
	}

	@Override
	public String getFingerprint() {
		return "Audio:SetTreble <[-12, 15]>";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("Audio:SetTreble <volume>");
		sb.append("\n");
		sb.append("    Treble:\n");
		sb.append("        from -12 to 15 [dB]");

		help = sb.toString();
		return help;
	}

	// execute function on the basic form
	static boolean execute(int volume) {
		boolean retval = false;

		String result = "";

		if (volume >= -12 && volume <= 15) {
			String newcommand = String.format("SetAudioTreble %d", volume);
			Command_InternalCommand com1 = new Command_InternalCommand(
					newcommand);
			result = com1.execute(null, null);

			if (result != null) {
				result = result.trim();
				if (result.equalsIgnoreCase("command FAILED")) {
					// man failed
				} else {
					// man succeeded

					Context.dictionary.WriteInt("features/audio/treble", volume);

					retval = true;
				}
			}
		}

		return retval;
	}

	// execute function on the request form
	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		boolean valid = false;
		int volume = 0;

		// A value like "99" parses and reaches the static execute, which refuses it, so the reply
		// is "Failed"; non-numeric text or a wrong argument count gives "Command FAILED" instead.
		if (params != null && params.length == 1) {
			// check for valid params[0]

			try {
				volume = Integer.parseInt(params[0]);
				valid = true;
			} catch (NumberFormatException e) {
				// not a number
			}
		}

		if (valid) {
			boolean response = execute(volume);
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

				// On success the JSON is {"result":{"success":true}}; the stored level is not
				// echoed back.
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
