/*
 * Forwards the first parameter unchanged to the event processor's display on/off handler and
 * acknowledges with "ok". If a second parameter is given, the reply is that parameter followed by
 * " ok". Null or empty parameters give an empty reply.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.eventengine.EventProcessor;

public class Command_Display_Set_Simple implements ICommand
{
  public Command_Display_Set_Simple()
  {
  }

  @Override
  public String getName()
  {
    return "Display:Minimal:Set";
  }

  @Override
  public String getDescription()
  {
    return "Turn the Display on / off";
  }

  @Override
  public String getFingerprint()
  {
    return "Display:Minimal:Set [on, off, tog]";
  }

  @Override
  public String getHelp()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Display:Minimal:Set <value>\n");
    sb.append("    value - off = off\n");
    sb.append("            on = on\n");
    String help = sb.toString();
    return help;
  }
  
  @Override
  public String execute(StreamContext context, String[] params)
  {
    String result = "";

    if (params != null)
    {
      if (params.length > 0)
      {
	try
	{
	  Context.log.info("Execute Display Simple Set " + params[0]);
	  
	  // The fingerprint lists on, off and tog, but the value reaches the handler without being
	  // checked here.
	  EventProcessor.SendDisplayOnOffGO(params[0]);
	  
	  // Example: ["on", "42"] yields "42 ok". If a NumberFormatException is thrown, the result
	  // stays empty.
	  if (params.length > 1)
	    result = params[1]+" ok";
	  else 
	   result = "ok";

	}
	catch (NumberFormatException e)
	{
	}
	
      }
    }
    return result;
  }
}
