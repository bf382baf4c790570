package com.garvarex.cloud.api;

import com.garvarex.cloud.portalmail.MailMailBoxAPI;

import org.json.JSONObject;

/**
 * The portal mailbox: a message's bodyURI (MailMailBoxAPI.FetchMailMessage) opens its body here.
 */
public class APIMailBox
{
	public static class GetBody implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();

			// The mailbox row and the language of its text
			long id = params.optLong("id", 0);
			String language = params.optString("language", "EN");

			if (id > 0)
			{
				// The body is the page itself
				retval.style = Style.HTTP;
				retval.httpbody = new MailMailBoxAPI().getBody(id, language);
				retval.httpmimetype = "text/html";
			}
			else
			{
				retval.error = String.format("Invalid parameter: id");
			}
			return retval;
		}
	}
}
