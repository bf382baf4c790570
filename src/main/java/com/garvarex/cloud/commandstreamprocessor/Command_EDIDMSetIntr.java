/*
 * Points one input's EDID at an internal memory slot. The stream entry point needs two parameters.
 * validateParams parses both and checks input 0..4 and slot 0..13. Only after that is the static
 * execute called, which checks the ranges again, logs the request and calls SetInputEdid. Human
 * output is "int" followed by the input number on success, or just "int" on failure. JSON output
 * carries only a success flag.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONObject;

public class Command_EDIDMSetIntr implements ICommand
{

	static final int inputFirst = 0;
	static final int inputLast = 4;
	static final int intrFirst = 0;
	static final int intrLast = 13;

	@Override
	public String getName()
	{
		return "EDID:EDIDMSetInt";
	}

	@Override
	public String getDescription()
	{
		return "Set EDID of the input to internal memory slot";
	}

	@Override
	public String getFingerprint()
	{
		return "EDID:EDIDMSetInt";
	}

	@Override
	public String getHelp()
	{
		String help = "";
		StringBuffer sb = new StringBuffer();
		sb.append("EDID:EDIDMSetInt <input> <slot>\n");
		sb.append("    input - Must by in the range [0-" + inputLast + "]\n");
		sb.append("    slot - Must by in the range [0-" + intrLast + "]\n");
		help = sb.toString();
		return help;
	}
	
	/**
	 * Returns the input number as text when both values are in range and the slot was set.
	 * Otherwise it returns "" and makes no device call. The log line is written in either case.
	 */
	public static String execute(int input, int slot)
	{
		String resp = "";
		Context.log.info("Setting edid or input : " + input + " to slot: " + slot);
		if ((input>=inputFirst) && (input <= inputLast) )
		{
			if ((slot>=intrFirst) && (slot <= intrLast) )
			{
				Context.devicestate.SetInputEdid(input, slot);
				resp = String.valueOf(input);
			}
		}
		return resp;
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result="";
		// A null params array skips both branches and the method returns "".
		if( (params != null ) && (params.length != 2  ))
		{
			if (context.mode_output == OutputMode.HUMAN)
			{
				result="Incorrect number of parameters";
			}
			else
			{
				JsonErrObject jsonErr = new JsonErrObject();
				result = jsonErr.getResponse("Incorrect number of parameters");
			}
		}
		if( (params != null ) && (params.length == 2 ))
		{
			boolean retval = false;
			try
			{

				if (validateParams(params[0], params[1]))
				{
					// retval becomes true once validation has passed, and the string from the
					// static execute becomes result. Example: "2" and "5" lead to SetInputEdid(2,
					// 5) and result "2", so human output is "int2".
					result=execute(Integer.parseInt(params[0]),  Integer.parseInt(params[1]));
					retval=true;
				}
				else
				{
					result="";
				}
			}
			catch (NumberFormatException /* ILLEGAL PARAMS */ e)
			{
				result="";
				retval=false;
			}
			
			if (context.mode_output == OutputMode.HUMAN)
			{
				// On failure result was reset to "", so the human output is just "int".
				StringBuffer sb = new StringBuffer();
				sb.append("int");
				sb.append(result);
				result = sb.toString();
			}
			else if (context.mode_output == OutputMode.JSON) 
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();	
				jobj.put("result", jresult);
				jresult.put("success", retval);
				
				if (context.pretty)
				{
					result = jobj.toString(3);
				}
				else
				{
					result = jobj.toString();
				}
			}
		}
		return result;
	}

	/**
	 * Returns false for any non-integer and for any value outside the ranges. For example, "5","0"
	 * fails because inputLast is 4.
	 */
	private boolean validateParams(String inputStr, String slotStr)
	{
		boolean retVal = false;
		int input=0;
		int slot=0;
		try
		{
			input=Integer.parseInt(inputStr);
			slot=Integer.parseInt(slotStr);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
			
		if (input >= inputFirst && input <= inputLast && slot >= intrFirst && slot <= intrLast)
		{
			retVal = true;
		}

		return retVal;
	}

}
