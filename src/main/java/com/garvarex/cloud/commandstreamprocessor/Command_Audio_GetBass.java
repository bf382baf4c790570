/*
 * Implements the Audio:GetBass command. It sends the internal query "SetAudioBass sta", reads the
 * second space-separated word of the reply as a number and reports it as a dB level. The static
 * execute does the query and the signed conversion; the instance execute checks the arguments and
 * formats the value as text or JSON according to the StreamContext's output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONObject;

public class Command_Audio_GetBass implements ICommand { 
	public String getName()
	{
		return "Audio:GetBass";
	}
	
	public String getDescription()
	{
		return "Get the Bass Level of the output";
	}
	
	public String getFingerprint()
	{
		return "Audio:GetBass";
	}
	
	public String getHelp()
	{
		String help="";
		
		StringBuffer sb=new StringBuffer();
		sb.append("Audio:GetBass\n");
		sb.append("\n");
		sb.append("    returns:\n");
		sb.append("        The Bass Level in units of dB");
		help=sb.toString();
		
		return help;
	}
	
	static int execute()
	{
		int retval=0;
		
		String newcommand=String.format("SetAudioBass sta");
		
		Command_InternalCommand internalCommand=new Command_InternalCommand(newcommand);
		
		String result="";
		result=internalCommand.execute(null, null);
		
		// A reply with fewer than two words leaves the level at 0; a non-numeric second word makes
		// Long.parseLong throw NumberFormatException.
		String[] parts=result.split(" ");
		if(parts!=null && parts.length>=2)
		{
			long holder=Long.parseLong(parts[1]);
			//reinterpret an unsigned 32-bit value as signed
			if(holder>Math.pow(2, 31))
			{
				// Example: a reply of 4294967293 becomes 4294967293 − 4294967296 = −3.
				holder=(long)(holder-Math.pow(2, 32));
			}
			
			retval=(int)holder;
		}
		
		return retval;
	}
	
	public String execute(StreamContext context,String[] params)
	{
		String result="";
		
		boolean valid=false;
		
		// Any argument makes the call invalid; only an empty, non-null array runs the query.
		if(params!=null && params.length==0)
		{
			valid=true;
		}
		
		if(valid==true)
		{
			int response=execute();
			// An output mode other than HUMAN or JSON leaves result empty, which the command loop
			// prints as nothing.
			if(context.mode_output==StreamContext.OutputMode.HUMAN)
			{
				StringBuffer sb=new StringBuffer();
				sb.append("volume = ");
				sb.append(response);
				
				result=sb.toString();
			}
			else if(context.mode_output==StreamContext.OutputMode.JSON)
			{
				JSONObject jobj=new JSONObject();
				JSONObject jresult=new JSONObject();
				JSONObject jaudiomute=new JSONObject();
				jobj.put("result", jresult);
				jresult.put("bass", jaudiomute);
				jaudiomute.put("value", response);
				jaudiomute.put("units","dB");
				if(context.pretty)
					result=jobj.toString(3);
				else
					result=jobj.toString();
			}
		}
		else
		{
			if(context.mode_output==StreamContext.OutputMode.HUMAN)
			{
				StringBuffer sb=new StringBuffer();
				sb.append("Command FAILED");
				
				result=sb.toString();
			}
			else if(context.mode_output==StreamContext.OutputMode.JSON)
			{
				JSONObject jobj=new JSONObject();
				JSONObject jerror=new JSONObject();
				jobj.put("error", jerror);
				jerror.put("success", false);
				if(context.pretty)
					result=jobj.toString(3);
				else
					result=jobj.toString();
			}
		}
		return result;
	}
}
