/*
 * Stores an input's EDID into a save slot in the device state. The stream entry point takes two
 * one-based parameters. validateParams accepts input 1..5 and slot 1..8, and both values are then
 * lowered by one and passed to the static execute. That method checks 0..4 and 0..7 and maps the
 * save slot to device slot slot+12. The result is "Success" or "Command Failed" in human mode, or
 * a success flag in JSON mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.StreamContext.OutputMode;

import org.json.JSONObject;

public class Command_EDIDMSetSave implements ICommand
{
	final String cmdStr = "EDIDMSave";
	final String optSave = "save";
	final String optInternal = "int";
	final String [] input = {"1", "2", "3", "4","5" };
	final String space = "";
	
	static final int inputFirst = 0;
	static final int inputLast = 4;
	
	/**
	 * This is the zero-based save-slot range used by the static execute.
	 */
	static final int saveFirst = 0;
	static final int saveLast = 7;
		
	private static String currentEDID = "";

	@Override
	public String getName()
	{
		return "EDID:EDIDMSetSave";
	}

	@Override
	public String getDescription()
	{
		return "Save EDID of the input to memory slot";
	}

	@Override
	public String getFingerprint()
	{
		return "EDID:EDIDMSetSave";
	}

	@Override
	public String getHelp()
	{
		String help = "";

		StringBuffer sb = new StringBuffer();
		
		sb.append("EDID:EDIDMSetSave\n");
		
		sb.append("\n");
		
		sb.append("    returns:\n");
		sb.append("       \"save<slot>\"");
		help = sb.toString();
		return help;

	}
	
	/**
	 * Takes zero-based input and slot. It returns false without calling the device when either
	 * value is out of range.
	 */
	public static boolean execute(int input, int slot)
	{
		boolean retval = false;
		if ((input>=inputFirst) && (input <= inputLast) )
		{
			if ((slot>=saveFirst) && (slot <= saveLast) )
			{
				// The offset places save slots 0..7 at device slots 12..19. Example: parameters
				// "3","1" become execute(2, 0) and then SetInputEdid(2, 12).
				Context.devicestate.SetInputEdid(input, slot+12);
				retval=true;
			}
		}
		return retval;
		
	}

	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result="";
		boolean inputValid = false;
		
		boolean responseVal=false;
		
		int input = 0;
		int slot = 0;
		String tokens[] = {"",""};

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
			// The initial true is overwritten on every path below.
			boolean retval=true;
			try
			{

				// validateParams accepts input 1..5 and slot 1..8; the static execute counts both
				// from 0.
				if (validateParams(params[0], params[1]))
				{
					retval=execute(Integer.parseInt(params[0]) - 1,  Integer.parseInt(params[1]) - 1);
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
			
			if (context.mode_output == OutputMode.HUMAN)
			{
				// In an output mode other than HUMAN or JSON, result stays "".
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
		// In JSON mode the false flag is placed under "error"; in any other mode the result is "".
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

	/**
	 * retVal starts true, and each failed bound sets it to false. For example, "5","8" passes,
	 * while "0","3" and "2","9" both fail.
	 */
	private boolean validateParams(String inputStr, String slotStr)
	{
		boolean retVal = true;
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
			
		if (input >= 1)
		{
			if (input <= 5)
			{
				if (slot >=1)
				{
					if (slot <= 8)
					{
						//All is well
					}
					else
					{
						retVal = false;
					}
				}
				else
				{
					retVal = false;
				}
			}
			else
			{
				retVal = false;
			}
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
			// "EDIDMSave" has 9 characters, so the character at index 7 of param is read. Whether
			// the check passes depends on that character parsing as a digit within [first, last].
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
		// Integer.MIN_VALUE marks text that could not be parsed, and it falls outside every range
		// used here.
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
