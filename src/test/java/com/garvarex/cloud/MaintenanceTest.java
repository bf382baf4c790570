package com.garvarex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.api.TestContext;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The maintenance threads, restarted with a 5 s period: the mail queue reaches the SMTP server
 * and expired sessions and tokens go.
 */
public class MaintenanceTest {
	static GreenMail smtp;

	@BeforeClass
	public static void Setup() throws Exception {
		TestContext.Start();
		smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.setUser("portal@example.com", "portal", "secret");
		smtp.start();
		Context.dictionary.WriteNode("mail/smtpserver", "127.0.0.1");
		Context.dictionary.WriteNode("mail/smtpserverport", String.valueOf(ServerSetupTest.SMTP.getPort()));
		Context.dictionary.WriteNode("mail/smtpaccountname", "portal");
		Context.dictionary.WriteNode("mail/smtpaccountpassword", "secret");
		Context.dictionary.WriteNode("mail/fromemailaddress", "portal@example.com");
		Context.dictionary.WriteNode("maintenance/period", "5");

		// A stopped maintenance starts again, with the new period and only this test's mail queued
		assertTrue(Context.maintenance.Stop());
		Context.database.Execute("DELETE FROM sendmail");
		assertTrue(Context.maintenance.Start());
	}

	@AfterClass
	public static void Teardown() {
		smtp.stop();
	}

	@Test
	public void QueuedMailIsSent() throws Exception {
		// Queued as ForgotPassword does
		assertTrue(Context.mail.Send("telyPortal", "admin@example.com", "Password Reset Request", "<p>reset</p>"));

		assertTrue(smtp.waitForIncomingEmail(15000, 1));
		MimeMessage msg = smtp.getReceivedMessages()[0];
		assertEquals("Password Reset Request", msg.getSubject());
		assertEquals("admin@example.com", msg.getAllRecipients()[0].toString());
	}

	@Test
	public void ExpiredSessionIsRemoved() throws Exception {
		String token = Context.sessions.CreateByEmail("admin@example.com", "Password1", "test");
		assertTrue(Context.sessiondb.isSessionExists(token));

		// Its time ran out three minutes ago
		Context.sessiondb.updateExpiry(-3, token);
		for (int i = 0; i < 150 && Context.sessiondb.isSessionExists(token); i++) Thread.sleep(100);
		assertFalse(Context.sessiondb.isSessionExists(token));
	}

	@Test
	public void ExpiredTokenIsRemoved() throws Exception {
		// Saved with MySQL's NOW() + INTERVAL ? MINUTE; the pass removes what is past NOW()
		assertTrue(Context.tokens.Save("valid-token", "test", 60, "a"));
		assertTrue(Context.tokens.Save("expired-token", "test", -1, "b"));
		for (int i = 0; i < 150 && Context.tokens.Fetch("expired-token", "test") != null; i++) Thread.sleep(100);
		assertNull(Context.tokens.Fetch("expired-token", "test"));
		assertEquals("a", Context.tokens.Fetch("valid-token", "test"));
	}
}
