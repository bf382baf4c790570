/*
 * Groups the display control handlers, each a nested zAPIFunction whose Execute reads a JSONObject
 * of parameters and returns a Result holding either a result object or an error string. The
 * getters read the shared Context.devicestate: display power, active input, per-input status, OSD,
 * HDCP and the control address. The setters check their string parameters first. They then write
 * to devicestate, or, for input switching, hand off to Command_Display_Input_Set. Input 4 is
 * special throughout: its answers are enriched with the stream type reported by devicestate.byod.
 * A JSONException while building a reply is swallowed, and retval.result is then never assigned.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_Set;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.eventengine.EventProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class APIDisplay
{
  /**
   * Reports the display power state under "state" as GetDisplayState returns it; params is not
   * read.
   */
  public static class Get implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        result.put("state", Context.devicestate.GetDisplayState());

        retval.result = result;
      }
      catch (JSONException e)
      {
      }
      return retval;
    }
  }

  public static class Set implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      boolean valid = false;
      try
      {
        // The state is read as a string and defaults to "1" when absent. With org.json, a numeric
        // 1 is also accepted because optString gives its string form. "0" turns the display off
        // and "1" turns it on; "2" fails the range check and "on" fails to parse, so both reach
        // the error branch.
        String key = params.optString("state","1");
        int value = 1;
        try
        {
          value = Integer.parseInt(key);
          if (value >= 0 && value <= 1)
            valid = true;
        }
        catch (NumberFormatException ignored)
        {
        }

        if (valid)
        {
          // success echoes what SetDisplayState returns, so a refused change still comes back as a
          // result with success false, not as an error.
          boolean ret = Context.devicestate.SetDisplayState(value == 1);

          JSONObject result = new JSONObject();

          result.put("success", ret);

          retval.result = result;
        }
        else
        {
          retval.error = String.format("Invalid parameter: state");
        }
      }
      catch (JSONException ignored)
      {
      }

      return retval;
    }
  }

  /**
   * Reports the active input index; input 4 also gets a "type", plus a "subtype" for Miracast,
   * taken from the BYOD stream state.
   */
  public static class InputGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        // inputactive is read directly from the shared device state, so the answer reflects
        // whatever input was last recorded there.
        int channel = Context.devicestate.inputactive;

        result.put("input", channel);

        if (channel == 4)
        {
          DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();

          // A stream type matching none of the four branches leaves "type" out of the reply.
          if (byodst == DeviceState.StreamType.UNKNOWN)
          {
            result.put("type", "unknown");
          }
          else if (byodst == DeviceState.StreamType.AIRPLAY)
          {
            result.put("type", "airplay");
          }
          else if (byodst == DeviceState.StreamType.GOOGLECAST)
          {
            result.put("type", "googlecast");
          }
          else if (byodst == DeviceState.StreamType.MIRACAST)
          {
            // Only Miracast carries a subtype, and it is copied as GetBYODStreamSubType returns
            // it.
            String subtype = Context.devicestate.byod.GetBYODStreamSubType();
            result.put("type", "miracast");
            result.put("subtype",subtype);
          }
        }

        retval.result = result;
      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Switches the active input by calling Command_Display_Input_Set rather than writing devicestate
   * directly, and reports that call's boolean as success.
   */
  public static class InputSet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      boolean valid = false;
      try
      {
        // An absent input defaults to "4", so a bare call selects input 4. Accepted values are 0
        // through 4; "5" fails the range check, "hdmi" fails to parse, and both produce the error.
        String key = params.optString("input","4");
        int value = 1;
        try
        {
          value = Integer.parseInt(key);
          if (value >= 0 && value <= 4)
            valid = true;
        }
        catch (NumberFormatException ignored)
        {
        }

        if (valid)
        {
          boolean ret = Command_Display_Input_Set.execute(value);

          JSONObject result = new JSONObject();

          result.put("success", ret);

          retval.result = result;
        }
        else
        {
          retval.error = String.format("Invalid parameter: input");
        }
      }
      catch (JSONException ignored)
      {
      }

      return retval;
    }
  }

  /**
   * Works like InputGet but also reports GetInputState for one input, and it can query an input
   * other than the active one.
   */
  public static class InputStatusGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        // optInt falls back to the active input when "input" is missing or not numeric. Any number
        // given, e.g. 7, is passed to GetInputState unchanged.
        int channel = params.optInt("input",Context.devicestate.inputactive);

        result.put("input", channel);

        result.put("status", Context.devicestate.GetInputState(channel));

        if (channel == 4)
        {
          DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();

          if (byodst == DeviceState.StreamType.UNKNOWN)
          {
            result.put("type", "unknown");
          }
          else if (byodst == DeviceState.StreamType.AIRPLAY)
          {
            result.put("type", "airplay");
          }
          else if (byodst == DeviceState.StreamType.GOOGLECAST)
          {
            result.put("type", "googlecast");
          }
          else if (byodst == DeviceState.StreamType.MIRACAST)
          {
            String subtype = Context.devicestate.byod.GetBYODStreamSubType();
            result.put("type", "miracast");
            result.put("subtype",subtype);
          }
        }

        retval.result = result;
      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Builds one object keyed "0" to "4", each holding that input's status. Input 4 always reports
   * status true instead of querying GetInputState, and it carries the BYOD stream type.
   */
  public static class InputStatusSetGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        // The loop bound of 5 fixes the inputs at 0 through 4, the same range InputSet accepts.
        for (int channel=0;channel<5;channel++)
        {
          JSONObject jinput = new JSONObject();

          String schannel = Integer.toString(channel);

          // jinput is stored before it is filled. Its later puts still appear in the reply because
          // result holds a reference to the same JSONObject.
          result.put(schannel, jinput);

          if (channel != 4)
          {
            jinput.put("status", Context.devicestate.GetInputState(channel));
          }
          else
          {
            jinput.put("status", true);
          }

          if (channel == 4)
          {
            DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();

            if (byodst == DeviceState.StreamType.UNKNOWN)
            {
              jinput.put("type", "unknown");
            }
            else if (byodst == DeviceState.StreamType.AIRPLAY)
            {
              jinput.put("type", "airplay");
            }
            else if (byodst == DeviceState.StreamType.GOOGLECAST)
            {
              jinput.put("type", "googlecast");
            }
            else if (byodst == DeviceState.StreamType.MIRACAST)
            {
              String subtype = Context.devicestate.byod.GetBYODStreamSubType();
              jinput.put("type", "miracast");
              jinput.put("subtype", subtype);
            }
          }
        }

        retval.result = result;
      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Asks the reflector to drop the current BYOD session and always answers success true, since
   * KickBYOD returns nothing to check.
   */
  public static class BYODKick implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        Context.reflector.KickBYOD();

        JSONObject result = new JSONObject();

        result.put("success", true);

        retval.result = result;
      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Returns the control address and port kept in devicestate.displaySettings.
   */
  public static class ControlIPGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {

        JSONObject result = new JSONObject();

        String ip = Context.devicestate.displaySettings.getIpAddr();
        int port = Context.devicestate.displaySettings.getIpPort();

        result.put("ip", ip);
        result.put("port", port);

        retval.result = result;

      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Merges the request over the stored settings: an absent "ip" or "port" keeps its current value,
   * so sending only port 9761 changes the port alone. Values are stored as given and success is
   * always true.
   */
  public static class ControlIPSet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        String ip = Context.devicestate.displaySettings.getIpAddr();
        int port = Context.devicestate.displaySettings.getIpPort();

        ip = params.optString("ip",ip);
        port = params.optInt("port",port);

        Context.devicestate.displaySettings.setIpAddr(ip);
        Context.devicestate.displaySettings.setIpPort(port);
        // This runs after both setters, so the auto-switch update sees the new address and port
        // together.
        EventProcessor.UpdateGoAutoSwitchGoBinary();

        result.put("success", true);

        retval.result = result;

      }
      catch (JSONException ignored)
      {
      }
      return retval;
    }
  }

  /**
   * Reports the on-screen display show state under "state".
   */
  public static class OSDGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();
      try
      {
        JSONObject result = new JSONObject();

        result.put("state", Context.devicestate.GetOSDShowState());

        retval.result = result;
      }
      catch (JSONException e)
      {
      }
      return retval;
    }
  }

  /**
   * Uses the same 0/1 string check as Set, but success is always true because nothing from
   * SetOSDShowState is examined.
   */
  public static class OSDSet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      boolean valid = false;
      try
      {
        String key = params.optString("state","1");
        int value = 1;
        try
        {
          value = Integer.parseInt(key);
          if (value >= 0 && value <= 1)
            valid = true;
        }
        catch (NumberFormatException ignored)
        {
        }

        if (valid)
        {
          Context.devicestate.SetOSDShowState(value == 1);

          JSONObject result = new JSONObject();

          result.put("success", true);

          retval.result = result;
        }
        else
        {
          retval.error = String.format("Invalid parameter: state");
        }
      }
      catch (JSONException ignored)
      {
      }

      return retval;
    }
  }

  public static class HDCPGet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      boolean valid = false;
      // Only input is checked, with a default of "0" and a range of 0 to 3, so "4" yields the
      // error even though other handlers accept input 4.
      String key = params.optString("input","0");
      int value = 0;
      try
      {
        value = Integer.parseInt(key);
        if (value >= 0 && value <= 3)
          valid = true;
      }
      catch (NumberFormatException ignored)
      {
      }

      if (valid)
      {
        JSONObject result = new JSONObject();

        boolean state = Context.devicestate.GetInputHDCPState(value);

        result.put("state",state);

        retval.result = result;
      }
      else
      {
        retval.error = String.format("Invalid parameter: input");
      }

      return retval;
    }
  }

  public static class HDCPSet implements zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      boolean validInput = false;
      boolean validState = false;
      try
      {
        String keyInput = params.optString("input","0");
        String keyState = params.optString("state","1");

        int valueInput = 0;
        int valueState = 1;

        // Both values are parsed inside one try, so if input fails to parse, state is never parsed
        // and validState stays false. Input is checked first when building the error, so input "x"
        // reports input, while input "1" with state "x" reports state.
        try
        {
          valueInput = Integer.parseInt(keyInput);
          if (valueInput >= 0 && valueInput <= 3)
            validInput = true;
          valueState = Integer.parseInt(keyState);
          if (valueState >= 0 && valueState <= 1)
            validState = true;
        }
        catch (NumberFormatException ignored)
        {
        }

        if (validInput && validState)
        {
          Context.devicestate.SetInputHDCPState(valueInput,(valueState == 1));

          JSONObject result = new JSONObject();

          result.put("success", true);

          retval.result = result;
        }
        else
        {
          if (!validInput)
            retval.error = String.format("Invalid parameter: input");
          else if (!validState)
            retval.error = String.format("Invalid parameter: state");
        }

      }
      catch (JSONException ignored)
      {
      }

      return retval;
    }
  }
}
