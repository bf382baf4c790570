/*
 * Drives the device features through the /API method path and checks three things: the JSON
 * replies, the controller state in state.json under /opt/device, and the record files written in
 * that directory. Call packs name/value pairs into params and Result unwraps "result". Device and
 * Record reread the files, and Eventually polls for effects that arrive late. Event sends one UDP
 * datagram to Context.EVENT_PORT, and Telnet runs one session on port 2323, splitting replies at
 * "#" lines. TestContext.Start must run before any test. All tests share one running program and
 * one device directory, so a setting one test leaves is seen by the next.
 */
package com.garvarex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.api.TestContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device jobs over /API, each checked against what the device stand-in holds afterwards.
 */
public class DeviceTest {
	/**
	 * Root of everything the checks read: state.json holds the controller's state, and the other
	 * files are records appended by scripts and commands.
	 */
	static final File DEVICE = new File("/opt/device");

	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
	}

	static JSONObject Call(String method, Object... params) {
		JSONObject jparams = new JSONObject();
		// Params go name, value, name, value. Each value goes in as its toString, so 2 is sent as
		// "2" and true as "true". An odd count throws ArrayIndexOutOfBoundsException when the last
		// name has no value.
		for (int i = 0; i < params.length; i += 2) jparams.put((String) params[i], params[i + 1].toString());
		return TestContext.Call(method, jparams);
	}

	static JSONObject Result(String method, Object... params) {
		// getJSONObject throws when the reply has no "result", so replies expected to carry
		// "error" go through Call instead.
		return Call(method, params).getJSONObject("result");
	}

	/** What the stand-in's controller holds now. */
	static JSONObject Device() throws Exception {
		// Reread on every call, so each assertion sees the file as it is at that moment, not a
		// cached copy.
		return new JSONObject(new String(Files.readAllBytes(new File(DEVICE, "state.json").toPath()), "UTF-8"));
	}

	/** A file the stand-in, its scripts or its OS commands wrote ("" when absent). */
	static String Record(String name) throws Exception {
		File file = new File(DEVICE, name);
		// An absent file reads as "", so contains checks fail instead of throwing. Tests delete a
		// record first so it holds only their own writes.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	/** Waits up to 10 s for the condition, for what arrives by UDP or after a timer. */
	static boolean Eventually(Callable<Boolean> condition) throws Exception {
		boolean retval = false;
		// At most 100 checks 100 ms apart. The assignment in the loop test stops the loop at the
		// first true. The last value checked is returned, so false means the condition never held
		// within about 10 s. An exception from the condition ends the wait and propagates.
		for (int i = 0; i < 100 && !(retval = condition.call()); i++) Thread.sleep(100);
		return retval;
	}

	/** A hardware event to the program's event receiver. */
	static void Event(String json) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			byte[] data = json.getBytes("UTF-8");
			// Sent once to loopback with nothing awaited in return, so its effect must be polled
			// with Eventually.
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), Context.EVENT_PORT));
		}
	}

	/** One telnet session on port 2323: each line's reply, the events between them left out. */
	static String[] Telnet(String... lines) throws Exception {
		String[] retval = new String[lines.length];
		try (Socket socket = new Socket("127.0.0.1", 2323)) {
			// A reply that never comes makes the read throw after 10 s instead of hanging the run.
			socket.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			PrintStream out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			for (int i = 0; i < lines.length; i++) {
				out.print(lines[i] + "\r\n");
				out.flush();
				// A block that is a JSON object with an "event" key is a pushed event, not this
				// line's reply, so reading moves on to the next block.
				do retval[i] = Block(in); while (retval[i].startsWith("{") && new JSONObject(retval[i]).has("event"));
			}
		}
		return retval;
	}

	/** The lines up to the next "#", the welcome banner left out. */
	static String Block(BufferedReader in) throws Exception {
		StringBuilder retval = new StringBuilder();
		// Reads until a line that is exactly "#" or the end of the stream. Lines starting with "*"
		// and empty lines are dropped, and trim removes the final newline. For example,
		// "*Welcome", "", "volume = -3", "#" gives "volume = -3".
		for (String line; (line = in.readLine()) != null && !line.equals("#");) {
			if (!line.startsWith("*") && !line.isEmpty()) retval.append(line).append("\n");
		}
		return retval.toString().trim();
	}

	@Test
	public void InputIsSelectedOnTheDeviceAndBadInputRefused() throws Exception {
		assertTrue(Result("Display:Input:Set", "input", 2).getBoolean("success"));
		assertEquals(2, Result("Display:Input:Get").getInt("input"));
		// API input 2 shows on the device as "HDMI3", with element 2 of the leds array lit.
		assertEquals("HDMI3", Device().getString("input"));
		assertTrue(Device().getJSONArray("leds").getBoolean(2));
		// A refused input leaves the earlier choice in place, which the next line confirms by
		// reading input 2 back.
		assertEquals("Invalid parameter: input", Call("Display:Input:Set", "input", 7).getString("error"));
		assertEquals(2, Result("Display:Input:Get").getInt("input"));
	}

	@Test
	public void InputStatusFollowsTheAutoSwitchHelper() throws Exception {
		new File(DEVICE, "autoswitch").delete();
		// The helper answers inputSet with the input's signal: input 1 has none on the stand-in
		Result("Display:Input:Set", "input", 1);
		assertTrue(Eventually(() -> !Result("Display:Input:Status:Get", "input", 1).getBoolean("status")));
		// API input 1 reaches the helper as id "input.2", so the helper's ids run one higher.
		assertTrue(Record("autoswitch").contains("{\"event\":{\"inputSet\":{\"id\":\"input.2\"}}}"));
		// The all-inputs status object is keyed by input number written as a string.
		assertTrue(Result("Display:Input:Status:All:Get").getJSONObject("4").getBoolean("status"));
	}

	@Test
	public void VolumeIsSetSavedAndKeptInRange() throws Exception {
		assertTrue(Result("Audio:Volume:Set", "volume", -20).getBoolean("success"));
		assertEquals(-20, Result("Audio:Volume:Get").getInt("volume"));
		assertEquals(-20, Device().getInt("volume"));
		// Besides the device, the dictionary keeps the value as the string "-20" under
		// features/audio/volume.
		assertEquals("-20", Result("Misc:Dictionary:Get", "key", "features/audio/volume").getString("value"));
		// Out of the controller's range: refused, nothing changes
		assertFalse(Result("Audio:Volume:Set", "volume", 5).getBoolean("success"));
		assertEquals(-20, Result("Audio:Volume:Get").getInt("volume"));
		// Starting from -20, decreasing by 5 gives -25 and increasing by 3 gives -22. Each call
		// returns the new volume, which the device then also shows.
		assertEquals(-25, Result("Audio:Volume:Decrease", "increment", 5).getInt("volume"));
		assertEquals(-22, Result("Audio:Volume:Increase", "increment", 3).getInt("volume"));
		assertEquals(-22, Device().getInt("volume"));
	}

	@Test
	public void MuteIsSetOnTheDeviceAndSavedUnderTheKeysReadAtStart() throws Exception {
		assertTrue(Result("Audio:Mute:Set", "hdmi", true, "analog", false).getBoolean("success"));
		assertTrue(Result("Audio:Mute:Get").getBoolean("mutehdmi"));
		// hdmi true reaches the device as "on". The next assertion finds it saved as the string
		// "true".
		assertEquals("on", Device().getJSONObject("mute").getString("hdmi"));
		assertEquals("true", Result("Misc:Dictionary:Get", "key", "features/audio/mutehdmi").getString("value"));
		Result("Audio:Mute:Set", "hdmi", false);
		assertEquals("off", Device().getJSONObject("mute").getString("hdmi"));
	}

	@Test
	public void DisplayPowerIsSetAndReported() throws Exception {
		assertTrue(Result("Display:Set", "state", 0).getBoolean("success"));
		assertFalse(Result("Display:Get").getBoolean("state"));
		assertTrue(Result("Display:Set", "state", 1).getBoolean("success"));
		assertTrue(Result("Display:Get").getBoolean("state"));
		// Only 0 and 1 are taken. They read back as false and true, and 2 draws an error.
		assertEquals("Invalid parameter: state", Call("Display:Set", "state", 2).getString("error"));
	}

	@Test
	public void HDCPIsSetPerInput() throws Exception {
		assertTrue(Result("Display:Input:HDCP:State:Set", "input", 1, "state", 0).getBoolean("success"));
		assertFalse(Result("Display:Input:HDCP:State:Get", "input", 1).getBoolean("state"));
		// API input 1 is key "2" in the device's hdcp object, and state 0 shows there as "off".
		assertEquals("off", Device().getJSONObject("hdcp").getString("2"));
		assertEquals("Invalid parameter: input", Call("Display:Input:HDCP:State:Get", "input", 4).getString("error"));
		Result("Display:Input:HDCP:State:Set", "input", 1, "state", 1);
		assertEquals("on", Device().getJSONObject("hdcp").getString("2"));
	}

	@Test
	public void MatrixRoutesOnlyInMatrixMode() throws Exception {
		// Mode 0 first, so the refusal does not depend on the mode an earlier test left.
		Result("Display:Matrix:Mode:Set", "mode", 0);
		assertEquals("Not in Matrix Mode", Call("Display:Matrix:Set", "input", 1, "output", 0).getString("error"));
		assertEquals("off", Device().getString("matrix"));
		Result("Display:Matrix:Mode:Set", "mode", 1);
		assertEquals("on", Device().getString("matrix"));
		assertTrue(Result("Display:Matrix:Set", "input", 1, "output", 0).getBoolean("success"));
		assertEquals(1, Result("Display:Matrix:Get", "output", 0).getInt("input"));
		// Input 1 to output 0 shows on the device as route "1" to 2, both one higher than on the
		// API.
		assertEquals(2, Device().getJSONObject("routes").getInt("1"));
		// The routing is kept through a spell out of matrix mode
		Result("Display:Input:Set", "input", 3);
		Result("Display:Matrix:Mode:Set", "mode", 0);
		Result("Display:Matrix:Mode:Set", "mode", 1);
		assertEquals(1, Result("Display:Matrix:Get", "output", 0).getInt("input"));
		// The static mode switches the matrix on too
		Result("Display:Matrix:Mode:Set", "mode", 0);
		Result("Display:Matrix:Mode:Set", "mode", 2);
		// Mode 2 reads back as subtype MATRIX_MODE_STATIC, which is compared through toString.
		assertEquals("MATRIX_MODE_STATIC", Result("Display:Matrix:Mode:Get").get("subtype").toString());
		assertEquals("on", Device().getString("matrix"));
		// Back to mode 0, so later tests start out of matrix mode.
		Result("Display:Matrix:Mode:Set", "mode", 0);
	}

	@Test
	public void OSDAndRelaysAreSetOnTheDevice() throws Exception {
		Result("OSD:State:Set", "state", 0);
		assertFalse(Result("OSD:State:Get").getBoolean("state"));
		assertEquals("off", Device().getString("osd"));
		Result("OSD:State:Set", "state", 1);
		// State 1 shows on the device as "internal", not "on".
		assertEquals("internal", Device().getString("osd"));
		// A string's position, set over telnet, reaches both video channels
		Telnet("OSD:String:Position 15 7 9");
		// Position 7 9 lands as "8 10", each one higher, under a key naming channel 0 and string
		// 15. It is polled because the telnet reply is not proof that the device write has
		// happened.
		assertTrue(Eventually(() -> "8 10".equals(Device().getJSONObject("osdstrings").optString("OSDPositionStri 0 15"))));
		assertTrue(Result("Relay:State:Set", "relay", 1, "state", 0).getBoolean("success"));
		// The relay state comes back as the string "false". Relay 1 is key "2" on the device,
		// where state 0 reads "open", and relay 2 is refused.
		assertEquals("false", Result("Relay:State:Get", "relay", 1).getString("state"));
		assertEquals("open", Device().getJSONObject("relays").getString("2"));
		assertEquals("Invalid parameter: relay", Call("Relay:State:Get", "relay", 2).getString("error"));
	}

	@Test
	public void ControlAddressIsStored() {
		Result("Display:Control:IP:Set", "ip", "127.0.0.1", "port", 4999);
		JSONObject address = Result("Display:Control:IP:Get");
		assertEquals("127.0.0.1", address.getString("ip"));
		// The port goes in as the string "4999" and comes back as a number.
		assertEquals(4999, address.getInt("port"));
	}

	@Test
	public void ReflectorGetsKickAndModeratorRequests() throws Exception {
		// Cleared so the contains checks see only this test's requests.
		new File(DEVICE, "reflector").delete();
		Result("Display:BYOD:Kick");
		Result("Moderator:Enable:Set", "state", 1);
		assertEquals("true", Result("Moderator:Enable:Get").getString("state"));
		Result("Moderator:Show", "clientId", 7);
		// The refused "x" sends nothing, so the only ModeratorShow expected in the record carries
		// id 7.
		assertEquals("Invalid or missing parameter: clientId", Call("Moderator:Show", "clientId", "x").getString("error"));
		// Waits for the show request, then reads the record once for the kick and enable requests.
		assertTrue(Eventually(() -> Record("reflector").contains("{\"data\":\"ModeratorShow\",\"id\":7}")));
		assertTrue(Record("reflector").contains("{\"data\":\"KickBYOD\"}"));
		assertTrue(Record("reflector").contains("{\"data\":\"ModeratorModeEnable\"}"));
	}

	@Test
	public void ScriptsRunForStressLedImageAndTemperature() throws Exception {
		Result("CPUStress:Set", "value", "on");
		assertEquals("ON", Result("CPUStress:Get").getString("state"));
		assertEquals("1", Record("stress").trim());
		// With stress on, the temperature reads 65; after it is turned off it reads 45.
		assertEquals(65, Result("Instruments:Temperature:Get").getJSONObject("temperature").getInt("value"));
		Result("CPUStress:Set", "value", "off");
		assertEquals(45, Result("Instruments:Temperature:Get").getJSONObject("temperature").getInt("value"));
		assertEquals("Unknown Scale: c", Call("Instruments:Temperature:Get", "scale", "c").getString("error"));
		Result("LED:Set", "value", "heartbeat");
		assertEquals("HEARTBEAT", Result("LED:Get").getString("state"));
		// The API reports the LED state upper case, while the record holds the value as given.
		assertEquals("heartbeat", Record("led").trim());
		assertEquals("LED not set", Call("LED:Set", "value", "blink").getString("error"));
		Result("Image:Show", "image", "a.png");
		assertEquals("a.png", Record("showimage").trim());
	}

	@Test
	public void RestartAndShutdownReachTheOSCommandStandIns() throws Exception {
		// Cleared so the record holds only the commands this test triggers.
		new File(DEVICE, "requests").delete();
		// Only with the stand-ins first on the PATH may the program reboot anything
		assertTrue(System.getenv("PATH").startsWith(new File("stubs/bin").getAbsolutePath()));
		Result("Platform:Restart");
		Result("Platform:Shutdown");
		// Both commands are sought in one record, and "reboot \n" matches the trailing space and
		// newline as written.
		assertTrue(Eventually(() -> Record("requests").contains("reboot \n") && Record("requests").contains("shutdown -h now")));
		assertEquals("red", Device().getString("powerled"));
		// An unknown subsystem is refused with an error reply.
		assertEquals("Not valid subsystem", Call("Platform:Reset", "subsystem", "disk").getString("error"));
	}

	@Test
	public void HardwareEventsChangeTheReportedState() throws Exception {
		// An activeSignals event naming activeInput 3 becomes API input 3.
		Event("{\"event\":{\"activeSignals\":{\"signals\":2,\"activeInput\":3}}}");
		assertTrue(Eventually(() -> Result("Display:Input:Get").getInt("input") == 3));
		Event("{\"event\":{\"stream\":{\"type\":\"miracast\",\"subtype\":\"Video\",\"state\":true}}}");
		Event("{\"event\":{\"activeSignals\":{\"signals\":2,\"activeInput\":4}}}");
		// After a miracast stream event, the input the next activeSignals event names is reported
		// with type "miracast".
		assertTrue(Eventually(() -> "miracast".equals(Result("Display:Input:Get").optString("type"))));
		Event("{\"event\":{\"moderator\":{\"enabled\":true,\"activeindex\":2,\"streams\":[]}}}");
		// The moderator status arrives as a JSON string, so it is parsed a second time here.
		assertTrue(Eventually(() -> new JSONObject(Result("Moderator:Status:Get").getString("moderator")).getInt("activeindex") == 2));
		Event("{\"event\":{\"output\":{\"id\":\"HDBaseT\",\"state\":\"on\",\"edid.display\":\"PROJECTOR\"}}}");
		// Read straight from Context.devicestate, since no API call is used for the output EDID
		// here.
		assertTrue(Eventually(() -> Context.devicestate.getOutputEdid("HDBaseT").equals("PROJECTOR")));
		// An output without its display's EDID reads as unknown, and the events after it are taken
		Event("{\"event\":{\"output\":{\"id\":\"HDBaseT\",\"state\":\"on\"}}}");
		assertTrue(Eventually(() -> Context.devicestate.getOutputEdid("HDBaseT").equals("Unknown")));
		// Media id "input.4" is API input 3, one higher, as with the helper's ids.
		Event("{\"event\":{\"media\":{\"id\":\"input.4\",\"state\":\"false\"}}}");
		assertTrue(Eventually(() -> !Result("Display:Input:Status:Get", "input", 3).getBoolean("status")));
		Event("{\"event\":{\"media\":{\"id\":\"input.4\",\"state\":\"true\"}}}");
		assertTrue(Eventually(() -> Result("Display:Input:Status:Get", "input", 3).getBoolean("status")));
	}

	@Test
	public void InputButtonClickMovesToTheNextInput() throws Exception {
		Result("Display:Set", "state", 1);
		Result("Display:Input:Set", "input", 0);
		Event("{\"event\":{\"button\":{\"id\":\"input\",\"state\":\"down\"}}}");
		Event("{\"event\":{\"button\":{\"id\":\"input\",\"state\":\"up\"}}}");
		// A down then an up on the input button, one click, moves input 0 on to 1, which the
		// device shows as "DP".
		assertTrue(Eventually(() -> "DP".equals(Device().getString("input"))));
		assertEquals(1, Result("Display:Input:Get").getInt("input"));
	}
}
