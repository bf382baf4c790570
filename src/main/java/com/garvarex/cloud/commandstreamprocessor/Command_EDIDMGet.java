/*
 * Looks up the EDID memory number assigned to an input (0–4) in the shared device state. The
 * stream execute parses one parameter, range-checks it and calls the static execute, then answers
 * as text or JSON. A null array or wrong parameter count gives an "Incorrect number of parameters"
 * reply, built as plain text or through JsonErrObject. The static execute returns 0 without
 * consulting the device state when the input is out of range.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

/*
Returns the EDID memory number currently assigned to the given input.

Parameter:
 input: permitted values are input >= 0 && input <= 4

Return:
 edidNumber
*/

public class Command_EDIDMGet implements ICommand
{  
  /**
   * The same bounds drive the help text, the static execute and the stream execute's own range
   * check.
   */
  static final int inputFirst = 0;
  static final int inputLast = 4;

  public Command_EDIDMGet()
  {
  }

  @Override
  public String getName()
  {
    return "EDID:EDIDMGet";
  }

  @Override
  public String getDescription()
  {
    return "Get the current EDID number of the input";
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

    sb.append(getFingerprint()+"\n");
    sb.append("    input - Must by in the range ["+inputFirst+"-"+inputLast+"]\n");
    sb.append("\n");

    help = sb.toString();

    return help;
  }
  
  public static int execute(int input)
  {
    int retval = 0;
    
    // Inputs outside 0–4 return the initial 0.
    if (input >= inputFirst && input <= inputLast)
    {
      retval = Context.devicestate.GetInputEdid(input);
    }
    
    return retval;
    
  }
  
  @Override
  public String execute(StreamContext context, String[] params)
  {
    String result = "";
    boolean inputValid = false;
    boolean responseVal = false;
    
    if (params != null)
    {
      if (params.length != 1 && context.mode_output == StreamContext.OutputMode.HUMAN)
      {
        if (context.mode_output == StreamContext.OutputMode.HUMAN)
        {
          result = "Incorrect number of parameters";
        }
        else
        {
          JsonErrObject jsonErr = new JsonErrObject();
          result = jsonErr.getResponse("Incorrect number of parameters");
        }
      }
    }

    // The branches below cover every case of null and miscounted parameters in both output modes,
    // so they set the final result.
    if (params != null)
    {
      if (params.length == 1)
      {
        boolean retval = false;

        int edidNumber = 0;

        try
        {
          
          // parseInt accepts a sign, so "-1" parses and then fails the range check instead of
          // throwing.
          int input = Integer.parseInt(params[0]);
          
          if(input >= inputFirst && input <= inputLast)
          {
            edidNumber = execute(input);
            retval = true;
          }
          else 
          {
            retval = false;
          }

        }
        catch (NumberFormatException e)
        {
          retval = false;
        }

        if (context.mode_output == StreamContext.OutputMode.HUMAN)
        {
          // Example: input 2 with EDID 5 stored in the device state gives "Success: 5".
          result = retval ? "Success: " + edidNumber : "Command Failed";
        }
        else if (context.mode_output == StreamContext.OutputMode.JSON)
        {
          // Build the response object
          JSONObject jobj = new JSONObject();
          JSONObject jresult = new JSONObject();
          jobj.put("result", jresult);
          // The JSON reply has no success flag: an invalid or unparsable input still reports
          // edidNumber 0.
          jresult.put("edidNumber", edidNumber);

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
          result = "Incorrect number of parameters";
        }
        else
        {
          JsonErrObject jsonErr = new JsonErrObject();
          result = jsonErr.getResponse("Incorrect number of parameters");
        }

      }
    }
    else
    {
      // A null parameter array gets the same parameter-count error as a wrong count.
      if (context.mode_output == StreamContext.OutputMode.HUMAN)
      {
        result = "Incorrect number of parameters";
      }
      else
      {
        JsonErrObject jsonErr = new JsonErrObject();
        result = jsonErr.getResponse("Incorrect number of parameters");
      }

    }

    return result;
  }
  
  /**
   * Builds a failure reply: "Command FAILED" in HUMAN mode, or an error object holding success
   * false in JSON mode. Any other mode returns an empty string.
   */
  private String processInvalidInput(StreamContext context)
  {
    String resStr = "";
    
    if (context.mode_output == StreamContext.OutputMode.HUMAN)
    {
      StringBuffer sb = new StringBuffer();

      sb.append("Command FAILED");
      resStr = sb.toString();
    }
    else if (context.mode_output == StreamContext.OutputMode.JSON)
    {
      // Build the response object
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
  
}
