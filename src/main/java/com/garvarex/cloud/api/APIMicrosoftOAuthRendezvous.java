package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

import redis.clients.jedis.Jedis;

/***********************************************
 * APIMicrosoftOAuthRendezvous
 * 
 * Receives the redirect at the end of the Microsoft OAuth flow. The "code" (or "error")
 * from the query is stored in redis under a key built from the "state" parameter, and
 * a plain HTML page is returned to the browser.
 */

public class APIMicrosoftOAuthRendezvous 
{
	public static class CompleteOAuth implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
	        retval.style = zAPIFunction.Style.HTTP;  // answer as a plain HTTP response

			// extract parameters from the http query
			String authCode = params.optString("code");
			String sessionId = params.optString("state");
			String error = params.optString("error");
			
			
            // Write the code to redis.
			Jedis jedis = Context.subscriptions.GetResource();
			if (jedis != null)
			{
				try
				{
		        String keyName = "oauth:microsoft:authcode";
		        if (error.isEmpty())
		        {
		        	jedis.setex(keyName+"_"+sessionId, 10 * 60, authCode);  // Expire after 10 minutes
		        }
		        else
		        {
		        	jedis.setex(keyName+"_"+sessionId, 5, "error_"+error);  // Expire after 5 seconds
		        }
				}
				finally
				{
					Context.subscriptions.ReturnResource(jedis);
				}
			}
			
			// Return page to the HTTP request
			JSONObject result = new JSONObject(); // for return as JSON
			try
			{
				result.put("result", getHTMLResponseForMicrosoftRedirectedPage());
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			retval.httpbody = getHTMLResponseForMicrosoftRedirectedPage();  // to return as HTTP
			
			retval.result = result;
			retval.httpmimetype = "text/html";	
			
			return retval;
		}
	}
	
	private static String getHTMLResponseForMicrosoftRedirectedPage()
	{
	    String result = "<html>" +
                  "<head>" +
                  "<head>" +
                  "<body>" +
                  " <center>" +
                  " <h2>" +
                  "<br>" +                 
                  " <br>Please return to your Tely Portal configuration to continue the process</h2>" +
               	  " </center>" +
                  "</body>" +
                  "</html>";
	    
	    return result;
	}	
}
