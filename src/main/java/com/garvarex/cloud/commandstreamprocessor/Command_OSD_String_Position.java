/*
 * Checks an on-screen-display string slot (0 to 15) and an x,y position (0 to 1920, 0 to 1080). It
 * then issues the same "OSDPositionStri" internal command twice, first with a leading 1 and then
 * with a leading 0, using one-based coordinates. The static execute is for in-process callers and
 * fails silently. The stream execute parses three text tokens and returns its outcome as a string.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_OSD_String_Position implements ICommand {
	@Override
	public String getName() {
		return "OSD:String:Position";
	}

	@Override
	public String getDescription() {
		return "Position a particular string";
	}

	@Override
	public String getFingerprint() {
		return "OSD:String:Position <index> <x> <y>";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("OSD:String:Position <index> <x> <y>\n");
		sb.append("    index   = [0 - 15]\n");
		sb.append("    x       = [0 - 1920]\n");
		sb.append("    y       = [0 - 1080]\n");
		String help=sb.toString();
		return help;
	}
	
	/**
	 * An out-of-range argument means nothing is sent and no signal is given; both sends are set
	 * not to wait for a response.
	 */
	public static void execute(int index,int x,int y){
		boolean valid=true;

		// check index
		if(index<0||index>15){
			valid=false;
		}
		
		// check x
		if(x<0||x>1920){
			valid=false;
		}
		
		// check y
		if(y<0||y>1080){
			valid=false;
		}
		
		if(valid){
			// Send command 1
			String newcommand=String.format("OSDPositionStri 1 %d %d %d",index,x+1,y+1);
			Command_InternalCommand com1=new Command_InternalCommand(newcommand);
			com1.setWaitForResponse(false);
			com1.execute(null, null);
			
			// Send command 2
			String newcommand2=String.format("OSDPositionStri 0 %d %d %d",index,x+1,y+1);
			Command_InternalCommand com2=new Command_InternalCommand(newcommand2);
			com2.setWaitForResponse(false);
			com2.execute(null, null);
		}
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result="";
		// A null array or any count other than three returns the empty string.
		if(params!=null&&params.length==3){
			int index=0;
			int x=1;
			int y=1;
			boolean valid=true;
			// Each check runs only while the earlier ones passed, so later tokens are not parsed
			// once a value is out of range. For example, index "20" with x "abc" gives "Command
			// FAILED", not "Invalid Parameter".
			try{
				// check index
				if(valid){
					// parseUnsignedInt throws on a leading minus sign, and values above
					// Integer.MAX_VALUE wrap to negative ("4294967295" gives -1), which the
					// lower-bound check then rejects.
					index=Integer.parseUnsignedInt(params[0]);
					if(index<0||index>15){
						valid=false;
					}
				}
				
				// check x
				if(valid){
					x=Integer.parseUnsignedInt(params[1]);
					if(x<0||x>1920){
						valid=false;
					}
				}
				
				// check y
				if(valid){
					y=Integer.parseUnsignedInt(params[2]);
					if(y<0||y>1080){
						valid=false;
					}
				}
				
				if(valid){
					// Send command
					String newcommand=String.format("OSDPositionStri 1 %d %d %d",index,x+1,y+1);
					Command_InternalCommand com1=new Command_InternalCommand(newcommand);
					
					// The leading-1 form's reply becomes the result; the leading-0 form follows without
					// waiting, as in the static helper.
					result=com1.execute(context,params);
					Command_InternalCommand com2=new Command_InternalCommand(String.format("OSDPositionStri 0 %d %d %d",index,x+1,y+1));
					com2.setWaitForResponse(false);
					com2.execute(null, null);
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
