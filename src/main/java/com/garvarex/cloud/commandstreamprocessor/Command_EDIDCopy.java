/*
 * Copies a matrix output's EDID into a user memory slot by issuing an internal device command. The
 * stream execute validates a one-based output (1–2) and slot (1–8), converts both to zero-based
 * and calls the static execute. That method range-checks again against the zero-based constants
 * and builds the one-based command string. It counts any trimmed response not ending in "Failed"
 * as success. The last response is kept in a static field shared by every instance.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONObject;

/*
Copies the EDID of a matrix output to a user memory slot.

Parameters:
First parameter - output of the matrix, 1 or 2
Second parameter - memory slot number, 1 to 8

The device is sent the internal command "EDIDCopy<output> mem<slot>".
*/

public class Command_EDIDCopy implements ICommand
{
  final String cmdStr = "EDIDCopy";
  final String optMem = "mem";
  
  final String[] output = { "1", "2"};
  final String[] outputName = {"HDBaseT", "HDMI", "Unknown"};
  final String space = "";
  /**
   * Zero-based bounds: slots 0–7 map to mem1–mem8, and outputs 0–1 map to device outputs 1–2.
   */
  static final int memFirst = 0;
  static final int memLast = 7;
  static final int outFirst = 0;
  static final int outLast = 1;

  final int curOutput = 0;
  final int curMemSlot = 0;

  /**
   * Static, so it holds the most recent response across all instances.
   */
  static String cmdResponse = "";

  public Command_EDIDCopy()
  {

  }

  @Override
  public String getName()
  {
    return "EDID:EDIDCopy";
  }

  @Override
  public String getDescription()
  {
    return "Copy EDID profile from output to a memory location";
  }

  @Override
  public String getFingerprint()
  {
    return "EDID:"+cmdStr;
  }

  @Override
  public String getHelp()
  {
    String help = "";
    StringBuffer sb = new StringBuffer();

    sb.append(getFingerprint() + "\n");
    sb.append("\n");
    sb.append("    returns:\n");
    sb.append("        \""+ optMem+"<slot>\"");

    help = sb.toString();

    return help;
  }

  
  public static boolean execute(int output, int slot) { 
        
    boolean retval = false;       
    
    if (output >= Command_EDIDCopy.outFirst && output <= Command_EDIDCopy.outLast) {        
        if(slot >= Command_EDIDCopy.memFirst && slot <=  Command_EDIDCopy.memLast)
        {
            // output and slot are zero based, the device command is one based
            String newCommand = String.format("EDIDCopy%d mem%d", (output+1), (slot+1));

            // The command runs without waiting for a response and with null context and
            // parameters. The reply is trimmed so trailing whitespace cannot hide a "Failed"
            // ending.
            Command_InternalCommand com1 = new Command_InternalCommand(newCommand);
            com1.setWaitForResponse(false);
            cmdResponse = com1.execute(null, null).trim();

            if(!(cmdResponse.endsWith("Failed")))
            {
               retval = true;
            }
            
        }
    }
    
    return retval;   
  }
  
  @Override
  public String execute(StreamContext context, String[] params)
  {
    boolean inputValid = false;
    String[] tokens = null;
    String result = "";
    boolean retval = false;
    if(params != null && params.length != 2)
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
    
    if (params != null && params.length == 2 && validateParams(params[0],params[1]))
    {
      // Example: "2", "8" passes validation and calls execute(1, 7), which sends "EDIDCopy2 mem8".
      retval = execute(Integer.parseInt(params[0]) - 1, Integer.parseInt(params[1]) - 1);      
    }

    // Runs on every path, including null parameters or failed validation, where retval is still
    // false.
    if (context.mode_output == StreamContext.OutputMode.HUMAN)
    {
      result = retval ? "Success" : "Command Failed";
    }
    else if (context.mode_output == StreamContext.OutputMode.JSON)
    {
      // Build the response object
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

    return result;
  }

  
  /**
   * Returns false if either string is not an integer, or if the output is outside 1–2 or the slot
   * outside 1–8 (one-based, before conversion).
   */
  private boolean validateParams(String outputStr, String slotStr){
    
    boolean retVal = true;
    int output =0;
    int slot = 0;
    
    try{
      output = Integer.parseInt(outputStr);
      slot = Integer.parseInt(slotStr);
      
    }catch(NumberFormatException ne)
    {
      return false;
    }
    
    if(output < 1 || output > 2)
    {
      retVal = false;
    }
    
    if (slot < 1 || slot > 8)
    {
      retVal = false;
    }
    
    return retVal;
  }
  
  /**
   * Returns Integer.MIN_VALUE when the string is not an integer.
   */
  private int getInt(String str)
  {    
    try{
      return Integer.parseInt(str);
      
    }catch (NumberFormatException ne)
    {
      
    }
    
    return Integer.MIN_VALUE;
  
  }
    
}
