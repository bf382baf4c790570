/*
 * Exercises the program's Lighthouse and Mail API functions once TestContext has started the whole
 * program, calling them through the function map the API uses and checking both their replies and
 * the database rows they leave. One test registers a roaming node and a home whose group lists it,
 * then looks the home up. Another runs the UDP server and sends it a datagram so that one peer's
 * port reaches the other peer's RequestConnection reply. The third inserts mail rows directly and
 * reads the body back as an HTML page. All tests share the one started program and its database.
 */
package com.garvarex.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.lighthouse.LighthouseUDPServer;
import com.garvarex.tools.zDatabase;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class LighthouseTest {
	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
	}

	/**
	 * Builds a JSON object from alternating keys and values, so Params("a", "1", "b", "2") gives
	 * {"a":"1","b":"2"}. An odd count throws on the last key, and a repeated key keeps its last
	 * value.
	 */
	static JSONObject Params(String... kv) {
		JSONObject retval = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) retval.put(kv[i], kv[i + 1]);
		return retval;
	}

	@Test
	public void RoamingNodeFindsTheHomeThatNamesItInItsGroup() throws Exception {
		TestContext.Result("Lighthouse:RegisterNode", Params("identifier", "roam-1", "role", "roaming", "displayname", "Roamer"));
		// The group travels as a JSON array serialized to a string, since Params takes only string
		// values.
		String group = new JSONArray().put(Params("identifier", "roam-1", "displayname", "Roamer")).toString();
		assertTrue(TestContext.Result("Lighthouse:RegisterGroup", Params("identifier", "home-1", "group", group)).getBoolean("success"));

		assertEquals("home-1", TestContext.Result("Lighthouse:FindHome", Params("identifier", "roam-1")).getJSONObject("return").getString("id_home"));
		// An unknown identifier yields an error reply, so Call is used here; Result would throw on
		// the missing "result" key.
		assertTrue(TestContext.Call("Lighthouse:FindHome", Params("identifier", "nobody")).has("error"));
		// Reads the registry row directly to check that the role given at registration was stored;
		// the package is deleted once it has been read.
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage();
		Context.database.ExecuteQuery(dbpack, "SELECT role FROM lighthouse_registry WHERE identifier=?", "roam-1");
		assertTrue(dbpack.rs.next());
		assertEquals("roaming", dbpack.rs.getString("role"));
		dbpack.Delete();
	}

	@Test
	public void PeerAddressLearnedOverUDPIsHandedToTheTarget() throws Exception {
		// The dictionary must hold the server's address and port before the requests are made,
		// because the reply hands them back as udpserver and udpport.
		TestContext.Call("Misc:Dictionary:Set", Params("key", "lighthouse/ipaddress", "value", "127.0.0.1"));
		TestContext.Call("Misc:Dictionary:Set", Params("key", "lighthouse/udpport", "value", "9911"));
		LighthouseUDPServer server = new LighthouseUDPServer(9911);
		server.Start();
		// Gives the server time to start listening before the datagram is sent.
		Thread.sleep(300);

		// Both ask for the connection, then A reports itself over UDP
		TestContext.Result("Lighthouse:RequestConnection", Params("identifier", "peer-a", "id_target", "peer-b"));
		TestContext.Result("Lighthouse:RequestConnection", Params("identifier", "peer-b", "id_target", "peer-a"));
		DatagramSocket socket = new DatagramSocket();
		int port = socket.getLocalPort();
		// The datagram carries the sending socket's own port as localport, which is later expected
		// back as targetudpport.
		byte[] data = Params("identifier", "peer-a", "id_target", "peer-b").put("localport", port).toString().getBytes();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 9911));
		socket.close();
		// Gives the server time to handle the packet before it is stopped.
		Thread.sleep(500);
		server.Stop(false);

		// B asks again; A has now reported over UDP, so it is ready with its info known, while B
		// never reported, so selfinfo is false.
		JSONObject jreturn = TestContext.Result("Lighthouse:RequestConnection", Params("identifier", "peer-b", "id_target", "peer-a")).getJSONObject("return");
		assertTrue(jreturn.getBoolean("targetready") && jreturn.getBoolean("targetinfo"));
		assertEquals("127.0.0.1", jreturn.getString("udpserver"));
		assertEquals(9911, jreturn.getInt("udpport"));
		assertEquals(port, jreturn.getInt("targetudpport"));
		assertEquals(false, jreturn.getBoolean("selfinfo"));
	}

	@Test
	public void MailboxBodyIsServedAsAPage() {
		// Fixed ids chain mailbox 43 to message 42 to instance 41, which holds the body.
		Context.database.Execute("INSERT INTO mailmessageinstance (id_mailmessageinstance, body, subject, summary) VALUES (41, '<p>Body</p>', 'S', 'Sum')");
		Context.database.Execute("INSERT INTO mailmessage (id_mailmessage, id_mailmessageinstance, language) VALUES (42, 41, 'EN')");
		Context.database.Execute("INSERT INTO mailmailbox (id_mailmailbox, id_user, id_mailmessage) VALUES (43, 1, 42)");

		// Called directly rather than through TestContext.Call, because a page comes back in
		// httpbody and httpmimetype, not in result.
		zAPIFunction.Result result = Context.api.functions.get("Mail:GetBody").Execute(Params("id", "43", "language", "EN"));
		assertEquals("<p>Body</p>", result.httpbody);
		assertEquals("text/html", result.httpmimetype);
	}
}
