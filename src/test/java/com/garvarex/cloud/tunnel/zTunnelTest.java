/*
 * Checks that a tunnel in roaming mode registers with a lighthouse served on this machine, reaches
 * the connection request, and, when stopped there, ends that request without starting a process.
 * ServeLighthouse answers /zNode/API queries by passing their decoded parameters, plus the
 * caller's address as srcip, to TestContext.Call and returning its JSON. The test swaps
 * Context.identifier and restores it at the end; the server binds fixed port 8080.
 */
package com.garvarex.cloud.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.api.TestContext;
import com.garvarex.tools.zDatabase;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class zTunnelTest {
	/**
	 * The Lighthouse's /API over HTTP, as the container serves it at /zNode, through the program's
	 * function map.
	 */
	static HttpServer ServeLighthouse() throws Exception {
		HttpServer retval = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		retval.createContext("/zNode/API", exchange -> {
			// srcip is put first, so a query parameter named srcip replaces it.
			JSONObject params = new JSONObject().put("srcip", exchange.getRemoteAddress().getAddress().getHostAddress());
			// The raw query is split on & before decoding, so an encoded & or = stays inside its
			// pair.
			for (String kv : exchange.getRequestURI().getRawQuery().split("&")) {
				// Limit 2 keeps later '=' in the value: "a=b=c" gives key a, value "b=c"; a pair
				// with no '=' is dropped.
				String[] p = kv.split("=", 2);
				if (p.length == 2) params.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
			}
			byte[] body = TestContext.Call(params.getString("method"), params).put("jsonrpc", "2.0").toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
		});
		retval.start();
		return retval;
	}

	@Test
	public void RoamingTunnelRegistersFindsItsHomeAndStopsBeforeOpenvpn() throws Exception {
		TestContext.Start();
		HttpServer lighthouse = ServeLighthouse();
		String identifier = Context.identifier;
		Context.identifier = "tunnel-roam";
		// Points the tunnel at the server started above.
		Context.dictionary.WriteNode("lighthouse/ipaddress", "127.0.0.1");
		Context.dictionary.WriteNode("device/mode", "roaming");
		// Makes tunnel-roam a member of tunnel-home's group.
		TestContext.Call("Lighthouse:RegisterGroup", new JSONObject().put("identifier", "tunnel-home").put("group", new JSONArray().put(new JSONObject().put("identifier", "tunnel-roam")).toString()));

		// The tunnel reaches the connection request (whose INSERT … INTERVAL SQLite refuses)
		zTunnel tunnel = new zTunnel();
		tunnel.Connect();
		// Polls up to 100 times at 100 ms, about 10 seconds.
		for (int i = 0; (i < 100) && (tunnel.GetStateConnecting() != zTunnel.StateConnecting.REQUESTCONNECTION); i++) Thread.sleep(100);
		assertEquals(zTunnel.StateConnecting.REQUESTCONNECTION, tunnel.GetStateConnecting());
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage();
		Context.database.ExecuteQuery(dbpack, "SELECT role FROM lighthouse_registry WHERE identifier='tunnel-roam'");
		assertTrue(dbpack.rs.next());
		assertEquals("roaming", dbpack.rs.getString("role"));
		dbpack.Delete();

		// Stopped there, it clears its request, starts no openvpn and may connect again
		tunnel.thread.Stop(false);
		// A fixed pause lets the tunnel thread finish stopping before its states are read.
		Thread.sleep(2000);
		assertEquals(zTunnel.StateConnecting.REQUESTFINISHED, tunnel.GetStateConnecting());
		assertEquals(zTunnel.StateConnection.NOT_CONNECTED, tunnel.GetStateConnection());
		assertTrue(tunnel.zproc == null);

		Context.identifier = identifier;
		lighthouse.stop(0);
	}
}
