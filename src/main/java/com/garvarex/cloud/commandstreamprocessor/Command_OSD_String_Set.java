/*
 * Checks a string slot's colours, background alpha, size multiplier and text, and scales the alpha
 * from 0..1 to an integer 0..7. It then issues "OSDSetString" twice, with a leading 1 and then a
 * leading 0, carrying the same fields. The static execute takes typed values and drops invalid
 * input silently. The stream execute parses tokens, joins all trailing tokens into the text, and
 * reports "Command FAILED" for range errors or "Invalid Parameter" for unparsable numbers.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_OSD_String_Set implements ICommand {
	@Override
	public String getName() {
		return "OSD:String:Set";
	}

	@Override
	public String getDescription() {
		return "Set the display properties of a string";
	}

	@Override
	public String getFingerprint() {
		return "OSD:String:Set <index> <fgcolor> <bgcolor> <bgalpha> <mult> <string>";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("OSD:String:Set <index> <fgcolor> <bgcolor> <bgalpha> <mult> <string>\n");
		sb.append("    index   = [0 - 15]\n");
		sb.append("    fgcolor = [0 - 31]\n");
		sb.append("    bgcolor = [0 - 31]\n");
		sb.append("    bgalpha = [0 - 1]\n");
		sb.append("    mult    = [1, 2, 4]\n");
		sb.append("    string  = The text of the string\n");
		String help=sb.toString();
		return help;
	}

	/**
	 * The text must be 1 to 63 characters. Every check runs even after an earlier one fails, and
	 * only the final flag decides whether anything is sent.
	 */
	public static void execute(int index, int fgcolor, int bgcolor, double bgalpha, int mult, String text){
		boolean valid=true;

		// check index
		if(index<0||index>15){
			valid=false;
		}
		
		// check fgcolor
		if(fgcolor<0||fgcolor>31){
			valid=false;
		}
		
		// check bgcolor
		if(bgcolor<0||bgcolor>31){
			valid=false;
		}
		
		// check bgalpha (also rejects NaN)
		if(!(bgalpha>=0 && bgalpha<=1)){
			valid=false;
		}
		
		// check mult
		if(mult!=1&&mult!=2&&mult!=4){
			valid=false;
		}
				
		// check text
		if(text==null||text.isEmpty()){
			valid=false;
		}
		
		// check text length
		if(text!=null&&text.length()>63){
			valid=false;
		}
		
		if(valid){
			// The cast truncates: 0.5 gives 3 (from 3.5), 1 gives 7, and any alpha below 1/7 gives
			// 0.
			int bgalphascale=(int) (7*bgalpha);
			
			// Send command
			String newcommand=String.format("OSDSetString 1 %d %d %d %d %d %s",index,fgcolor,bgcolor,bgalphascale,mult,text);
			Command_InternalCommand com1=new Command_InternalCommand(newcommand);
			com1.setWaitForResponse(false);
			com1.execute(null, null);
			
			// Send second command
			String newcommand2=String.format("OSDSetString 0 %d %d %d %d %d %s",index,fgcolor,bgcolor,bgalphascale,mult,text);
			Command_InternalCommand com2=new Command_InternalCommand(newcommand2);
			com2.setWaitForResponse(false);
			com2.execute(null, null);
		}
	}	
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result="";
		// At least six tokens are needed, the sixth onward forming the text; fewer tokens, or a
		// null array, return the empty string.
		if(params!=null&&params.length>5){
			int index=0;
			int fgcolor=1;
			int bgcolor=0;
			float bgalpha=0;
			int bgalphascale=0;
			int mult=1;
			String text="";
			boolean valid=true;
			try{
				// check index
				if(valid){
					index=Integer.parseUnsignedInt(params[0]);
					if(index<0||index>15){
						valid=false;
					}
				}
				
				// check fgcolor
				if(valid){
					fgcolor=Integer.parseUnsignedInt(params[1]);
					if(fgcolor<0||fgcolor>31){
						valid=false;
					}
				}
				
				// check bgcolor
				if(valid){
					bgcolor=Integer.parseUnsignedInt(params[2]);
					if(bgcolor<0||bgcolor>31){
						valid=false;
					}
				}
				
				// check bgalpha (also rejects NaN)
				if(valid){
					// Non-numeric input makes parseFloat throw NumberFormatException, which is
					// caught below and reported as "Invalid Parameter".
					bgalpha=Float.parseFloat(params[3]);
					if(!(bgalpha>=0 && bgalpha<=1)){
						valid=false;
					}
					else{
						bgalphascale=(int) (7.0*bgalpha);
					}
				}
				
				// check mult
				if(valid){
					mult=Integer.parseUnsignedInt(params[4]);
					if(mult!=1&&mult!=2&&mult!=4){
						valid=false;
					}
				}
				
				// get the text
				if(valid){
					// Tokens from index 5 onward are rejoined with one space between each, so
					// trailing tokens "Hello" and "world" become "Hello world". The 63-character
					// limit applies to this joined text.
					StringBuffer sb=new StringBuffer();
					for(int i=5;i<params.length;i++){
						sb.append(params[i]);
						if(i!=params.length-1){
							sb.append(" ");
						}
					}
					text=sb.toString();
					if(text.length()>63){
						valid=false;
					}
				}
				
				if(valid){
					// Send command
					String newcommand=String.format("OSDSetString 1 %d %d %d %d %d %s",index,fgcolor,bgcolor,bgalphascale,mult,text);
					Command_InternalCommand com1=new Command_InternalCommand(newcommand);
					com1.setWaitForResponse(false);
					// The return value of the leading-1 send becomes this command's result, even
					// though that send is set not to wait for a response.
					result=com1.execute(context,params);
					
					// Send second command
					String newcommand2=String.format("OSDSetString 0 %d %d %d %d %d %s",index,fgcolor,bgcolor,bgalphascale,mult,text);
					Command_InternalCommand com2=new Command_InternalCommand(newcommand2);
					com2.setWaitForResponse(false);
					com2.execute(null,null);
					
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
