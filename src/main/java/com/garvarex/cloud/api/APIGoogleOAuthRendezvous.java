/*
 * Receives the browser redirect that ends the Google OAuth2 authorization-code flow, parks the
 * code or error in Redis for whoever holds the matching state value, and answers the browser with
 * a static HTML page.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

public class APIGoogleOAuthRendezvous
{
  /**
   * Implements a function that the browser calls at the end of the Google OAuth2 authorization code flow.
   * The authorization code (or error) is stored in Redis under a key derived from the "state" parameter.
   */
  public static class CompleteOAuth implements  zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      Result retval = new Result();

      // Marks the Result as an HTTP reply; httpbody and httpmimetype are filled in below for it.
      retval.style = zAPIFunction.Style.HTTP;

      String authCode = params.optString("code");

      String sessionId = params.optString("state");

      String error = params.optString("error");

      Jedis jedis = Context.subscriptions.GetResource();

      // With no Redis connection nothing is stored, but the browser still receives the page.
      if (jedis != null)
      {
        try
        {
        String str = "oauth:google:authcode";
        // The key is "oauth:google:authcode_" plus the state, so state "abc" gives
        // "oauth:google:authcode_abc". A code lives for 600 seconds, while an error is stored as
        // "error_" plus its text for only 5 seconds.
        if (error.isEmpty())
        {
          jedis.setex(str + "_" + sessionId,600,authCode);
        }
        else
        {
          jedis.setex(str + "_" + sessionId,5,"error_" + error);
        }
        }
        finally
        {
        // The finally block hands the connection back even if setex throws.
        Context.subscriptions.ReturnResource(jedis);
        }
      }



      JSONObject result = new JSONObject();

      try
      {
        result.put("result", getHTMLResponseForGoogleCalendarRedirectedPage());
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }

      retval.httpbody = getHTMLResponseForGoogleCalendarRedirectedPage();
      retval.result = result;
      retval.httpmimetype = "text/html";
      return retval;
    }
  }


  private static String getHTMLResponseForGoogleCalendarRedirectedPage()
  {
    return "<html><head><head><body> <center> <h2><br> <br>" +
      "Please return to your Example Portal configuration to continue the process" +
      "</h2> </center></body></html>";
  }

}
