/*
 * Drives device features through telnet sessions on port 2323 and RS-232 events sent by UDP,
 * reusing the helpers from DeviceTest. It also checks the display power timers. The class setup
 * sets warm-up and cool-down to 1 s through the dictionary, so timer waits fit inside Eventually's
 * 10 s. After "OutputMode h" replies are plain text, and after "OutputMode j" they are JSON. Tests
 * share the same program and device directory, so each resets the records and settings it depends
 * on.
 */
package com.garvarex.cloud;

import static com.garvarex.cloud.DeviceTest.Device;
import static com.garvarex.cloud.DeviceTest.Event;
import static com.garvarex.cloud.DeviceTest.Eventually;
import static com.garvarex.cloud.DeviceTest.Record;
import static com.garvarex.cloud.DeviceTest.Result;
import static com.garvarex.cloud.DeviceTest.Telnet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.api.TestContext;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Set;
import com.garvarex.cloud.displaycontrol.CoolDown;
import com.garvarex.cloud.displaycontrol.WarmUp;

import java.io.File;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The device jobs over telnet (port 2323) and RS-232 events, and the display power rules.
 */
public class TelnetTest {
	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
		// Display power timers of a second
		Result("Misc:Dictionary:Set", "key", "features/display/settings/warm_up_time", "value", 1);
		Result("Misc:Dictionary:Set", "key", "features/display/settings/cool_down_time", "value", 1);
	}

	@Test
	public void HelpOutputModesQuitAndUnknownCommands() throws Exception {
		// The reply index matches the line index: 5 is "Bogus", 6 is mcu:Version, and 8 is the Get
		// sent after "OutputMode j".
		String[] replies = Telnet("?", "Help Audio:Volume:Get", "OutputMode h", "Display:Input:Set 3", "Display:Input:Get", "Bogus", "mcu:Version", "OutputMode j", "Display:Input:Get", "quit");
		assertTrue(replies[0].contains("Audio:Volume:Set"));
		assertTrue(replies[1].contains("The Volume in units of dB"));
		assertEquals("Error: Unknown Command - 'Bogus'", replies[5]);
		// An unknown command with the mcu: prefix goes to the controller as it is
		assertEquals("V1.0.3", replies[6]);
		// The input set at index 3 is read back as JSON, together with the name of the method that
		// answered.
		assertEquals(3, new JSONObject(replies[8]).getJSONObject("result").getInt("input"));
		assertEquals("Display:Input:Get", new JSONObject(replies[8]).getString("methodreturn"));
	}

	@Test
	public void AudioSourceBassAndTrebleAreReadFromTheDevice() throws Exception {
		String[] replies = Telnet("OutputMode h", "Audio:SetSource analog", "Audio:GetSource", "Audio:SetBass -3", "Audio:GetBass", "Audio:SetTreble 4", "Audio:GetTreble", "Audio:Volume:Set -30", "Audio:Volume:Get", "Audio:Volume:Set 3", "Audio:SetSource digital");
		// "analog" as sent reads back as "Audio Source: Analog".
		assertEquals("Audio Source: Analog", replies[2]);
		// Bass and treble are answered with the same "volume = " prefix as the volume.
		assertEquals("volume = -3", replies[4]);
		assertEquals("volume = 4", replies[6]);
		assertEquals("volume = -30", replies[8]);
		// Setting 3 is refused, and the API still reads -30.
		assertEquals("Failed", replies[9]);
		assertEquals(-30, Result("Audio:Volume:Get").getInt("volume"));
	}

	@Test
	public void EDIDSlotsAreSetSavedAndQueried() throws Exception {
		String[] replies = Telnet("OutputMode h", "EDID:EDIDMSetSave 1 8", "EDID:EDIDMSetInt 2 7", "EDID:EDIDMSetInt 9 7", "EDID:EDIDQuery 1", "EDID:EDIDCopy 1 2");
		// Input 1, save slot 8 (both counted from 1)
		assertEquals("save8", Device().getJSONObject("edid").getString("1"));
		// Input 1's saved slot shows in devicestate at index 0, counted from 0 there.
		assertEquals(19, Context.devicestate.GetInputEdid(0));
		// EDIDMSetInt counts inputs from 0; out of range is refused
		assertEquals("int7", Device().getJSONObject("edid").getString("3"));
		// The refused "9 7" gets the bare reply "int".
		assertEquals("int", replies[3]);
		assertEquals("EDID profile# 1, response: HDMI-DISPLAY", replies[4]);
		assertEquals("HDBT-DISPLAY", Device().getJSONObject("mem").getString("2"));
	}

	@Test
	public void CECBroadcastZonesAndLedsReachTheDevice() throws Exception {
		// Cleared so the check below sees only this session's zone-2 output.
		new File(DeviceTest.DEVICE, "serial2").delete();
		// The zone command carries the escape \x0d, which shows up in the record written out as
		// backslash r.
		String[] replies = Telnet("OutputMode h", "CEC:Trig 1 1", "SetBroadcast 1", "GetBroadcast", "Zone:PortSetup 2 19200 8 0 1", "Zone:PortParams 2", "Zone:SendCmd 2 PWR\\x0d", "SetLEDChaser on 300", "ShowSplashScreen");
		assertEquals("on", Device().getJSONObject("cec").getString("1"));
		assertEquals("on", replies[3]);
		assertEquals("Port<baud rate, data bits, parity, stopbit> = HDBTCSpara [19200,8,0,1]", replies[5]);
		assertTrue(Eventually(() -> Record("serial2").contains("PWR\\r")));
		assertEquals("on 300", Device().getString("chaser"));
		// The splash screen switches the device input to "ODROID".
		assertEquals("ODROID", Device().getString("input"));
		// A zone the device lacks, or one that is no number, is answered with an error and the
		// session goes on; an output that is no number sends nothing
		replies = Telnet("OutputMode j", "Zone:PortParams 3", "Zone:PortParams x", "OutputMode h", "CEC:Trig x 1");
		assertTrue(new JSONObject(replies[1]).has("error"));
		assertTrue(new JSONObject(replies[2]).has("error"));
		assertEquals("Command FAILED", replies[4]);
	}

	@Test
	public void HostNetworkAndMacs() throws Exception {
		String[] replies = Telnet("OutputMode h", "Net:MACs:Get", "GetHostName", "Misc:Versions:Get");
		// One MAC per line, as "index = address".
		assertEquals("0 = 00:1a:2b:3c:4d:01\n1 = 00:1a:2b:3c:4d:02", replies[1]);
		assertFalse(replies[2].isEmpty());
		assertTrue(replies[3].contains("MCU : V1.0.3"));
		assertTrue(Result("Net:GetInfo").getJSONObject("netinfo").has("eth0"));
	}

	@Test
	public void RS232CommandsAreAnsweredThroughTheOutboundServer() throws Exception {
		new File(DeviceTest.DEVICE, "serial1").delete();
		// Three commands arrive as RS-232 payloads, and their replies are written to the serial-1
		// record.
		Event("{\"event\":{\"rs232\":{\"payload\":\"OSD:State:Get\\\\r\\\\n\",\"size\":15}}}");
		Event("{\"event\":{\"rs232\":{\"payload\":\"mcu:Broadcast sta\",\"size\":17}}}");
		Event("{\"event\":{\"rs232\":{\"payload\":\"Bogus\",\"size\":5}}}");
		// Waits for the last command's error, then reads the record once for the two earlier
		// replies.
		assertTrue(Eventually(() -> Record("serial1").contains("Error: Unknown Command - 'Bogus'")));
		String serial = Record("serial1");
		assertTrue(serial.contains("{\"result\":{\"state\":"));
		assertTrue(serial.contains("Broadcast "));
		// The controller's reply goes out, with no "Unknown Command" after it
		assertFalse(serial.contains("Unknown Command - 'mcu:Broadcast'"));
	}

	@Test
	public void NoSignalTimeoutTurnsTheDisplayOff() throws Exception {
		Telnet("SetNoSignalTimeout 1");
		// The 1 s timeout set in the first session is read back in a new one as "1 seconds".
		assertEquals("1 seconds", Telnet("OutputMode h", "GetNoSignalTimeout")[1]);
		Result("Display:Set", "state", 1);
		// All five inputs, byod included, lose their signal, which lets the timeout turn the
		// display off.
		for (String input : new String[] { "1", "2", "3", "4", "byod" }) Event("{\"event\":{\"media\":{\"id\":\"input." + input + "\",\"state\":\"false\"}}}");
		assertTrue(Eventually(() -> !Result("Display:Get").getBoolean("state")));
		// The timeout goes back to 0 and every signal is restored, so later tests start with
		// signals present.
		Telnet("SetNoSignalTimeout 0");
		for (String input : new String[] { "1", "2", "3", "4", "byod" }) Event("{\"event\":{\"media\":{\"id\":\"input." + input + "\",\"state\":\"true\"}}}");
		assertTrue(Eventually(() -> Result("Display:Input:Status:Get", "input", 4).getBoolean("status")));
	}

	@Test
	public void DisplayPowerWaitsForWarmUpAndCoolDown() throws Exception {
		// Waits until no warm-up or cool-down left by earlier tests is running, so the timing
		// below starts from idle.
		assertTrue(Eventually(() -> !WarmUp.getInstance().IsRunning() && !CoolDown.getInstance().IsRunning()));
		Result("Display:Set", "state", 0);
		// The command is called directly, and its boolean says whether the power change was taken.
		assertTrue(Command_Display_Set.execute(1));
		assertTrue(Result("Display:Get").getBoolean("state"));
		// Off is refused while warming up, then taken
		assertFalse(Command_Display_Set.execute(0));
		// The end of warm-up shows as a blue power LED with the chaser off.
		assertTrue(Eventually(() -> "blue".equals(Device().getString("powerled")) && "off".equals(Device().getString("chaser"))));
		assertTrue(Eventually(() -> Command_Display_Set.execute(0)));
		assertFalse(Result("Display:Get").getBoolean("state"));
		// On during the cool-down waits for its end
		assertFalse(Command_Display_Set.execute(1));
		assertTrue(Eventually(() -> Result("Display:Get").getBoolean("state")));
	}

	@Test
	public void StreamTurnsTheDisplayOnAndAutoPowerOffTurnsItOff() throws Exception {
		Result("Misc:Dictionary:Set", "key", "features/display/settings/auto_pw_off_time", "value", 1);
		assertTrue(Eventually(() -> !WarmUp.getInstance().IsRunning() && !CoolDown.getInstance().IsRunning()));
		Context.devicestate.displaySettings.setAutoPowerOffFlag(true);
		Event("{\"event\":{\"activeSignals\":{\"signals\":1,\"activeInput\":4}}}");
		assertTrue(Eventually(() -> Context.devicestate.activesignals == 1));
		// The display is marked off in devicestate directly, so the stream event finds it off.
		Context.devicestate.SetDisplayStateOnly(false);
		// A stream starting with the display off powers it on; after the warm-up the single signal
		// arms the auto power-off, which turns it off again
		Event("{\"event\":{\"stream\":{\"type\":\"airplay\",\"state\":true}}}");
		assertTrue(Eventually(() -> Result("Display:Get").getBoolean("state")));
		assertTrue(Eventually(() -> !Result("Display:Get").getBoolean("state")));
		// The flag is cleared again, so later tests are not powered off.
		Context.devicestate.displaySettings.setAutoPowerOffFlag(false);
	}
}
