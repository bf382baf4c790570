/*
 * Reports the device's current matrix mode as a stream command. The static execute reads the mode
 * enum from the shared device state, and the instance execute formats it for the caller's output
 * mode. Output is produced only for a non-null, empty parameter array. Any parameters, or a null
 * array, give an empty string.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

/**
 * Get Video Matrix Mode
 *
 */
public class Command_Display_Matrix_Mode_Get implements ICommand
{

  public Command_Display_Matrix_Mode_Get()
  {
  }

  @Override
  public String getName()
  {
    return "Display:Matrix:Mode:Get";
  }

  @Override
  public String getDescription()
  {
    return "Return the Matrix Mode";
  }

  @Override
  public String getFingerprint()
  {
    return "Display:Matrix:Mode:Get";
  }

  @Override
  public String getHelp() 
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Display:Matrix:Mode:Get\n");
    sb.append("    returns [0 | 1 | 2 ]\n");
    String help = sb.toString();  
    return help;
  }
  
  public static DeviceState.MatrixMode execute()
  {
    // The NONE default is always replaced by the device state's answer on the next line.
    DeviceState.MatrixMode retval = DeviceState.MatrixMode.NONE;
    
    retval = Context.devicestate.GetMatrixModeEnum();

    return retval;
  }
  
  @Override
  public String execute(StreamContext context, String[] params) 
  {
    String result = "";
    
    if (params != null)
    {
      if (params.length == 0)
      {
	DeviceState.MatrixMode ret = execute();
	
	// An output mode other than HUMAN or JSON leaves the result as the empty string.
	if (context.mode_output == StreamContext.OutputMode.HUMAN)
	{
	  result = String.format("mode = %s", ret);
	}
	else if (context.mode_output == StreamContext.OutputMode.JSON)
	{
	  // Build the response object
	  JSONObject jobj = new JSONObject();
	  JSONObject jresult = new JSONObject();	
	  jobj.put("jsonrpc", "2.0");
	  jobj.put("result", jresult);
	  // Both matrix variants report mode true and add the enum as subtype, e.g. MATRIX_MODE_STATIC
	  // gives mode true plus that subtype. Any other mode gives only mode false.
	  if((ret == DeviceState.MatrixMode.MATRIX_MODE) || (ret == DeviceState.MatrixMode.MATRIX_MODE_STATIC))
	  {
	    jresult.put("mode", true);
	    jresult.put("subtype", ret);
	  }
	  else
	  {
	    jresult.put("mode", false);
	  }
	 

	  if (context.pretty)
	  {
	    // toString(3) indents each nesting level by three spaces.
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
