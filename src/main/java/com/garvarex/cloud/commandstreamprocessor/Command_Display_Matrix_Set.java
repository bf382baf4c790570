package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

/**
 * Set Video Matrix Routing
 *
 */
public class Command_Display_Matrix_Set implements ICommand{

  public Command_Display_Matrix_Set()
  {
  }

  @Override
  public String getName()
  {
    return "Display:Matrix:Set";
  }

  @Override
  public String getDescription()
  {
    return "Set the Matrix Output";
  }

  @Override
  public String getFingerprint()
  {
    return "Display:Matrix:Set <input> <output>";
  }

  @Override
  public String getHelp() 
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Display:Matrix:Set <input> <output>\n");
    sb.append("    input  = [0 - 4]\n");
    sb.append("    output = [0, 1]");
    String help = sb.toString();  
    return help;
  }
  
  /**
   * Routes an input to an output only while one of the two matrix modes is active.
   */
  @Override
  public String execute(StreamContext context, String[] params) {
    boolean valid = false;
    String result = "";
    
    if(params != null)
    {
      if(params.length == 2)
      {
	// If parsing fails, the values stay -1 and are still handed on below to SetMatrix, but never to
	// the static setters. When only the output fails to parse, the input keeps its parsed value.
	int input = -1;
	int output = -1;
	boolean parsed = true;
	
	try{
	  input = Integer.parseInt(params[0]);
	  output = Integer.parseInt(params[1]);
	  
	}
	catch(NumberFormatException e)
	{
	  parsed = false;
	}
	
	boolean ret = false;
	
	/*
	 * Routing is only accepted in Matrix Mode and Matrix Mode w/Static route.
	 */
	 
	switch (Context.devicestate.GetMatrixModeEnum())
	{
	  case MATRIX_MODE:
	    // The device state takes the output first, then the input.
	    ret = Context.devicestate.SetMatrix(output, input);
	    break;
	  case MATRIX_MODE_STATIC:
	     //if both the output and the input differ from the static route, route them outside the static route
	    if((Context.devicestate.GetMatrixStaticOutput() != output) && (Context.devicestate.GetMatrixStaticSource() != input))
	    {
	      ret = Context.devicestate.SetMatrix(output, input); //sets the output for non-static routing
	    }
	    else if(parsed)
	    {
	      // The static setters return nothing checked here, so this branch always reports success.
	      Context.devicestate.SetMatrixStaticOutput(output);
	      Context.devicestate.SetMatrixStaticSource(input);
	      ret = true;
	    }
	    break;
	  default:
	    break;
	  
	}
	
	
	// valid becomes true only on success. A false ret builds a failure reply that the block below
	// then replaces.
	if(ret)
	{
	  valid = true;
	  
	  if (context.mode_output == StreamContext.OutputMode.HUMAN)
	  {
	    result = String.format("Success");
	  }
	  else if (context.mode_output == StreamContext.OutputMode.JSON)
	  {
	    // Build the response object
	    JSONObject jobj = new JSONObject();
	    JSONObject jresult = new JSONObject();	
	    jobj.put("jsonrpc", "2.0");
	    jobj.put("result", jresult);
	    jresult.put("success", ret);
	    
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
	else
	{
	  if (context.mode_output == StreamContext.OutputMode.HUMAN)
	  {
	    result = String.format("Can't Set Matrix Mode");
	  }
	  else if (context.mode_output == StreamContext.OutputMode.JSON)
	  {
	    // Build the response object
	    JSONObject jobj = new JSONObject();
	    JSONObject jresult = new JSONObject();	
	    jobj.put("jsonrpc", "2.0");
	    jobj.put("result", jresult);
	    jresult.put("success", ret);
	    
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
    }
    // This covers every failure: null params, wrong count and a rejected route. It replaces any
    // earlier reply with the generic "Command Failure".
    if(!valid)
    {
      if (context.mode_output == StreamContext.OutputMode.HUMAN)
	{
	  result = String.format("Command Failure");
	}
	else if (context.mode_output == StreamContext.OutputMode.JSON)
	{
	  // Build the response object
	  JSONObject jobj = new JSONObject();
	  JSONObject jresult = new JSONObject();	
	  jobj.put("jsonrpc", "2.0");
	  // Here "error" is a plain string and there is no "result" member.
	  jobj.put("error", "Command Failure");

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
}
