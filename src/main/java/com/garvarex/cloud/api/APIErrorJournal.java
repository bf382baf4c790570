/*
 * Records a client-reported error: ReportError builds an ErrorLog from "errorType" and a
 * millisecond "timeStamp", inserts it through Context.errorJournal, and returns the insert outcome
 * under "Success".
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.ErrorLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class APIErrorJournal
{
  public static class ReportError implements zAPIFunction
  {

    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new zAPIFunction.Result();

      String errorType = params.optString("errorType");
      // A missing timeStamp becomes 0, which Date reads as the start of the epoch.
      long timestamp = params.optLong("timeStamp");

      Date date = new Date(timestamp);

      ErrorLog el = new ErrorLog();
      el.setTimeStamp(date);
      el.setErrorType(errorType);

      JSONObject result = new JSONObject();

      boolean ret = Context.errorJournal.insertError(el);

      try
      {
        result.put("Success", ret);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }

      retval.result = result;

      return retval;

    }
  }
}
