package com.garvarex.cloud.mail;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zEmail;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class Mail
/*****************************************************************************************************************************************************
 * 
 * This class handles the mail subsystem
 * 
 *****************************************************************************************************************************************************/
{
	class		MailMessage
	{
		long			id_sendmail;			// ID in the database of this message
		
		String			from;
		String			to;
		String			subject;
		String			body;
	}

	String			server;							// FQDN of the SMTP server
	int				serverport;						// SMTP port
	boolean			usessl;							// SSL on the SMTP server
	String			user;							// user name on the SMTP server
	String			password;						// password for the user
	
	String			fromemailaddress;				// <from:> email address of the sender
	String			fromname;						// <from:> display name for the sender
		
	public boolean			Process()
	// Sends every message sitting in the mail queue and removes it from the queue
	{
		boolean retval = false;
		
		List<MailMessage> 		queue;				// list of messages sitting in the mail queue
		
		// FetchQueue never returns null; an unavailable database or a failed query both show up
		// here as an empty list.
		queue = FetchQueue();
		
		if (queue.isEmpty())
		// do nothing if nothing to send
			return retval;
		
		// get the parameters for the SMTP server from the dictionary
		server = Context.dictionary.GetNode("mail/smtpserver");									
		serverport = Context.dictionary.GetInt("mail/smtpserverport");
		usessl = Context.dictionary.GetBoolean("mail/smtpserverusessl");
		user = Context.dictionary.GetNode("mail/smtpaccountname");
		password = Context.dictionary.GetNode("mail/smtpaccountpassword");
		
		fromemailaddress = Context.dictionary.GetNode("mail/fromemailaddress");					// This is the <from-email> value
		fromname = Context.dictionary.GetNode("mail/fromemaildisplayname");						// This is the <from-display-name> value
		
		zEmail mail = new zEmail();						// create an email sender object
		mail.SetServer(server, serverport, usessl, user, password);						// pass in the parameters to connect to the SMTP server
		mail.SetFrom(fromemailaddress, fromname);
		
		// Messages are sent one at a time on a single sender, in the order the query returned
		// them.
		for (MailMessage msg : queue)
		// for each message in the queue
		{
			mail.SendHTML(msg.subject, msg.to, msg.body);							// Send the message
			// The row is removed only after SendHTML has returned for it, so a message is not
			// deleted before its send is attempted.
			Delete(msg.id_sendmail);						// Delete this message from the queue
		}

		retval = true;
		return retval;
	}
	
	/**
	 * Returns false when no write package is available, otherwise the result of the insert. The
	 * posting time comes from the database clock, not this server.
	 */
	public boolean		Send(String from, String to, String subject, String body)
	// Queues a mail message in the database to be sent later by Process()
	//		from		= <from> email address (no display name at this point)
	//		to			= <to> email address (no display name at this point)
	//		subject		= subject tag
	//		body		= message body
	{
		boolean			retval = false;

		zDatabase.DatabasePackage dbpack;
		String 			sql;

		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		// got resources to process
		{
			sql = "";	
			sql += "INSERT INTO sendmail (src, dest, subject, timeposted, body) ";		
			sql += "   VALUES(?, ?, ?, NOW(), ?) ";
			
			retval = Context.database.Execute(dbpack, sql, from, to, subject, body);
	
			// Released on both success and failure of the insert.
			dbpack.Delete();					
		}
		
		return retval;	
	}
	
	/**
	 * Returns false when no write package is available; an unknown ID is passed straight to the
	 * DELETE.
	 */
	boolean Delete(long id_sendmail)
	// Delete a message from the queue by its unique ID
	{
		boolean			retval = false;
		zDatabase.DatabasePackage	dbpack;

		dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql = "";
			sql += "DELETE FROM sendmail WHERE id_sendmail=? ";		
			
			retval = Context.database.Execute(dbpack, sql, id_sendmail);
	
			dbpack.Delete();	
		}
		
		return retval;		
	}
	
	/**
	 * Reads every queued row from the READ server, with no limit and no ORDER BY.
	 */
	List<MailMessage> FetchQueue()
	// Fetch pending messages to send from the database
	//		returns - list of messages to send
	{
		List<MailMessage>		queue = new LinkedList<MailMessage>();
		
		String 					sql;
		zDatabase.DatabasePackage 		dbpack;
		
		dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		// got something to do
		{
			sql = "";															
			sql += "SELECT id_sendmail, src, dest, subject, body ";
			sql += "   FROM sendmail ";
			
			Context.database.ExecuteQuery(dbpack, sql);
			try
			{
				while (dbpack.rs.next())
				{
					MailMessage msg = new MailMessage();
					
					msg.id_sendmail = dbpack.rs.getLong("id_sendmail");
					msg.from = dbpack.rs.getString("src");
					msg.to = dbpack.rs.getString("dest");
					msg.subject = dbpack.rs.getString("subject");
					msg.body = dbpack.rs.getString("body");
					
					queue.add(msg);
				}
			}
			catch (SQLException e) {}
			
			// Reached even after an SQLException, because the catch does not rethrow.
			dbpack.Delete();							// close database connection
		}			
		
		return queue;
	}
}
