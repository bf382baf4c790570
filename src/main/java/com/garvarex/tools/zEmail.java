/*
 * Sends mail to a single recipient over SMTP using Apache Commons Email. SetServer and SetFrom
 * fill public fields, and SendText and SendHTML copy them into a new HtmlEmail on every call, so
 * the settings must be in place before sending. Any EmailException makes a send return false, and
 * the error is discarded.
 */
package com.garvarex.tools;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

public class zEmail {

	public String hostname = "";
	public int smtpport = 0;
	public String credentialuser = "";
	public String credentialpassword = "";
	public boolean sslonconnect = false;
	public String fromemailaddress = "";
	public String fromname = "";


	public void SetServer(String hostname, int smtpport, boolean ssl, String user, String password){
		this.hostname = hostname;
		this.smtpport = smtpport;
		this.sslonconnect = ssl;
		this.credentialuser = user;
		this.credentialpassword = password;
	}

	public void SetFrom(String fromemailaddress, String name){
		this.fromemailaddress = fromemailaddress;
		this.fromname = name;
	}

	public boolean SendText(String subject, String toaddress, String body){
		boolean retval = false;

		try {
			// Create the email message
			Email email = new HtmlEmail();
			email.setHostName(hostname);
			email.setSmtpPort(smtpport);
			email.setAuthentication(credentialuser, credentialpassword);
			email.setSSLOnConnect(sslonconnect);
			email.setFrom(fromemailaddress, fromname);
			email.setSubject(subject);
			email.addTo(toaddress);
			// setMsg passes the body as the plain message text.
			email.setMsg(body);

			// send the email
			email.send();

			// Reached only when send() returned without throwing.
			retval = true;
		} catch (EmailException e) {
		}
		
		return retval;
	}
	public boolean SendHTML(String subject, String toaddress, String body){
		boolean retval = false;

		try {
			// Create the email message

			HtmlEmail email = new HtmlEmail();
			email.setHostName(hostname);
			email.setSmtpPort(smtpport);
			email.setAuthentication(credentialuser, credentialpassword);
			email.setSSLOnConnect(sslonconnect);
			email.setFrom(fromemailaddress, fromname);
			email.setSubject(subject);
			email.addTo(toaddress);
			// setHtmlMsg sends the body as HTML.
			email.setHtmlMsg(body);


			// send the email
			email.send();

			retval = true;
		} catch (EmailException e) {
		}

		return retval;
	}
	public static boolean Validate(String email){
		// Trims and lower-cases the address first, so surrounding spaces and capital letters still
		// pass. The address needs a local part, one @, and a domain ending in a dot and at least
		// two letters.
		boolean retval = email.trim().toLowerCase().matches("^[a-z0-9._%+-]+@[a-z0-9.-]+\\.[a-z]{2,}$");
		return retval;
	}

}
