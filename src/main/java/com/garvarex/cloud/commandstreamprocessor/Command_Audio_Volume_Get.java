/*
 * Reads the current output volume in dB. The static execute sends the internal command
 * "SetAudioVolume sta", takes the third space-separated token on the first line of the reply, and
 * converts it from an unsigned 32-bit reading to a signed int. The request-form execute takes no
 * arguments and reports that number as text or as a JSON value with units.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONObject;

public class Command_Audio_Volume_Get implements ICommand {

	@Override
	public String getName() {
		return "Audio:Volume:Get";
	}

	@Override
	public String getDescription() {
		return "Get the Volume of the output";
	}
	@Override
	public String getFingerprint() {
		return "Audio:Volume:Get";
	}

	@Override
	public String getHelp() {
		String help = "";
		StringBuffer sb = new StringBuffer();
		
		sb.append("Audio:Volume:Get\n");
		sb.append("\n");
		sb.append("    returns:\n");
		sb.append("        The Volume in units of dB");
		
		help = sb.toString();
		return help;
	}

	//execute function on the basic form
	//will return the output volume in dB
	static int execute() {
		int retval = 0;
		
		String newcommand = String.format("SetAudioVolume sta");
		Command_InternalCommand acom = new Command_InternalCommand(newcommand);
		
		String result = acom.execute(null, null);
		
		String zp[] = result.split("\n");
		String[] parts = zp[0].split(" ");
		if(parts != null && parts.length >= 3){
			long holder = Long.parseLong(parts[2]);
			
			// value is reported as unsigned 32 bit, convert to signed
			if(holder > Math.pow(2,31)){
				holder -= Math.pow(2, 32);
			}

			retval = (int)holder;
		}
		
		return retval;
	}
	
	//execute function on the request form
	@Override
	public String execute(StreamContext context, String[] params) {
		
		String result = "";
		boolean valid = false;
		
		if (params != null && params.length == 0) {
			valid = true;
		}
		
		if (valid) {
			int response = execute();
			if (context.mode_output == StreamContext.OutputMode.HUMAN) {
				StringBuffer sb = new StringBuffer();
				
				sb.append("volume = ");
				sb.append(response);
				
				result = sb.toString();
			} else if (context.mode_output == StreamContext.OutputMode.JSON) {
				// JSON nests the reading as {"result":{"volume":{"value":-10,"units":"dB"}}}; the
				// human form is just "volume = -10".
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONObject jaudiomute = new JSONObject();
				
				jobj.put("result", jresult);
				jresult.put("volume",jaudiomute);
				jaudiomute.put("value", response);
				jaudiomute.put("units", "dB");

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
		
		return result;
	}
}
