/*
 * Exercises the cloud side of /API with one program started by TestContext.Start. A Jetty server
 * on a free loopback port serves the zTelyCloudAPI websocket endpoint, and its host:port goes in
 * uri. Most calls go through TestContext with JSON params built by Params, Query reads one value
 * straight from the database, and Receive waits on a websocket for a marked message. Several tests
 * insert rows directly before calling. The session-store test points a SessionsDB at this same
 * server as its central server.
 */
package com.garvarex.cloud.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.portlets.ViewSystemParameters;
import com.garvarex.cloud.security.SecurityPrivilegeAPI;
import com.garvarex.cloud.security.SecurityRoleAPI;
import com.garvarex.cloud.security.SecuritySubUser;
import com.garvarex.cloud.sessions.SessionsDB;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zWebSocketClient;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * The cloud functions of /API: sessions over a websocket, the session store of a central server,
 * messages, registration, discovery, reports, VCaaS, error journal, device parameters, accounts'
 * sub-users, roles and privileges, and the OAuth rendezvous.
 */
public class CloudAPITest {
	static Server server;
	static String uri;

	/**
	 * The program, and its websocket endpoint served on a free port as the container serves it.
	 */
	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		server.setHandler(context);
		// Registers the endpoint class as a servlet container does at deployment, so the websocket
		// is served the way it is in production.
		WebSocketServerContainerInitializer.configure(context, (servletcontext, container) -> container.addEndpoint(zTelyCloudAPI.class));
		server.start();
		// No port was set, so the connector took a free one, known only after start.
		uri = "127.0.0.1:" + connector.getLocalPort();
	}

	@AfterClass
	public static void Stop() throws Exception {
		server.stop();
	}

	static JSONObject Params(Object... pairs) {
		JSONObject retval = new JSONObject();
		// Unlike DeviceTest's Call, values keep their types: 5 stays a number and strings stay
		// strings. An odd count throws on the missing value.
		for (int i = 0; i < pairs.length; i += 2) retval.put((String) pairs[i], pairs[i + 1]);
		return retval;
	}

	static Object Query(String sql, Object... params) throws Exception {
		Object retval = null;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage();
		Context.database.ExecuteQuery(dbpack, sql, params);
		// Only the first column of the first row is read, and null means no row matched.
		if (dbpack.rs.next()) retval = dbpack.rs.getObject(1);
		// Releases the package's result set before the value is returned.
		dbpack.Delete();
		return retval;
	}

	/**
	 * The next message on the websocket whose text holds the given part.
	 */
	static JSONObject Receive(zWebSocketClient ws, String part) {
		String msg = "";
		while (!msg.contains(part) && ws.WaitForMessage(10000)) msg = ws.GetMessageNonBlocking();
		assertTrue(part, msg.contains(part));
		return new JSONObject(msg);
	}

	@Test
	public void WebsocketSessionKeptAliveReceivesPostedMessage() throws Exception {
		zWebSocketClient ws = new zWebSocketClient();
		assertTrue(ws.Connect("ws://" + uri + "/API"));
		Thread.sleep(50);
		ws.SendText("{\"jsonrpc\":\"2.0\",\"method\":\"Session:Create\",\"id\":\"1\",\"params\":{\"domain\":\"telycloud\",\"username\":\"admin@example.com\",\"password\":\"Password1\"}}");
		// Replies are picked out by their "id" text, since other messages may arrive in between.
		String token = Receive(ws, "\"id\":\"1\"").getJSONObject("result").getString("token");
		ws.SendText("{\"jsonrpc\":\"2.0\",\"method\":\"Session:KeepAlive\",\"id\":\"2\"}");
		assertTrue(Receive(ws, "\"id\":\"2\"").getJSONObject("result").getBoolean("success"));

		// A notification posted for the session is pushed on its websocket
		assertTrue(TestContext.Result("Message:PostNotification", Params("token", "sender", "destination", token, "data", "{\"n\":7}")).getBoolean("success"));
		// The session token serves as the destination, so the push arrives on this socket.
		JSONObject push = Receive(ws, "Message:Push").getJSONObject("params");
		assertEquals(7, push.getJSONObject("data").getInt("n"));
		// sourcesession carries the sender's token as posted.
		assertEquals("sender", push.getString("sourcesession"));
		ws.Close();
	}

	@Test
	public void SystemParametersCountsAnOpenWebsocketAfterAMaintenancePass() throws Exception {
		zWebSocketClient ws = new zWebSocketClient();
		assertTrue(ws.Connect("ws://" + uri + "/API"));

		// A restarted maintenance runs its pass at once; the screen sums what it posts
		Context.maintenance.Stop();
		Context.maintenance.Start();
		String shown = "0";
		// Up to 100 tries 100 ms apart, each building and initialising a new screen and reading it
		// again.
		for (int i = 0; i < 100 && shown.equals("0"); i++) {
			Thread.sleep(100);
			ViewSystemParameters screen = new ViewSystemParameters();
			screen.Init();
			Table table = (Table) ((VerticalLayout) screen.getContent()).getComponent(0);
			// The table is component 0 of the screen's VerticalLayout, and its cell is read as a
			// String.
			shown = (String) table.getItem("websockets").getItemProperty("number").getValue();
		}
		assertNotEquals("0", shown);
		ws.Close();
	}

	@Test
	public void SessionStoreOfADeviceLivesOnTheCentralServer() {
		// This program serves as the central server; the device's store calls it over the websocket
		Context.serverproperties.properties.put("centralserver", uri);
		SessionsDB device = new SessionsDB(SessionsDB.Type.CentralServer);
		device.Init();
		String token = device.createUserSession(42, 3, "device");
		// A session made through the device store is found in this program's own store.
		assertTrue(Context.sessiondb.isSessionExists(token));
		assertTrue(device.isSessionExists(token));
		assertEquals(42, device.findUserID(token));
		assertEquals(token, device.findTokenForUserId(42));
		assertEquals(token, device.findAllTokensForUserId(42).get(0));
		// User ids come back as Long, hence 42L.
		assertTrue(device.getUniqueActiveUserIDs(3).contains(42L));
		assertEquals("device", device.getUserSession(token).servername);
		assertEquals("ping", device.echo("ping"));
		assertTrue(device.deleteSession(token));
		assertFalse(device.isSessionExists(token));
		device.Destroy();

		// A central server that cannot be reached knows no session
		Context.serverproperties.properties.put("centralserver", "127.0.0.1:9");
		SessionsDB unreachable = new SessionsDB(SessionsDB.Type.CentralServer);
		unreachable.Init();
		assertFalse(unreachable.isSessionExists(token));
		unreachable.Destroy();
		// Removed so later SessionsDB use is not pointed at the dead port.
		Context.serverproperties.properties.remove("centralserver");
	}

	@Test
	public void PolledMessageIsFetchedOnce() throws Exception {
		String token = Context.sessiondb.createUserSession(1, 2, "test");
		TestContext.Call("Message:PostRequest", Params("token", "sender", "destination", token, "id", "9", "data", "{\"q\":1}"));
		JSONObject fetched = TestContext.Result("Message:Fetch", Params("token", token, "maxmessages", 5));
		assertEquals(1, fetched.getJSONArray("messagearray").getJSONObject(0).getJSONObject("data").getInt("q"));
		// The second Fetch finds nothing, so the first one took the message.
		assertEquals(0, TestContext.Result("Message:Fetch", Params("token", token)).getJSONArray("messagearray").length());
	}

	@Test
	public void RegistrationAndItsNagging() throws Exception {
		assertTrue(TestContext.Result("Registration:Create", Params("identity", "dev1", "data", "{}", "state", "new")).getBoolean("success"));
		// optString with a null fallback returns null when there is no "error", so a non-null
		// result means the repeat was refused.
		assertNotNull(TestContext.Call("Registration:Create", Params("identity", "dev1", "state", "again")).optString("error", null));
		assertTrue(TestContext.Result("Registration:SetState", Params("identity", "dev1", "state", "active")).getBoolean("success"));
		assertEquals("active", TestContext.Result("Registration:GetState", Params("identity", "dev1")).getString("state"));
		assertEquals("active", TestContext.Result("Registration:Fetch", Params("identity", "dev1")).getString("state"));
		assertNotNull(TestContext.Call("Registration:SetState", Params("identity", "nobody", "state", "x")).optString("error", null));

		// An unknown identity is put on the nag list; a nag given waits for the next period
		assertNotNull(TestContext.Call("Registration:Fetch", Params("identity", "dev2")).optString("error", null));
		assertTrue(TestContext.Result("Registration:NagExists", Params("identity", "dev2")).getBoolean("exists"));
		assertTrue(TestContext.Result("Registration:ShouldNag", Params("identity", "dev2")).getBoolean("value"));
		assertTrue(TestContext.Result("Registration:PushNag", Params("identity", "dev2")).getBoolean("value"));
		// Once the nag is pushed, ShouldNag turns false. A second RemoveNag finds nothing to
		// remove.
		assertFalse(TestContext.Result("Registration:ShouldNag", Params("identity", "dev2")).getBoolean("value"));
		assertTrue(TestContext.Result("Registration:RemoveNag", Params("identity", "dev2")).getBoolean("value"));
		assertFalse(TestContext.Result("Registration:RemoveNag", Params("identity", "dev2")).getBoolean("value"));
		assertFalse(TestContext.Result("Registration:ShouldNag", Params("identity", "dev2")).getBoolean("value"));

		// The validation mail is queued for an account, not for an unknown address
		assertTrue(TestContext.Result("Registration:SendValidationEmail", Params("identity", "admin@example.com")).getBoolean("value"));
		// The queued mail is read straight from the sendmail table.
		assertEquals("Please confirm your email address", Query("SELECT subject FROM sendmail WHERE dest=?", "admin@example.com"));
		assertFalse(TestContext.Result("Registration:SendValidationEmail", Params("identity", "nobody@example.com")).getBoolean("value"));
	}

	@Test
	public void RegisteredEndpointIsResolvedByNameAndTopology() {
		JSONObject reg = TestContext.Result("Discovery:EndpointRegister", Params("macid", "aa:01", "telyip", "192.168.1.20", "telyname", "Room1", "hop1", "10.0.0.1", "srcip", "1.2.3.4"));
		assertTrue(reg.getBoolean("success"));
		JSONObject byname = TestContext.Result("Discovery:ClientResolve", Params("telyname", "Room1", "srcip", "1.2.3.4"));
		assertEquals("aa:01", byname.getJSONArray("endpoints").getJSONObject(0).getString("macid"));
		JSONObject bytopology = TestContext.Result("Discovery:ClientResolve", Params("hop1", "10.0.0.1", "srcip", "1.2.3.4"));
		// Resolved by the first hop instead of the name, the endpoint reports nearness 3.
		assertEquals(3, bytopology.getJSONArray("endpoints").getJSONObject(0).getInt("nearness"));
		// A key alone finds only the endpoint that holds it, not those registered without a name
		TestContext.Result("Discovery:EndpointRegister", Params("macid", "aa:02", "telyip", "192.168.1.21", "visualkey", "K2", "hop1", "10.0.0.1", "srcip", "1.2.3.4"));
		assertEquals(0, TestContext.Result("Discovery:ClientResolve", Params("visualkey", "K9", "srcip", "1.2.3.4")).getJSONArray("endpoints").length());
		// The same name asked from another srcip finds no endpoint.
		assertEquals(0, TestContext.Result("Discovery:ClientResolve", Params("telyname", "Room1", "srcip", "9.9.9.9")).getJSONArray("endpoints").length());
	}

	@Test
	public void InformationMonitorMetricsAndDebugReports() throws Exception {
		// User 30 in domain 3 gets a contact row, a paired inventory item with serial SN30, and
		// last data naming Room30, which the calls below look up through identifier aa:30.
		Context.database.Execute("INSERT INTO users (id_user, id_domain, name, email) VALUES (?, ?, ?, ?)", 30, 3, "aa:30", "owner@example.com");
		Context.database.Execute("INSERT INTO usercontactinfo (id_user, firstname) VALUES (?, ?)", 30, "Owner");
		Context.database.Execute("INSERT INTO inventory (id_user, identifier, id_inventorytype, paired, created, id_serialnumber) VALUES (?, ?, ?, ?, ?, ?)", 30, "aa:30", 1, 1, "2026-01-02 03:04:05", "SN30");
		Context.database.Execute("INSERT INTO inventory_lastdata VALUES (?, ?, ?, ?, ?)", "aa:30", "Room30", "1.2.3", "2026-02-02", "2026-01-01");

		JSONObject info = TestContext.Result("Information:GetEndpoint", Params("identifier", "aa:30"));
		assertEquals("SN30", info.getString("serialnumber"));
		assertEquals("Room30", info.getString("displayname"));
		assertEquals("owner@example.com", TestContext.Result("Monitor:GetActiveEndpoints", Params()).getJSONArray("active").getJSONObject(0).getString("owneraccount"));
		JSONObject user = TestContext.Result("Metrics:GetUserInfo", Params("identifier", "aa:30"));
		assertEquals("Owner", user.getString("firstname"));
		assertEquals(30, user.getLong("userid"));
		assertTrue(TestContext.Result("Debug:Report", Params("id", "aa:30", "report", "trace")).getBoolean("success"));
		// The report is stored under user id 30, found through the identifier aa:30.
		assertEquals("trace", Query("SELECT report FROM logsreport WHERE id_user=?", 30));

		// The cache report is the global Redis server's own figures
		JSONObject cache = TestContext.Result("Monitor:GetGlobalCache", Params());
		// Memory figures of the Redis server, where the RSS figure must be positive and differ
		// from the used-memory figure.
		assertTrue(cache.getLong("dbmemory_rss") > 0);
		assertNotEquals(cache.getLong("dbmemory"), cache.getLong("dbmemory_rss"));
	}

	@Test
	public void ProviderIsReadWithImagesAndParsingRules() {
		// Positional inserts that follow the tables' column order. Provider id 1 links all four
		// rows.
		Context.database.Execute("INSERT INTO vcaas_providers VALUES (?, ?, ?, ?)", 1, "Zoom", "Meetings", "video");
		Context.database.Execute("INSERT INTO vcaas_images VALUES (?, ?, ?, ?)", 1, "contactImages", "http://x/c.png", "c");
		Context.database.Execute("INSERT INTO vcaas_calendarparsing VALUES (?, ?, ?, ?, ?)", 1, "rule", "https://zoom.us/j/*", "uri", "zoom.us");
		Context.database.Execute("INSERT INTO vcaas_calendarpatterns VALUES (?, ?, ?, ?, ?)", 1, "id", "meetingid", "[0-9]+", "number");
		JSONObject answer = TestContext.Result("VCaaS:GetProvider", Params("provider", "1"));
		// Providers are keyed by id as a string, and the field name is capitalised as "Name".
		assertEquals("Zoom", answer.getJSONObject("providers").getJSONObject("1").getString("Name"));
		assertEquals("meetingid", answer.getJSONArray("calendarParsingRules").getJSONObject(0).getJSONArray("fieldPatterns").getJSONObject(0).getString("field"));
	}

	@Test
	public void ErrorIsJournalled() throws Exception {
		// This reply's key is "Success", capitalised.
		assertTrue(TestContext.Result("ErrorJournal:ReportError", Params("errorType", "display", "timeStamp", 1000)).getBoolean("Success"));
		assertEquals("display", Query("SELECT errortype FROM errorjournal"));
	}

	@Test
	public void DeviceParametersAreRead() {
		Context.database.Execute("INSERT INTO device_properties VALUES (?, ?)", "DISCOVERY_SERVER_URL", "http://disc.example");
		assertEquals("http://disc.example", TestContext.Result("DeviceParameters:Get", Params("key", "DISCOVERY_SERVER_URL")).getString("value"));
		assertEquals("http://disc.example", TestContext.Result("DeviceParameters:GetAll", Params()).getJSONObject("DeviceParameters").getString("DISCOVERY_SERVER_URL"));
		// An unknown key is answered with an error instead of an empty value.
		assertEquals("Key does not exist", TestContext.Call("DeviceParameters:Get", Params("key", "none")).getString("error"));
	}

	@Test
	public void SubUserWithItsRoleAndPrivilegesLogsIn() throws Exception {
		Context.database.Execute("INSERT INTO securityroletype (id_securityrole, name) VALUES (?, ?)", 7, "viewer");
		Context.database.Execute("INSERT INTO securityprivilegetype (id_securityprivilege, name) VALUES (?, ?)", 5, "view");
		// Links role 7 to privilege 5, which the privilege checks below rely on.
		Context.database.Execute("INSERT INTO securityroleset VALUES (?, ?)", 7, 5);
		// Parent user 1 and role 7. The returned id of the new user must exceed the parent's.
		long id_sub = Context.securitySubUser.createSubUser(1, "Sub", "sub@example.com", "Secret1", 7);
		assertTrue(id_sub > 1);

		// The sub-user logs in, in its parent's domain, and its parent is found
		Thread.sleep(50);
		assertTrue(TestContext.Result("Session:Create", Params("domain", "telycloud", "username", "sub@example.com", "password", "Secret1")).has("token"));
		assertEquals(1, Context.securitySubUser.getParentUserId(id_sub));
		SecuritySubUser sub = Context.securitySubUser.GetSecuritySubUser(id_sub);
		assertEquals(2, sub.getId_domain());
		assertEquals("Sub", sub.getDisplayName());
		// Parent 1's sub-user list is searched for the new id, and its first role must be 7.
		assertEquals(7, Context.securitySubUser.GetSubUserList(1).stream().filter(u -> u.getId_user() == id_sub).findFirst().get().getRoleList().get(0).getSecurityRoleId());
		assertEquals("viewer", new SecurityRoleAPI().GetSecurityRoleList().get(0).getName());
		assertEquals(5, new SecurityPrivilegeAPI().GetSecurityPrivilegeList().get(0).getSecurityPrivilegeId());
		// Assigned privileges are keyed by name, so "view" leads to id 5.
		assertEquals(5, new SecurityPrivilegeAPI().getAssignedPrivileges(id_sub).get("view").getSecurityPrivilegeId());
	}

	@Test
	public void OAuthCodeIsStoredInRedisAndAPageReturned() {
		// Called straight from the function table. The reply is an HTML page, not JSON.
		zAPIFunction.Result result = Context.api.functions.get("OAuth:Google:Complete").Execute(Params("code", "c0de", "state", "s1"));
		assertEquals("text/html", result.httpmimetype);
		Context.api.functions.get("OAuth:Microsoft:Complete").Execute(Params("error", "denied", "state", "s2"));
		// A connection taken from the subscriptions pool and closed by try-with-resources.
		try (Jedis jedis = Context.subscriptions.GetResource()) {
			assertEquals("c0de", jedis.get("oauth:google:authcode_s1"));
			// Keys follow the pattern oauth:provider:authcode_ plus the state. An error reply is
			// stored as "error_" plus the error.
			assertEquals("error_denied", jedis.get("oauth:microsoft:authcode_s2"));
		}
	}

	@Test
	public void LogTailReadsTheLinesAfterTheLastSeen() {
		Context.logs.Insert("test", "tail", "INFO", "first");
		// GetTail(0) reads from the start, and id_last marks the last line seen.
		long id = Context.logs.GetTail(0).id_last;
		Context.logs.Insert("test", "tail", "INFO", "second");
		// Only lines after that id come back, so the first one is "second".
		assertEquals("second", Context.logs.GetTail(id).list.get(0).line);
	}
}
