/*
 * Switches display power, either directly from the command stream or through the static execute
 * entry points. Those entry points go through warm-up and cool-down timers that live in static
 * fields shared by every instance. The one-argument static execute sends a request of 1 to
 * processPowerOn and any other value to processPowerOff. It changes the display state only when
 * that method returns true. A power-on during cool-down is queued on the device state's postponed
 * list, and a power-off during warm-up is refused. The stream command skips the timers and sets
 * the state at once.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.displaycontrol.CoolDown;
import com.garvarex.cloud.displaycontrol.WarmUp;

import org.json.JSONObject;

public class Command_Display_Set implements ICommand
{
  /**
   * Both timers are created lazily on the first request of their kind and then reused.
   */
  private static CoolDown coolDownTimer;
  private static WarmUp warmUpTimer;
  /**
   * The timeouts are re-read from the display settings on every request, so settings changes take
   * effect on the next one.
   */
  private static int cooldownTimeout;
  private static int warmupTimeout;
  /**
   * Read and written only through getPendingRequest and setPendingRequest.
   */
  private static int nextRequest = 0;

  public Command_Display_Set()
  {
  }

  @Override
  public String getName()
  {
    return "Display:Set";
  }

  @Override
  public String getDescription()
  {
    return "Turn the Display on / off";
  }

  @Override
  public String getFingerprint()
  {
    return "Display:Set [0, 1]";
  }

  @Override
  public String getHelp()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Display:Set <value>\n");
    sb.append("    value - 0 = off\n");
    sb.append("            1 = on\n");
    String help = sb.toString();
    return help;
  }

  // Applies a display power request (1 = on) through the warm-up and cool-down timers; false when
  // a timer holds it back
  public static boolean execute(int value)
  {
    boolean retval = false;
    // The display state is set as soon as a timer starts, not when it ends. Example: value 0 with
    // no cool-down running starts the timer, returns true and turns the display off at once. A
    // value of 2 is treated as off.
    if (value == 1 ? processPowerOn() : processPowerOff())
    {
      retval = Context.devicestate.SetDisplayState(value == 1);
    }
    return retval;
  }
  
  // Applies a display power request; a cleared flag always powers the display off
  public static boolean execute(int value, boolean coolDownOrWarmup)
  {
    boolean retval = false;
    Context.log.info("Command_Display_Set.execute(): request = "+ value + "flag: " + coolDownOrWarmup);
    
    // A false flag forces the display off whatever the value, e.g. value 1 with false still powers
    // off.
    if (! coolDownOrWarmup)//cooldown process is completed, power the display off now
      retval = Context.devicestate.SetDisplayState(false);
    else
      retval = Context.devicestate.SetDisplayState(value == 1);
    
    return retval;
  }
  
  @Override
  public String execute(StreamContext context, String[] params)
  {
    String result = "";

    if (params != null)
    {
      if (params.length == 1)
      {
	int value = 1;
	boolean retval = false;

	try
	{
	  // Any value other than 1 (including 2) turns the display off. "-1" throws and reports
	  // failure.
	  value = Integer.parseUnsignedInt(params[0]); //only supports on and off
	  retval = Context.devicestate.SetDisplayState(value == 1);

	}
	catch (NumberFormatException e)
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

  // Process display power on request and return true if a successfull processing is completed
  private static boolean processPowerOn()
  {
    boolean retval = true;
    
    warmupTimeout =  Context.devicestate.displaySettings.getWarmupTime();
    
    
    // A pending auto power-off is cancelled so it cannot switch off a display that is being turned
    // on.
    if(Context.devicestate.autoOffTimer != null && Context.devicestate.autoOffTimer.IsRunning()) {
          Context.log.info( "AutoOff timer is still running, killing it ");
          Context.devicestate.cancelAutoPowerOff();
        }
    
    
    if ((coolDownTimer != null) && (coolDownTimer.IsRunning()))
    {
      Context.log.info(": Cooldown timer is still running ");
      if (!Context.devicestate.queueMonitor.IsRunning())
        Context.devicestate.queueMonitor.Start();
      // The postponed list is locked on itself while the request value 1 is recorded for the queue
      // monitor started above.
      synchronized (Context.devicestate.postponed)
      {
	Context.devicestate.postponed.add(1);
      }
      return false;
    }
    // After the first call, a request is refused while warm-up is still running; otherwise the
    // class-wide timeout is refreshed.
    if (warmUpTimer == null)
    {
      warmUpTimer = WarmUp.getInstance(warmupTimeout);
    }
    else
    {
      if (warmUpTimer.IsRunning())
      {
	return false;
      }
      else
      {
	WarmUp.setTimeout(warmupTimeout);
      }
    }
    Context.log.info("Warmup: Timer is about to start at :" + System.currentTimeMillis());
    // With a warm-up time of zero or less, no timer starts. Under the device mutex, auto power-off
    // is armed instead if its flag is set, and the method still returns true.
    if (warmupTimeout > 0)
    {
      warmUpTimer.Start();
    }
    
    else{
      synchronized (Context.devicestate.mutex)
      {	  
	 if(Context.devicestate.displaySettings.getAutoPowerOffFlag()){
	    Context.devicestate.triggerAutoOff();
	 }  
      }    
    }
    
    return retval;
  }

  // Process display power off request and return true if a successfull processing is completed
  private static boolean processPowerOff()
  {
    boolean retval = true;

    // Power-off is refused while warming up, so the display is not switched off mid-warm-up.
    if (warmUpTimer != null && warmUpTimer.IsRunning())
    {
      Context.log.info(": Warmup timer is still running ");
      return false;
    }
    
    cooldownTimeout = Context.devicestate.displaySettings.getCooldownTime();
    
    if (coolDownTimer == null)
    {
      coolDownTimer = CoolDown.getInstance(cooldownTimeout);
    }
    else
    {
      if (coolDownTimer.IsRunning())
      {
	return false;
      }
      else
      {
	CoolDown.setTimeout(cooldownTimeout);
      }
    }
    Context.log.info("Cooldown: Timer is about to start at :" + System.currentTimeMillis());
    // A cool-down time of zero or less starts no timer but still returns true, so the display goes
    // off at once.
    if (cooldownTimeout > 0)
    {
      coolDownTimer.Start();
    }
    
    return retval;
  }
  
  public static int getPendingRequest(){
    return nextRequest;
  }
  
  public static void setPendingRequest(int value){
    
    nextRequest = value;
  }
}
