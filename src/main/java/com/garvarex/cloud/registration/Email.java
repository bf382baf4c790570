package com.garvarex.cloud.registration;

import com.garvarex.cloud.Context;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The e-mail that asks a registered account to confirm its address, as the portal's login sends
 * it: a three-day emailvalidation token and its link, or the mail kept with a token already
 * given.
 */
public class Email {

	/**
	 * Queues the validation mail for the account whose e-mail is the identity; false when no
	 * such account exists or the mail cannot be queued.
	 */
	public boolean SendEmailValidationEmail(String identity) {
		boolean retval=false;

		// The account and its pending token
		long id_user=Context.accounts.FindUserByEmail(identity);
		if(id_user>0) {
			String body="";
			String token=Context.tokens.FindToken(id_user, "emailvalidation");
			if(token==null || token.isEmpty()) {
				// A new token, its link and the mail built from the template
				JSONObject jcontactinfo=Context.accounts.GetContactInformation(id_user);
				String newtoken=UUID.randomUUID().toString();
				int expire=3*24*60;
				String link=String.format("%s?action=emailvalidation&token=%s", Context.dictionary.GetNode("portal/weburl"), newtoken);
				body=Context.messaging.GetMessage("account", "validationemail");
				body=body.replace("{firstname}", jcontactinfo.optString("firstname"));
				body=body.replace("{validationlink}", link);

				// The token keeps the mail, so a later request sends the same link
				JSONObject data=new JSONObject();
				data.put("id_user", id_user);
				data.put("email", body);
				Context.tokens.Save(id_user, newtoken, "emailvalidation", expire, data.toString());
			}
			else {
				// The mail kept with the token
				body=new JSONObject(Context.tokens.Fetch(token, "emailvalidation")).optString("email");
			}

			// Queue it
			retval=Context.mail.Send("telyPortal", identity, "Please confirm your email address", body);
		}

		return retval;
	}
}
