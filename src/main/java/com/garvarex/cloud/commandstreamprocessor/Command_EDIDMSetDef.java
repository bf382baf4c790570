/*
 * Resets the EDID of one input to memory slot 0 in the shared device state. The stream entry point
 * needs exactly one parameter. It parses that parameter as an integer and checks it against
 * inputFirst..inputLast (0 to 3). The static execute then checks the same range again before
 * calling SetInputEdid. In human mode the outcome is reported as "Success" or "Command Failed",
 * and in JSON mode as a result object with a success flag. A wrong parameter count produces an
 * error message instead.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONObject;

public class Command_EDIDMSetDef implements ICommand
{
	final String cmdStr = "EDIDMSet";
	final String optDefault = "default";
	final String [] input = {"1", "2", "3", "4" };
	final String space = "";
	
	/**
	 * Bounds are inclusive and zero-based, so inputs 0, 1, 2 and 3 are accepted.
	 */
	static final int inputFirst = 0;
	static final int inputLast = 3;
		
	private static String currentEDID = "";
	
	private static String responseStr = "";

	@Override
	public String getName()
	{
		return "EDID:EDIDMSetDef";
	}

	@Override
	public String getDescription()
	{
		return "Set EDID of the input to default memory slot";
	}

	@Override
	public String getFingerprint()
	{
		return "EDID:EDIDMSetDef";
	}

	@Override
	public String getHelp()
	{
		String help = "";

		StringBuffer sb = new StringBuffer();
		
		sb.append("EDID:EDIDMSetDef\n");
		
		sb.append("    input - Must by in the range [0-4]\n");
		
		sb.append("\n");
		
		help = sb.toString();
		return help;

	}
	
	/**
	 * Makes no device call and returns false when input is outside 0..3. Otherwise it sets slot 0
	 * for that input and returns true. It needs no StreamContext, so other code can call it
	 * directly.
	 */
	public static boolean execute(int input)
	{
		boolean retval = false;
		if ((input>=inputFirst) && (input <= inputLast) )
		{
			// The slot argument is fixed at 0 in this class.
			Context.devicestate.SetInputEdid(input, 0);
			retval=true;
		}
		
		return retval;
		
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result="";
		boolean inputValid = false;
		
		boolean responseVal=false;

		// A null params array matches neither branch, so the method returns the empty string.
		if( (params != null ) && (params.length != 1  ))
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
		if( (params != null ) && (params.length == 1 ))
		{
			boolean retval=true;
			try
			{
				// A non-numeric value such as "x" or "" throws NumberFormatException, which is
				// caught below and reported as a failure. For example, "2" leads to
				// SetInputEdid(2, 0) and "Success", while "4" is out of range and gives "Command
				// Failed".
				int input = Integer.parseInt(params[0]);

					if ((input>=inputFirst) && (input <= inputLast) )
					{
						retval=execute(input);
					}
					else
					{
						retval=false;
					}
			}
			catch (NumberFormatException e)
			{
				retval=false;
			}
			
			// In an output mode other than HUMAN or JSON, result stays "" even when the device
			// call succeeded.
			if (context.mode_output == OutputMode.HUMAN)
			{
				result= retval ? "Success" : "Command Failed";
			}
			else if (context.mode_output == OutputMode.JSON) 
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();	
				jobj.put("result", jresult);
				jresult.put("success", retval);
				
				if (context.pretty)
				{
					// The argument 3 indents each nesting level of the JSON by three spaces.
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

	/***
	 * this method generate an error message to human or json format
	 */
	private String processInvalidInput(StreamContext context) 
	{
		// The JSON form nests the false success flag under "error", not "result".
		String resStr = "";
		if (context.mode_output == OutputMode.HUMAN)
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Command FAILED");
			resStr = sb.toString();
		}
		else if (context.mode_output == OutputMode.JSON) 
		{
			JSONObject jobj = new JSONObject();
			JSONObject jerror = new JSONObject();	
			jobj.put("error", jerror);
			jerror.put("success", false);	
			
			if (context.pretty)
			{
				resStr = jobj.toString(3);
			}
			else
			{
				resStr = jobj.toString();
			}
		}	

        return resStr;
	}	
	
	/***
	 * check if 2 tokens are in right format and right values
	 */
	private boolean parseParamStr(String[] tokens) 
	{
		// Only the first token is validated. The second token is counted but its content is not
		// examined.
		boolean retVal = false;
		if (tokens.length != 2)
		{
			return false;
		}
		// First token is command
		if (validateToken(tokens[0], cmdStr,  0, 3))
		{
			retVal = true;
		}
		else
		{
			retVal = false;
		}
		
		return retVal;
	}	
	
	// Returns true if param starts with command and the digit read from it lies in [first, last]
	private boolean validateToken(String param, String command, int first, int last) 
	{
		boolean retVal = false;
		if (param.startsWith(command))
		{
			// The index comes from cmdStr, not from the command argument: "EDIDMSet" has 8
			// characters, so the character at index 6 is read. If that character is not a digit,
			// getInt returns Integer.MIN_VALUE and the range check fails.
			int lastCmdPos = cmdStr.length()-2;
			String lastChar = param.substring(lastCmdPos,lastCmdPos+1);
			int num = getInt(lastChar);
			if (num >= first && num <= last )
			{
				retVal = true;
			}		
		}		
		return retVal;
	}

	private int getInt(String str)
	{
		// Integer.MIN_VALUE lies below every range checked in this class, so unparsable text
		// always fails validation.
		int retval = Integer.MIN_VALUE;
		try
		{
			retval = Integer.parseInt(str);
		} catch (NumberFormatException nfe)
		{
			// not a number, keep Integer.MIN_VALUE
		}
		return retval;
	}
	

}
