/*
 * Implements the Audio:GetSource command, which reports whether the output audio comes from the
 * digital or the analog source. The static execute sends the internal query "SetAudioVolume sta"
 * and maps the second word of the reply: "i2s" becomes DIGITAL and "adc" becomes ANALOG. The
 * instance execute validates the arguments and formats the result as text or JSON according to the
 * StreamContext's output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONObject;

public class Command_Audio_GetSource implements ICommand { 
	
	public enum Option
	{
		DIGITAL, //i2s
		ANALOG   //adc
	}
	
	public String getName()
	{
		return "Audio:GetSource";
	}
	
	public String getDescription()
	{
		return "Get the Audio source for the HDMI output";
	}
	
	public String getFingerprint()
	{
		return "Audio:GetSource";
	}
	
	public String getHelp()
	{
		String help="";
		
		StringBuffer sb=new StringBuffer();
		sb.append("Audio:GetSource\n");
		sb.append("\n");
		sb.append("    returns:\n");
		sb.append("        Either \"digital\" or \"analog\"");
		help=sb.toString();
		
		return help;
	}
	
	static Option execute()
	{
		// DIGITAL is the default, returned when the reply has no second word or that word is
		// neither "i2s" nor "adc"; matching ignores case, so "ADC" gives ANALOG.
		Option retval=Option.DIGITAL;
		
		String result="";
		
		String newcommand=String.format("SetAudioVolume sta");
		
		Command_InternalCommand internalCommand=new Command_InternalCommand(newcommand);
		
		result=internalCommand.execute(null, null);
		
		String[] parts=result.split(" ");
		if(parts!=null && parts.length>1)
		{
			if(parts[1].equalsIgnoreCase("i2s"))
				retval=Option.DIGITAL;
			else if(parts[1].equalsIgnoreCase("adc"))
				retval=Option.ANALOG;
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
			Option response=execute();
			if(context.mode_output==StreamContext.OutputMode.HUMAN)
			{
				StringBuffer sb=new StringBuffer();
				String value="";
				if(response==Option.ANALOG)
					value="Analog";
				else if(response==Option.DIGITAL)
					value="Digital";
				// Unlike the JSON branch, the text form is capitalized and ends in a newline, so
				// the command loop's printf leaves a blank line before "#".
				sb.append(String.format("Audio Source: %s\n",value));
		
				result=sb.toString();
			}
			else if(context.mode_output==StreamContext.OutputMode.JSON)
			{
				JSONObject jobj=new JSONObject();
				JSONObject jresult=new JSONObject();
				jobj.put("result", jresult);
				
				String value="";
				if(response==Option.ANALOG)
					value="analog";
				else if(response==Option.DIGITAL)
					value="digital";
				
				jresult.put("audiosource", value);
				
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
