/*
 * Sets the device's matrix mode from one numeric parameter (0, 1 or 2) and reports success as text
 * or JSON. The instance execute parses and range-checks the value before passing it to the shared
 * device state. The static execute passes any int straight through and returns true without
 * looking at the device state's answer.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

/**
 * Set Video Matrix Mode
 * 0 = off, 1 = Matrix Mode, 2 = Matrix Mode with a static route
 *
 */
public class Command_Display_Matrix_Mode_Set implements ICommand{

  public Command_Display_Matrix_Mode_Set()
  {
  }

  @Override
  public String getName()
  {
    return "Display:Matrix:Mode:Set";
  }

  @Override
  public String getDescription()
  {
    return "Turn the Matrix Mode Off / Matrix Mode / Matrix Mode w/static route";
  }

  @Override
  public String getFingerprint()
  {
    return "Display:Matrix:Mode:Set [0, 1, 2]";
  }

  @Override
  public String getHelp() 
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Display:Matrix:Mode:Set <value>\n");
    sb.append("    value - 0 = off\n");
    sb.append("            1 = Matrix Mode\n");
    sb.append("            2 = Matrix Mode w/Static route\n");
    String help = sb.toString();  
    return help;
  }
  
  public static boolean execute(int value)
  {
    // retval is never changed, so this method returns true for every value.
    boolean retval = true;
    Context.devicestate.SetMatrixMode(value);
    return retval;
  }
  
  
  @Override
  public String execute(StreamContext context, String[] params) {
    String result = "";
    
    if(params != null)
    {
      // A null array or a parameter count other than one returns the empty string.
      if(params.length == 1)
      {
	int value = 1;
	boolean retval = false;
	
	try{
	  // parseUnsignedInt rejects a leading minus sign, so "-1" lands in the catch. "3" parses but
	  // fails the range check, which leaves retval false.
	  value = Integer.parseUnsignedInt(params[0]);
	  
	  if((value >= 0) && (value <=2))
	  {
	    retval = Context.devicestate.SetMatrixMode(value);
	  }
	      
	}catch(NumberFormatException e)
	{
	   retval = false;
	}
	
	
	if (context.mode_output == StreamContext.OutputMode.HUMAN)
	{
	  result = retval ? "Success" : "Command Failed";
	}
	else if (context.mode_output == StreamContext.OutputMode.JSON)
	{
	  // Build the response object
	  JSONObject jobj = new JSONObject();
	  JSONObject jresult = new JSONObject();	
	  // Unlike the Get command, this JSON reply carries no jsonrpc member.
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
    }
    
    return result;
  }
}
