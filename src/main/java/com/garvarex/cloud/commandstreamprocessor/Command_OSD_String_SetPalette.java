/*
 * Checks a palette slot (0 to 31) and an 8-bit-per-channel colour, packs the colour into 16-bit
 * RGB565, and issues "OSDSetStringPal" with the slot and the packed value. The static execute
 * sends the leading-1 and leading-0 forms without waiting and fails silently. The stream execute
 * parses four tokens, sends only the leading-1 form and returns its reply, or else "Command
 * FAILED" or "Invalid Parameter".
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_OSD_String_SetPalette implements ICommand {
	@Override
	public String getName() {
		return "OSD:String:SetPalette";
	}

	@Override
	public String getDescription() {
		return "Set a single palette entry";
	}

	@Override
	public String getFingerprint() {
		return "OSD:String:SetPalette <index> <r> <g> <b>";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("OSD:String:SetPalette <index> <r> <g> <b>\n");
		sb.append("    index   = [0 - 31]\n");
		sb.append("    r       = [0 - 255]\n");
		sb.append("    g       = [0 - 255]\n");
		sb.append("    b       = [0 - 255]\n");
		String help=sb.toString();
		return help;
	}
	
	/**
	 * Every range check runs, and nothing is sent if any of them fails.
	 */
	public static void execute(int index,int r,int g,int b){
		boolean valid=true;
		
		// check index
		if(index<0||index>31){
			valid=false;
		}
		
		// check r
		if(r<0||r>255){
			valid=false;
		}
		
		// check g
		if(g<0||g>255){
			valid=false;
		}
		
		// check b
		if(b<0||b>255){
			valid=false;
		}
		
		if(valid){
			// Translate RGB888 to RGB565
			int rgb565=(b>>3)|((g>>2)<<5)|((r>>3)<<11);
			
			// Send command1
			String newcommand=String.format("OSDSetStringPal 1 %d %d",index,rgb565);
			Command_InternalCommand com1=new Command_InternalCommand(newcommand);
			com1.setWaitForResponse(false);
			com1.execute(null, null);
			
			// Send command2
			String newcommand2=String.format("OSDSetStringPal 0 %d %d",index,rgb565);
			Command_InternalCommand com2=new Command_InternalCommand(newcommand2);
			com2.setWaitForResponse(false);
			com2.execute(null, null);
		}

	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result="";
		// Exactly four tokens are required; otherwise the empty string is returned.
		if(params!=null&&params.length==4){
			int index=0;
			int r=0;
			int g=0;
			int b=0;
			boolean valid=true;
			try{
				// check index
				if(valid){
					index=Integer.parseUnsignedInt(params[0]);
					if(index<0||index>31){
						valid=false;
					}
				}
				
				// check r
				if(valid){
					r=Integer.parseUnsignedInt(params[1]);
					if(r<0||r>255){
						valid=false;
					}
				}
				
				// check g
				if(valid){
					g=Integer.parseUnsignedInt(params[2]);
					if(g<0||g>255){
						valid=false;
					}
				}
				
				// check b
				if(valid){
					b=Integer.parseUnsignedInt(params[3]);
					if(b<0||b>255){
						valid=false;
					}
				}

				if(valid){
					// Translate RGB888 to RGB565
					int rgb565=(b>>3)|((g>>2)<<5)|((r>>3)<<11);
					
					// Send command1
					String newcommand=String.format("OSDSetStringPal 1 %d %d",index,rgb565);
					Command_InternalCommand com1=new Command_InternalCommand(newcommand);
					// The wait setting is left at its default here, and the call's return value
					// becomes this command's result.
					result=com1.execute(context,params);
				}
				else{
					result=String.format("Command FAILED");
				}
			}
			catch(NumberFormatException e){
				result=String.format("Invalid Parameter");
			}
		}
		return result;
	}

}
