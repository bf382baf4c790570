/*
 * Sets and reads the status LED through Context.led. Set accepts "on"/"1", "off"/"0" or
 * "heartbeat" in any letter case, with "1" as the default. Get returns the state string the LED
 * reports, treating null or empty as a failure.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class APILED
{
  public static class Set implements  zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new Result();
      try
      {
        String key = params.optString("value", "1");

        String mode = "";
        boolean success = false;

        // Unrecognised text, e.g. "blink", leaves mode empty, and the reply is "LED not set".
        if (key.equalsIgnoreCase("off") || key.equalsIgnoreCase("0"))
        {
          mode = "off";
        }
        else if (key.equalsIgnoreCase("on") || key.equalsIgnoreCase("1"))
        {
          mode = "on";
        }
        else if (key.equalsIgnoreCase("heartbeat"))
        {
          mode = "heartbeat";
        }

        // Each mode is mapped to exactly one led call, and success is set before the call, since
        // On, Off and Heartbeat return nothing to check.
        if (!mode.isEmpty())
        {
          success = true;

          if (mode.equalsIgnoreCase("on"))
            Context.led.On();
          else if (mode.equalsIgnoreCase("off"))
            Context.led.Off();
          else if (mode.equalsIgnoreCase("heartbeat"))
            Context.led.Heartbeat();
          else
            success = false;

        }

        if (success)
        {
          JSONObject result = new JSONObject();

          result.put("success", true);

          retval.result = result;
        }
        else
        {
          retval.error = String.format("LED not set");
        }
      }
      catch (JSONException e)
      {
      }

      return retval;
    }
  }

  public static class Get implements  zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new Result();
      try
      {
        String state = Context.led.Get();

        // The state text is passed through unchanged; any non-empty string counts as success.
        boolean success = ((state != null) && (! state.isEmpty()));

        if (success)
        {
          JSONObject result = new JSONObject();

          result.put("state",state);

          retval.result = result;
        }
        else
        {
          retval.error = String.format("LED not fetched");
        }
      }
      catch (JSONException e)
      {
      }

      return retval;
    }
  }
}
