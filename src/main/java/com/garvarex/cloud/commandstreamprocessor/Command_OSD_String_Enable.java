/*
 * Enables or disables one of 16 OSD text strings by sending "OSDEnableString <channel> <index>
 * on|off" as an internal command, once for video channel 1 and then for channel 0. The static
 * execute serves callers that already hold integers. The stream execute parses and checks two text
 * arguments first.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_OSD_String_Enable implements ICommand {
	@Override
	public String getName() { return "OSD:String:Enable"; }

	@Override
	public String getDescription() { return "Enable / Disable a particular string"; }

	@Override
	public String getFingerprint() { return "OSD:String:Enable <index> <enable>"; }

	@Override
	public String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("OSD:String:Enable <index> <enable>\n");
		sb.append("    " + "index   = [0 - 15]\n");
		sb.append("    " + "enable  = [0, 1]\n");
		String help = sb.toString();
		return help;
	}

	/**
	 * Out-of-range input does nothing and reports nothing. Both commands are sent with waiting for
	 * a response turned off, and their results are ignored.
	 */
	public static void execute(int index, int enable) {

		boolean valid = true;
		if( index < 0 || index > 15 ) { valid = false; } 
		else if( enable < 0 || enable > 1 ) { valid = false; }
		
		if( valid ) {
			int videoChannel = 1;
			// For example, index 3 with enable 1 sends "OSDEnableString 1 3 on" and then
			// "OSDEnableString 0 3 on".
			String newcommand   = String.format("OSDEnableString %d %d %s", videoChannel, index, (enable==1) ? "on" : "off");
			Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
			com1.setWaitForResponse(false);
			com1.execute(null,null);

			videoChannel = 0;
			String newcommand2  = String.format("OSDEnableString %d %d %s", videoChannel, index, (enable==1) ? "on" : "off");
			Command_InternalCommand com2 = new Command_InternalCommand(newcommand2);
			com2.setWaitForResponse(false);
			com2.execute(null,null);			
		}
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		// A null array or any count other than two returns "".
		if( null != params && 2 == params.length ) {
			int index = 0;
			int enable = 1;
			boolean valid = true;
			try { 
				if( valid ) {
					// The enable value is parsed only if the index passes. So "20 x" returns
					// "Command FAILED", while "x 1" returns "Invalid Parameter" from the catch.
					index = Integer.parseUnsignedInt(params[0]); 
					if( index < 0 || index > 15 ) { valid = false; } 
					else valid = true;
				}
				if( valid ) {
					enable = Integer.parseUnsignedInt(params[1]);
					if( enable < 0 || enable > 1 ) { valid = false; } 
					else valid = true;
				}
			
				if( valid ) {
					int videoChannel = 1;
					String newcommand   = String.format("OSDEnableString %d %d %s", videoChannel, index, (enable==1) ? "on" : "off");
					Command_InternalCommand com1 = new Command_InternalCommand(newcommand);					
					// Both internal commands receive the caller's context and original params.
					// result is overwritten, so only channel 0's reply is returned.
					result = com1.execute(context,params);

					videoChannel = 0;
					String newcommand2  = String.format("OSDEnableString %d %d %s", videoChannel, index, (enable==1) ? "on" : "off");
					Command_InternalCommand com2 = new Command_InternalCommand(newcommand2);					
					result = com2.execute(context,params);
					
				} else {
					result = "Command FAILED";			
				}
			} catch (NumberFormatException e) { 
				result = String.format("Invalid Parameter");
			}
		}
		
		return result;
	}

}
