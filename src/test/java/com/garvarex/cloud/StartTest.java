/*
 * Checks the program once TestContext.Start has run: the ready flag, model and version replies, a
 * schema at version 7, login of the seeded account, and dictionary storage with its defaults.
 */
package com.garvarex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.api.TestContext;
import com.garvarex.cloud.database.zDatabaseEngine;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
	}

	@Test
	public void StartsFromTheListenerAndAnswersModelAndVersion() {
		// Confirms startup finished before the API is called.
		assertTrue(Context.ready);
		assertEquals("AT-UHD-SW-510W", TestContext.Result("Misc:Model:Get", new JSONObject()).getString("model"));
		assertEquals("1.0.0", TestContext.Result("Misc:Version:Get", new JSONObject()).getJSONObject("version").getString("master"));
	}

	@Test
	public void SchemaIsCreatedByTheEngineAndKeptAtSeven() {
		// The new database went through every step; a second pass finds nothing to do
		assertEquals(7, new zDatabaseEngine().GetVersion());
		// Init on an up-to-date schema returns true and leaves the version at 7.
		assertTrue(new zDatabaseEngine().Init());
		assertEquals(7, new zDatabaseEngine().GetVersion());
	}

	@Test
	public void SeededAccountLogsInThroughMD5() {
		assertTrue(Context.accounts.AuthenticateUserByEmail("admin@example.com", "Password1") > 0);
		// A wrong password gives -1, while the right one gives a positive user id.
		assertEquals(-1, Context.accounts.AuthenticateUserByEmail("admin@example.com", "wrong"));
	}

	@Test
	public void DictionaryValueIsStored() {
		JSONObject params = new JSONObject().put("key", "test/value").put("value", "42");
		TestContext.Call("Misc:Dictionary:Set", params);
		assertEquals("42", TestContext.Result("Misc:Dictionary:Get", new JSONObject().put("key", "test/value")).optString("value"));
		// A key read before it is written still takes its default afterwards
		assertEquals("", Context.dictionary.GetNode("test/absent"));
		assertEquals("x", Context.dictionary.GetNode("test/absent", "x"));
	}

	@Test
	public void EmptyDictionaryKeyIsRefusedAndNotStored() {
		assertEquals("key not specified", TestContext.Call("Misc:Dictionary:Get", new JSONObject().put("key", "")).getString("error"));
		// The refused Get must not have created a node under the empty key either.
		assertFalse(Context.dictionary.ExistNode(""));
	}
}
