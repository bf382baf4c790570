/*
 * Serves the temperature reading in a requested scale through Context.instruments.temperature and
 * reports it with the scale name.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.instruments.Temperature.TemperatureScale;

import org.json.JSONException;
import org.json.JSONObject;

public class APIInstruments
{
  public static class Temperature implements  zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new Result();
      try
      {
        boolean success = true;
        String error = null;

        // Scale names match the enum names case-insensitively, so "kelvins" works, and "CELCIUS"
        // is the default. An unknown name such as "rankine" yields "Unknown Scale: rankine", and
        // no reading is taken.
        String sscale = params.optString("scale","CELCIUS");

        int temp = 0;
        TemperatureScale scale = TemperatureScale.CELCIUS;

        if (sscale.equalsIgnoreCase(TemperatureScale.CELCIUS.toString()))
        {
          scale = TemperatureScale.CELCIUS;
          // Each recognised scale is read in that scale, so the value needs no conversion here.
          temp = Context.instruments.temperature.Get(scale);
        }
        else if (sscale.equalsIgnoreCase(TemperatureScale.FARENHEIT.toString()))
        {
          scale = TemperatureScale.FARENHEIT;
          temp = Context.instruments.temperature.Get(scale);
        }
        else if (sscale.equalsIgnoreCase(TemperatureScale.KELVINS.toString()))
        {
          scale = TemperatureScale.KELVINS;
          temp = Context.instruments.temperature.Get(scale);
        }
        else
        {
          error = String.format("Unknown Scale: %s",sscale);
          success = false;
        }

        if (success)
        {
          JSONObject result = new JSONObject();

          JSONObject jtemp = new JSONObject();

          // The scale is echoed in lowercase, e.g. "farenheit", next to the integer value inside a
          // "temperature" object.
          jtemp.put("scale", scale.toString().toLowerCase());
          jtemp.put("value", temp);

          result.put("temperature",jtemp);

          retval.result = result;
        }
        else
        {
          retval.error = error;
        }
      }
      catch (JSONException e)
      {
      }
      // An unreadable sensor is answered with an error, not a reading
      catch (IllegalStateException e)
      {
        retval.error = "Temperature not available";
      }

      return retval;
    }
  }
}
