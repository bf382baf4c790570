/*
 * Runs a worker thread that waits on Context.event_receiver for JSON events and hands each one to
 * a handler picked by the first matching key under "event". The handlers update
 * Context.devicestate while holding its mutex, drive display, LED and audio commands, and post
 * status events to Context.telnetcommandserver when it exists. Many kinds of event are also
 * forwarded unchanged as UDP datagrams to localhost port 10000, and static helpers send settings
 * and commands to that same port. Serial payloads are written into an RS232 stream processor,
 * which Start configures before it launches its server thread. After each wait, the loop applies
 * any input switch that the input button scheduled with a delay.
 */
package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_Audio_SetSource;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_All_Get;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Input_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_Display_Set;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.commandstreamprocessor.Command_Moderator_Status_Get;
import com.garvarex.cloud.commandstreamprocessor.Command_SetLED;
import com.garvarex.cloud.commandstreamprocessor.Rs232CommandStreamProcessor;
import com.garvarex.cloud.commandstreamprocessor.StringInputStream;
import com.garvarex.cloud.commandstreamprocessor.StringStream;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.displaycontrol.AutoPowerOff;
import com.garvarex.cloud.displaycontrol.CoolDown;
import com.garvarex.cloud.displaycontrol.StringUtils;
import com.garvarex.cloud.displaycontrol.WarmUp;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * The thread body is Work. Start and Stop wrap the thread's own lifecycle with the RS232 command
 * processor and the outbound server. All handlers run on this one thread, except ThreadFallback,
 * the OSD watcher and the BYOD kick timer, which touch shared device state from threads of their
 * own.
 */
public class EventProcessor extends zThread
{
    /**
     * Holds the index of the last event node taken from a batch. Work passes it to GetEventsSince
     * on every wake-up. It starts at -1, before any node has been handled.
     */
    long index=-1;

    /**
     * The single pending fallback thread created by MediaProcessor. Before a new one is created,
     * the old one is triggered and stopped and the field is set back to null, so at most one
     * fallback is tracked at a time.
     */
    ThreadFallback threadfallback=null;

    /**
     * These strings are the button ids used as map keys. They are compared exactly in
     * ButtonProcessor and case-insensitively in SyntheticButtonProcessor.
     */
    String sinput="input";
    String spower="power";


    /**
     * Records whether each button is currently held. ButtonProcessor unboxes the value from get,
     * so an "up" event must name an id that was seeded here or was pressed earlier.
     */
    Map<String, Boolean> map_buttonstate;
    /**
     * Holds the Unix time in milliseconds of each button's last "down" event. A release resets it
     * to 0, and the press length is measured from it.
     */
    Map<String, Long> map_buttontimestamp;

    /**
     * The shared socket used only by SendEvent. It is created in the constructor, and it stays
     * null if creation throws, because that exception is swallowed.
     */
    DatagramSocket socket;

    /**
     * Work copies this from devicestate.getPowerLock() once per batch, so every synthetic power
     * click in the batch sees the same value.
     */
    volatile boolean powerButtonLock = false;
    /**
     * Set from coolDownTimer.IsRunning() on every synthetic button event. The power-click check
     * then reads it under the mutex.
     */
    volatile boolean inCooldown = false;
    volatile boolean inWarmup = false;
    /**
     * Tells StreamProcessor that timerThread holds a running BYOD kick timer, which must be
     * stopped before a new one replaces it.
     */
    volatile boolean isBYODTimerActive = false;

    /**
     * Both timers come from getInstance, so these fields refer to shared instances and not private
     * copies.
     */
    CoolDown coolDownTimer;
    WarmUp warmUpTimer;

    // RS232 subsystem members
    StringStream inRs232Stream = null;
    /**
     * This is the output side that is handed to rs232CmdProcessor.Configure. inRs232Stream is the
     * input side, and Rs232EventProcessor writes command lines into it.
     */
    StringStream outRs232Stream = null;
    /**
     * An RS232 event is dropped when the processor's payload queue holds more than this many
     * bytes. For example, at 16385 bytes the event is skipped, while at exactly 16384 it is
     * accepted.
     */
    public final int payloadQueueLimitBytes = 16384;
    /**
     * An RS232 event is dropped when the response queue holds more than 32768 bytes. This check
     * runs before the payload queue check.
     */
    public final int respQueueLimitBytes = 32768;
    public StringInputStream outRs232CmdStream = null;
    public volatile BlockingQueue<String> outQueue = new LinkedBlockingQueue<String>();
    private Rs232OutboundServer outServer = null;
    private Rs232CommandStreamProcessor rs232CmdProcessor = null;
    long rs232CmdCount = 0;
    public boolean rs232LogEnabled=false;
    /**
     * A static flag shared by all instances. It stays false until StartGolangAutoSwitching is
     * called once with firstBoot true, and it is never reset.
     */
    private static Boolean GolangBooted= false;
    /**
     * The current BYOD kick timer thread. StreamProcessor replaces it on every stream event and
     * tracks it with isBYODTimerActive.
     */
    zThread timerThread=null;

    /**
     * Builds the socket, the button maps, the timer handles and the RS232 objects. Nothing is
     * started here, so Start must run before events are processed.
     */
    public EventProcessor()
    {
        super();

        try{
            // The no-argument DatagramSocket constructor binds the socket to an ephemeral local
            // port. SendEvent sends its packets from that port.
            socket = new DatagramSocket();
            socket.bind(null);
        } catch (SocketException e){}

        map_buttonstate=new HashMap<String, Boolean>();
        map_buttontimestamp=new HashMap<String, Long>();
        // All four button ids are seeded as released with a zero timestamp. This lets
        // ButtonProcessor's unboxing get calls for the combination checks (input with volume.up)
        // find a value even for a button that was never pressed.
        map_buttonstate.put(sinput, false);
        map_buttonstate.put(spower, false);
        map_buttonstate.put("volume.up", false);
        map_buttonstate.put("volume.down", false);
        map_buttontimestamp.put(sinput, 0L);
        map_buttontimestamp.put(spower, 0L);
        map_buttontimestamp.put("volume.up", 0L);
        map_buttontimestamp.put("volume.down", 0L);

        coolDownTimer = CoolDown.getInstance();
        warmUpTimer = WarmUp.getInstance();

        // The processor and both streams are only created here. They are linked by Configure in
        // Start, so Rs232EventProcessor must not run before Start.
        rs232CmdProcessor = new Rs232CommandStreamProcessor();
        inRs232Stream = new StringStream();
        outRs232Stream = new StringStream();
        String tmp = "";
        String ret = "";
    }



    /**
     * Starts the thread first, then makes sure the outbound server is running, and then links the
     * RS232 processor to its two streams and launches its server thread. The return value is
     * whatever super.Start returned, no matter how the RS232 setup goes.
     */
    public boolean Start()
    {
        boolean ret = super.Start();
        // The outbound server is a shared singleton and is started only if not already running;
        // the processor's thread writes to it from its start.
        outServer = Rs232OutboundServer.getInstance(); // init server singleton
        if(!outServer.IsRunning()) {
            outServer.Start();
        }
        Context.log.info("_Rs232OutboundServer has started");
        // Configure has to come before LaunchServerThread so that the server thread reads from
        // inRs232Stream and writes to outRs232Stream.
        rs232CmdProcessor.Configure(inRs232Stream, outRs232Stream);
        rs232CmdProcessor.LaunchServerThread();
        Context.log.info("rs232CmdProcessor has started");

        return ret;
    }

    /**
     * Stops the RS232 processor and the outbound server before the thread itself. The null checks
     * allow Stop to be called on an instance whose Start never assigned outServer.
     */
    public boolean Stop()
    {
        if(rs232CmdProcessor != null) {
            rs232CmdProcessor.Stop();
        }
        if(outServer != null) {
            outServer.Stop();
        }
        return super.Stop();
    }

    /**
     * Loops until ShouldStop is true. Each pass waits for events, drains the returned list in
     * order, and then checks for a delayed input switch. A handler exception is not caught here,
     * so it ends Work.
     */
    public void Work()
    {
        super.Work();

        while(ShouldStop() == false)
        {
            // The argument 500 is the wait timeout. CheckSwitchInputs runs after every pass,
            // whether or not events arrived, so a scheduled switch fires even when no events are
            // coming in.
            if(Context.event_receiver.WaitForEvent(500))
            {
                List<EventReceiver.EventNode> list = Context.event_receiver.GetEventsSince(index);

                // The power lock is sampled once per batch, before any node is handled. A lock
                // change during the batch is not seen until the next wake-up.
                powerButtonLock =   Context.devicestate.getPowerLock();

                while(list.isEmpty() == false)
                {
                    // Removing from the head handles nodes in list order. Null nodes are skipped
                    // without changing index.
                    EventReceiver.EventNode node = list.remove(0);

                    if(node == null) continue;
                    index = node.index;


                    JSONObject jobj = node.event;
                    // opt returns null when the key is missing, so events without "event" are
                    // skipped. A non-object value under that key makes the cast throw
                    // ClassCastException.
                    JSONObject jevent = (JSONObject)jobj.opt("event");
                    if(jevent == null) continue;

                    // Keys are tested in a fixed order, and the first one present wins. For
                    // example, an event carrying both "log" and "output" is only logged, because
                    // of the continue.
                    JSONObject jlog = (JSONObject)jevent.opt("log");
                    if(jlog != null)
                    {
                        LogProcessor(jlog);
                        continue;
                    }

                    // Output events update the output state first, and then the whole original
                    // event is forwarded over UDP.
                    JSONObject jSignalsOutput = (JSONObject)jevent.opt("output");
                    if(jSignalsOutput != null)
                    {
                        OutputEventProcessor(jSignalsOutput);

                            // Each forward opens a new socket and sends the whole event text,
                            // encoded with the platform default charset, to localhost port 10000.
                            // Send failures are only logged, and the handler result stands either
                            // way.
                            try{
                                String event = node.event.toString();
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress ipAddress = InetAddress.getByName("localhost");
                                byte[] sendData = new byte[event.length()];
                                sendData = event.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                                socket.send(sendPacket);
                                socket.close();
                            } catch (Exception e) {
                                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
                            }


                        continue;
                    }

                    // Active-signal and power-state events are handled without any UDP forwarding.
                    JSONObject jSignals = (JSONObject)jevent.opt("activeSignals");
                    if(jSignals != null)
                    {
                        ActiveSignalsChanged(jSignals);
                        continue;
                    }

                    JSONObject jsonPowerState = (JSONObject)jevent.opt("powerState");
                    if(jsonPowerState != null)
                    {
                        PowerStateChanged(jsonPowerState);
                        continue;
                    }

                    // RS232 events go straight to Rs232EventProcessor and are neither logged nor
                    // forwarded.
                    JSONObject jserial = (JSONObject)jevent.opt("rs232");
                    if(jserial != null)
                    {
                        Rs232EventProcessor(jserial);
                        continue;
                    }

                    // Only event kinds not handled above reach this log line, stamped with the
                    // current time in milliseconds.
                    Context.log.info(String.format("Event - %s (%d)", node.event.toString(), System.currentTimeMillis() ));

                    // A trigger event is forwarded first. Then, if the telnet server exists, a
                    // full input-status event from Command_Display_Input_All_Get is posted. The
                    // trigger contents are not otherwise read.
                    JSONObject jtrigger = (JSONObject)jevent.opt("trigger");
                    if(jtrigger != null)
                    {
                            try{
                                String event = node.event.toString();
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress ipAddress = InetAddress.getByName("localhost");
                                byte[] sendData = new byte[event.length()];
                                sendData = event.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                                socket.send(sendPacket);
                                socket.close();
                            } catch (Exception e) {
                                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
                            }

                        if(Context.telnetcommandserver != null)
                        {
                            String event = Command_Display_Input_All_Get.getEvent();
                            Context.telnetcommandserver.AddEvent(event);
                        }
                        continue;
                    }

                    // A raw button event is forwarded before ButtonProcessor times it, so the
                    // receiver at port 10000 also sees every press and release.
                    JSONObject jbutton = (JSONObject)jevent.opt("button");
                    if(jbutton != null)
                    {

                            try{
                                String event = node.event.toString();
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress ipAddress = InetAddress.getByName("localhost");
                                byte[] sendData = new byte[event.length()];
                                sendData = event.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                                socket.send(sendPacket);
                                socket.close();
                            } catch (Exception e) {
                                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
                            }

                        ButtonProcessor(jbutton);
                        continue;
                    }

                    // Synthetic buttons are not forwarded here. Their handler posts the button
                    // object to the telnet server instead.
                    JSONObject jsynthbutton = (JSONObject)jevent.opt("button.synth");
                    if(jsynthbutton != null)
                    {
                        SyntheticButtonProcessor(jsynthbutton);
                        continue;
                    }

                    // Moderator events are handled without forwarding, and with no telnet event
                    // beyond what ModeratorProcessor itself posts.
                    JSONObject jmoderator= (JSONObject)jevent.opt("moderator");
                    if(jmoderator != null)
                    {
                        ModeratorProcessor(jmoderator);
                        continue;
                    }

                    // A media event updates the input state through UpdateInputState and then
                    // falls through. The later checks for osd, audioonly and stream keys still
                    // apply to the same event.
                    JSONObject jmedia = (JSONObject)jevent.opt("media");
                    if(jmedia != null)
                    {
                        UpdateInputState(jmedia);
                        // no continue: media events also go to the auto switch forwarding below
                    }

                    // This runs before the osd, audioonly and stream checks. With auto switch on,
                    // osd and audioonly events are forwarded here too; stream events are sent
                    // only below.
                    if (Context.devicestate.GetAutoSwitch() && !jevent.has("stream")) {

                         // Besides media, osd and audioonly events, any event with a key not
                         // recognized above also reaches this point and is forwarded when auto
                         // switch is on. When it is off, these events are only handled.
                         try{
                                String event = node.event.toString();
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress ipAddress = InetAddress.getByName("localhost");
                                byte[] sendData = new byte[event.length()];
                                sendData = event.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                                socket.send(sendPacket);
                                socket.close();
                         } catch (Exception e) {
                                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
                         }
                    }

                    // OSD and audio-only events are handled after the optional auto-switch
                    // forward. The continue keeps the stream check from running for them.
                    JSONObject josd = (JSONObject)jevent.opt("osd");
                    if(josd != null)
                    {
                        OSDProcessor(josd);
                        continue;
                    }
                    JSONObject jaudioonly = (JSONObject)jevent.opt("audioonly");
                    if(jaudioonly != null)
                    {
                        AudioOnlyProcessor(jaudioonly);
                        continue;
                    }

                    // Stream events are forwarded here no matter what the auto-switch setting is.
                    // This is because the auto-switch block above excludes them.
                    JSONObject jstream = (JSONObject)jevent.opt("stream");
                    if(jstream != null)
                    {
                         try{
                                String event = node.event.toString();
                                DatagramSocket socket = new DatagramSocket();
                                InetAddress ipAddress = InetAddress.getByName("localhost");
                                byte[] sendData = new byte[event.length()];
                                sendData = event.getBytes();
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                                socket.send(sendPacket);
                                socket.close();
                         } catch (Exception e) {
                                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
                         }

                        StreamProcessor(jstream);
                        continue;
                    }
                }
            }

            // This runs once per loop pass, after the batch or after the wait timed out. That
            // bounds how late a delayed input switch can fire to roughly one wait period past its
            // deadline.
            CheckSwitchInputs();
        }
    }

    /**
     * Maps a media id to an input index and records whether it is live. Ids "input.1" to "input.4"
     * map to 0 to 3. "input.byod", and any id not listed, map to 4.
     */
    private void UpdateInputState(JSONObject jmedia) {

        final String inputName = jmedia.optString("id");
        final String stateString = jmedia.optString("state");


        Context.log.info("ID: " + inputName + " State: " + stateString);

        // optString returns an empty string for a missing key, so a missing state ends here. The
        // null tests do not trigger for missing keys.
        if((inputName == null)||(stateString == null)||(stateString.equals(""))) return;

        int input = 4; // 4 = BYOD
        switch (inputName) {
            case "input.1":
                input = 0;
                break;
            case "input.2":
                input = 1;
                break;
            case "input.3":
                input = 2;
                break;
            case "input.4":
                input = 3;
                break;
            case "input.byod":
                input = 4;
                break;
        }


        // Only the text "true", in any letter case, counts as live. For example, "TRUE" gives
        // true, while "1" or "on" give false.
        final boolean state = stateString != null ? stateString.equalsIgnoreCase("true") : false;
        Context.devicestate.SetInputState(input, state);

        // When the BYOD input goes dark, its stream type is reset to UNKNOWN and any audio-only
        // splash is cleared. The splash is written only if the flag was actually set.
        if((state == false) && (input == 4))
        {
            Context.devicestate.byod.SetBYODStreamType( DeviceState.StreamType.UNKNOWN );
            DeviceState.SplashData sd = Context.devicestate.GetSplashData();
            if(sd.showaudioonly)
            {
                sd.showaudioonly = false;
                Context.devicestate.SetSplashDataVolatile( sd );
            }
        }
    }

    /**
     * Records one output's on/off state and display EDID under the device mutex. An "on" state
     * stores the reported EDID, or "Unknown" if none was given. Every other state marks the output
     * off and forces the EDID to "Unknown".
     */
    private void OutputEventProcessor(JSONObject jSignalsOutput)
    {
        synchronized(Context.devicestate.mutex) {

            // getString throws JSONException if id or state is missing, and Work
            // does not catch it.
            final String outputName = jSignalsOutput.getString("id");
            final String stateString = jSignalsOutput.getString("state");
            final String edidOutput = jSignalsOutput.optString("edid.display", "Unknown");

            // The comparison is exact and case-sensitive, so "On" or "ON" is treated as off.
            if(stateString.equals("on")) {

                Context.devicestate.setOutputState(outputName, true);
                Context.devicestate.setOutputEdid(outputName, edidOutput);

            } else {

                Context.devicestate.setOutputState(outputName, false);
                Context.devicestate.setOutputEdid(outputName, "Unknown");
            }

            Context.log.info(String.format("Output change id: %s state: %s EDID: %s", outputName, stateString, edidOutput));
        }
    }

    /**
     * Sends {"event":{"enableAutoSwitch":<current setting>}} to localhost port 10000. Failures are
     * only logged.
     */
    public static void UpdateAutoSwitchSettingGoBinary()
    {
        JSONObject jsonAdvancedSettings = new JSONObject();
        jsonAdvancedSettings.put("enableAutoSwitch", Context.devicestate.GetAutoSwitch());

        JSONObject json = new JSONObject();
        json.put("event", jsonAdvancedSettings);

        try{
                String event = json.toString();
                DatagramSocket socket = new DatagramSocket();
                InetAddress ipAddress = InetAddress.getByName("localhost");
                byte[] sendData = new byte[event.length()];
                sendData = event.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                socket.send(sendPacket);
                socket.close();
        } catch (Exception e) {
                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
        }
    }

    /**
     * Wraps param as the value of an OnOff command for DisplayAPI, nested as
     * {"event":{"api":{...}}}, and sends it through SendGolangUDP.
     */
    public static void SendDisplayOnOffGO(final String param) {

        JSONObject jsonAPIFields = new JSONObject();
        jsonAPIFields.put("id", "DisplayAPI");
        jsonAPIFields.put("command", "OnOff");
        jsonAPIFields.put("value", param);

        JSONObject jsonAPI = new JSONObject();
        jsonAPI.put("api", jsonAPIFields);

        JSONObject json = new JSONObject();
        json.put("event", jsonAPI);

        SendGolangUDP(json);
  }

  /**
   * Opens a socket for each call, sends the JSON text to localhost port 10000, and closes the
   * socket. Any exception is logged, and the caller is not told about it.
   */
  private static void SendGolangUDP(JSONObject json) {
        try {
                String event = json.toString();
                DatagramSocket socket = new DatagramSocket();
                InetAddress ipAddress = InetAddress.getByName("localhost");
                byte[] sendData = new byte[event.length()];
                sendData = event.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                socket.send(sendPacket);
                socket.close();
        } catch (Exception e) {
                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
        }
    }


    /**
     * Collects the current display, relay, matrix, serial-port and power settings into
     * {"event":{"displaySettings":{...}}} and sends them to localhost port 10000 in one datagram.
     */
    public static void UpdateGoAutoSwitchGoBinary()
    {
        JSONObject jsonSettings = new JSONObject();
        jsonSettings.put("autoPowerOff", Context.devicestate.displaySettings.getAutoPowerOffFlag());
        jsonSettings.put("autoPowerOffTime", Context.devicestate.displaySettings.getAutoPowerOffTime());
        
        jsonSettings.put("powerButtonFlag", Context.devicestate.displaySettings.getPowerButtonLockFlag());
        jsonSettings.put("lampCoolDownTime", Context.devicestate.displaySettings.getCooldownTime());
        jsonSettings.put("warmUpTime", Context.devicestate.displaySettings.getWarmupTime());

        jsonSettings.put("controlType", Context.devicestate.displaySettings.getControlType());
        jsonSettings.put("rs232Mode", Context.devicestate.GetRS232Mode());
        jsonSettings.put("volumeMuteControlType", Context.devicestate.displaySettings.getVolumeMute());
        jsonSettings.put("ipAddress", Context.devicestate.displaySettings.getIpAddr());
        jsonSettings.put("ipPort", Context.devicestate.displaySettings.getIpPort());

        jsonSettings.put("cmdPowerOff", Context.devicestate.displaySettings.getCmdPowerOff());
        jsonSettings.put("cmdPowerOn", Context.devicestate.displaySettings.getCmdPowerOn());
        jsonSettings.put("cmdVolumeUp", Context.devicestate.displaySettings.getCmdVolumePlus());
        jsonSettings.put("cmdVolumeDown", Context.devicestate.displaySettings.getCmdVolumeMinus());

        jsonSettings.put("relayMomentary", Context.devicestate.displaySettings.getRelayMomentaryFlag());
        jsonSettings.put("relayPulseDuration", Context.devicestate.GetRelayPulseDuration());

        jsonSettings.put("triggerPwrOn", Context.devicestate.displaySettings.getTriggerPwrOn());
        jsonSettings.put("triggerPwrOff", Context.devicestate.displaySettings.getTriggerPwrOff());

        jsonSettings.put("matrixMode", Context.devicestate.displaySettings.getMatrixModeFlag());
        jsonSettings.put("matrixModeStaticSource", Context.devicestate.displaySettings.getMatrixStaticSource());
        jsonSettings.put("matrixModeStaticOutput", Context.devicestate.displaySettings.getMatrixStaticOutput());

        jsonSettings.put("baud", Context.devicestate.displaySettings.getRsBaudRate());
        jsonSettings.put("databits", Context.devicestate.displaySettings.getRsDataBits());
        jsonSettings.put("stopbits", Context.devicestate.displaySettings.getRsStopBit());
        jsonSettings.put("parity", Context.devicestate.displaySettings.getRsParity());
        jsonSettings.put("powered", Context.devicestate.GetDisplayState());
        
        JSONObject jsonDisplaySettings = new JSONObject();
        jsonDisplaySettings.put("displaySettings", jsonSettings);

        JSONObject json = new JSONObject();
        json.put("event", jsonDisplaySettings);
    
        try{
                String event = json.toString();
                DatagramSocket socket = new DatagramSocket();
                InetAddress ipAddress = InetAddress.getByName("localhost");
                byte[] sendData = new byte[event.length()];
                sendData = event.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                socket.send(sendPacket);
                socket.close();
            } 
        catch (Exception e) {
                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
            }
    }

    /**
     * Sends startAutoSwitch only after a first call with firstBoot true. A call with (booted
     * false, firstBoot false) returns at once. A call with (false, true) sets the flag and sends.
     * Once the flag is set, every call sends. firstBoot is unboxed, so passing null throws
     * NullPointerException.
     */
    public static void StartGolangAutoSwitching(Boolean firstBoot)
    {
        if( (GolangBooted == false) && (firstBoot == false) ) return;
        GolangBooted = true;

        Context.log.info("Sending startAutoSwitch to Golang.");

        JSONObject jsonDisplaySettings = new JSONObject();
        jsonDisplaySettings.put("startAutoSwitch", true);

        JSONObject json = new JSONObject();
        json.put("event", jsonDisplaySettings);

        try{
                String event = json.toString();
                DatagramSocket socket = new DatagramSocket();
                InetAddress ipAddress = InetAddress.getByName("localhost");
                byte[] sendData = new byte[event.length()];
                sendData = event.getBytes();
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, ipAddress, 10000);
                socket.send(sendPacket);
                socket.close();
        } catch (Exception e) {
                Context.log.info("Error:  Failed to send UDP datagram:  " + e.getMessage());
        }
    }

    /**
     * Stores the new display power state under the mutex, then echoes it to the telnet server as
     * {"jsonrpc":"2.0","event":{"powerState":<original json>}}. getBoolean throws if "value" is
     * missing or not a boolean.
     */
    void PowerStateChanged(JSONObject json)
    {
        synchronized(Context.devicestate.mutex)
        {
            final Boolean powered = json.getBoolean("value");
            Context.log.info("Power State Updated to " + String.valueOf(powered));

            // SetDisplayStateOnly is used here, so only the recorded state changes in response to
            // the reported power state.
            Context.devicestate.SetDisplayStateOnly(powered);
        }

        if(Context.telnetcommandserver != null)
        {
            JSONObject event = new JSONObject();
            event.put("jsonrpc", "2.0");
            JSONObject jpowerstate = new JSONObject();
            jpowerstate.put("powerState", json);
            event.put("event", jpowerstate);
            Context.telnetcommandserver.AddEvent(event.toString());
        }
    }

    /**
     * Copies the signal count and the active input into device state, then points the audio source
     * at the active input's configured type. All of this happens under the mutex. getInt throws if
     * either field is missing.
     */
    void ActiveSignalsChanged(JSONObject jSignals)
    {
        synchronized(Context.devicestate.mutex)
        {
            Context.log.info("Processing Active Signals.");

            // read the active signals count and the selected input
            final Integer signals = jSignals.getInt("signals");
            Context.devicestate.activesignals = signals;
            final Integer activeInput = jSignals.getInt("activeInput");
            Context.devicestate.inputactive = activeInput;

            // Set the audio source for the new active input
            final DeviceState.AudioInput ainput = Context.devicestate.GetAudioInput(activeInput);
            // Only DIGITAL selects the digital source. Every other value, including a null return,
            // selects ANALOG.
            final Command_Audio_SetSource.Option option = ainput == DeviceState.AudioInput.DIGITAL ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG;
            Command_Audio_SetSource.execute(option);

            Context.log.info(String.format("active source %d", Context.devicestate.inputactive));
        }

        // The telnet notification is sent after the mutex is released, and it carries the full
        // input status and not the raw signals object.
        if(Context.telnetcommandserver != null)
        {
            String event = Command_Display_Input_All_Get.getEvent();
            Context.telnetcommandserver.AddEvent(event);
        }
    }

    /**
     * A missing "line" logs an empty string, so every log event produces one log entry.
     */
    void LogProcessor(JSONObject jlog)
    {
        String line = jlog.optString("line", "");

        Context.log.info(line);
    }

    /**
     * Times each button from "down" to "up" and, on release, emits a "button.synth" event through
     * SendEvent. The action is chosen by the hold time, and some button and time combinations are
     * remapped to special ids. States other than "down" and "up" are ignored.
     */
    void ButtonProcessor(JSONObject jbutton)
    {
        DeviceState devicestate = Context.devicestate;


        String id = jbutton.optString("id");
        String state = jbutton.optString("state");



        if(state.equals("down"))
        {
            // A "down" for an id that was not seeded adds it to both maps, so its later "up" can
            // be timed.
            map_buttonstate.put(id, true);
            map_buttontimestamp.put(id,  zTime.GetUnixTimems());
        }
        else if(state.equals("up"))
        {
            long now = zTime.GetUnixTimems();

            // An "up" without a recorded "down" emits nothing, but still falls through to the
            // reset below.
            if(map_buttonstate.get(id) == true)
            {
                long delta = now - map_buttontimestamp.get(id);

                // build a button.synth event from the press duration
                JSONObject jsynth = new JSONObject();
                JSONObject jevent = new JSONObject();
                JSONObject jsbtn = new JSONObject();
                jsynth.put("event", jevent);
                jevent.put("button.synth", jsbtn);
                jsbtn.put("id", id);
                String action;
                // With delta in milliseconds: under 2000 is a click, under 15000 is a long click,
                // and anything else is very long. For example, a 3500 ms hold gives "click.long",
                // and a 16000 ms hold gives "click.verylong".
                if(delta < 2000) action = "click";
                else        if(delta < 15000) action = "click.long";
                else        action = "click.verylong";
                jsbtn.put("action", action);

                // A long input press released while volume.up is still held becomes an ip.show
                // click. Clearing volume.up here means its own later release emits nothing. This
                // combination needs exactly "click.long", so a very long input press goes to the
                // factory-default branch even when volume.up is held.
                if(id.equals(sinput) && action.equals("click.long") && (map_buttonstate.get("volume.up") == true))
                {
                    jsbtn.put("id", "ip.show");
                    jsbtn.put("action", "click");

                    map_buttonstate.put("volume.up", false);
                    map_buttontimestamp.put("volume.up",  0L);
                }
                else if(id.equals("volume.up") && action.equals("click.long") && (map_buttonstate.get(sinput) == true))
                {
                    jsbtn.put("id", "ip.show");
                    jsbtn.put("action", "click");

                    map_buttonstate.put(sinput, false);
                    map_buttontimestamp.put(sinput,  0L);
                }
                else if(id.equals(sinput) && action.equals("click.verylong"))
                {
                    // A very long input press, with no combination match, becomes an
                    // ethernet.factorydefault.switch click.
                    jsbtn.put("id", "ethernet.factorydefault.switch");
                    jsbtn.put("action", "click");
                }
                else if(id.equals(spower) && action.equals("click.verylong"))
                {
                    // A very long power press becomes a factoryreset click, which
                    // SyntheticButtonProcessor acts on.
                    jsbtn.put("id", "factoryreset");
                    jsbtn.put("action", "click");
                }
                else if(id.equals("volume.up"))
                {
                    // The arrow buttons keep their timed action, but their id depends on the
                    // ArrowButtons setting. VOLUME keeps the volume id, and any other setting maps
                    // them to osd.up or osd.down.
                    if(Context.devicestate.GetArrowButtons() == DeviceState.ArrowButtons.VOLUME)
                    {
                        jsbtn.put("id", "volume.up");
                    }
                    else
                    {
                        jsbtn.put("id", "osd.up");

                    }

                }
                else if(id.equals("volume.down"))
                {
                    if(Context.devicestate.GetArrowButtons() == DeviceState.ArrowButtons.VOLUME)
                    {
                        jsbtn.put("id", "volume.down");
                    }
                    else
                    {
                        jsbtn.put("id", "osd.down");
                    }
                }

                // Sent only for timed releases. The synthetic event then reaches
                // SyntheticButtonProcessor as a separate event.
                SendEvent(jsynth.toString());
            }

            // Every "up" clears the pressed flag and timestamp for its id, whether or not an event
            // was sent.
            map_buttonstate.put(id, false);
            map_buttontimestamp.put(id,  0L);
        }
    }

    /**
     * Acts on timed button actions: factory reset, the Ethernet addressing toggle, power and input
     * clicks, OSD and volume steps, and the IP display. It ends by posting the button object to
     * the telnet server. The factory and Ethernet branches do not return, so the chain below and
     * the telnet post still run after their exec calls.
     */
    void SyntheticButtonProcessor(JSONObject jbutton)
    {
        DeviceState devicestate = Context.devicestate;

        String id = jbutton.optString("id");
        String action = jbutton.optString("action");

        // Backs up the database file, deletes it, and runs reboot. The two file commands are
        // waited on in order, so the copy finishes before the delete. Failures only print a stack
        // trace.
        if(id.equals("factoryreset") && action.equals("click"))
        {
            try {
                Runtime.getRuntime().exec("cp -f /opt/zNode/znode.db /opt/zNode/backup.db").waitFor();
                Runtime.getRuntime().exec("rm -f /opt/zNode/znode.db").waitFor();
                Runtime.getRuntime().exec("reboot");
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        else if(id.equals("ethernet.factorydefault.switch") && action.equals("click"))
        {
            Context.log.info("Ethernet Factory Default Switch: Clicked");

            // Toggles the Ethernet style between DYNAMIC and FACTORY_STATIC, saves the networking
            // settings and reboots. Any style other than DYNAMIC, including FACTORY_STATIC,
            // switches to DYNAMIC.
            NetworkingEthernetInfo.Style eth_style = Context.networking.ni.ethernetinfo.style;

            if(eth_style == NetworkingEthernetInfo.Style.DYNAMIC)
            {
                Context.log.info("Ethernet Factory Default Switch: To Factory STATIC");
                Context.networking.ni.ethernetinfo.style = NetworkingEthernetInfo.Style.FACTORY_STATIC;

                // The active input is read before blinking so that its LED can be lit again
                // afterwards. This branch uses four 500 ms blink cycles, while the DHCP branch
                // uses two, so the blink count differs between the two directions.
                int active = Context.devicestate.inputactive;
                // blink all off
                for(int i = 0; i < 4; i++)
                {
                    Command_SetLED.execute(5, 0);
                    zThread.zSleep(250);
                    Command_SetLED.execute(5, 1);
                    zThread.zSleep(250);
                }

                Command_SetLED.execute(5, 0);
                Command_SetLED.execute(active, 1);

                // The new style is saved before reboot is run, so it is stored by the time the
                // reboot command starts.
                Context.networking.Save();

                try {
                    Runtime.getRuntime().exec("reboot").waitFor();
                } catch (InterruptedException | IOException ee) {}
            }
            else
            {
                Context.log.info("Ethernet Factory Default Switch: To DHCP");
                Context.networking.ni.ethernetinfo.style = NetworkingEthernetInfo.Style.DYNAMIC;

                int active = Context.devicestate.inputactive;
                // blink all off
                for(int i = 0; i < 2; i++)
                {
                    Command_SetLED.execute(5, 0);
                    zThread.zSleep(250);
                    Command_SetLED.execute(5, 1);
                    zThread.zSleep(250);
                }

                Command_SetLED.execute(5, 0);
                Command_SetLED.execute(active, 1);

                Context.networking.Save();

                try {
                    Runtime.getRuntime().exec("reboot").waitFor();
                } catch (InterruptedException | IOException ee) {}
            }
        }

        // check cooldown and warmup timers and set boolean accordingly
        inCooldown = coolDownTimer.IsRunning();
        inWarmup = warmUpTimer.IsRunning();
        // A fixed 100 ms pause on this thread before the per-button handling, applied to every
        // synthetic event.
        zSleep(100);

        // A power click only logs when it is locked by the flag, cooldown or warmup. This branch
        // issues no power command.
        if(id.equalsIgnoreCase(spower))
        {
            if(action.equalsIgnoreCase("click"))
            {
                synchronized(devicestate.mutex)
                {
                    if(powerButtonLock || inCooldown || inWarmup)
                    {
                        Context.log.info("Display button locked: flag=" + powerButtonLock  + " cooldown="+inCooldown+" warmup="+inWarmup);
                    }
                }
            }
        }
        else if(id.equalsIgnoreCase(sinput))
        {

            // An input click advances to the next input only while the display is on. The new
            // input's LED lights at once, and the actual switch is scheduled 1000 ms later for
            // CheckSwitchInputs.
            if(action.equalsIgnoreCase("click"))
            {
                Context.log.info("Input button unlocked: flag=" + powerButtonLock  + " cooldown="+inCooldown+" warmup="+inWarmup);

                boolean displaystate = Context.devicestate.GetDisplayState();

                if(displaystate)
                {
                    int input;
                    synchronized(devicestate.mutex)
                    {
                        input = devicestate.inputactive;

                        // Cycles through inputs 0 to 4. A negative value starts at 0, values 0 to
                        // 3 step up by one, and anything above 3 wraps to 0. For example, 3
                        // becomes 4, and 4 becomes 0.
                        if (input < 0)
                        {
                            input = 0;
                        }
                        else
                        {
                            if(input <= 3) input++;
                            else input = 0;
                        }
                        int active = devicestate.inputactive;


                        // The current input is removed from the previous-input stack and pushed
                        // back only if it is live. This keeps at most one copy on the stack, and
                        // only live inputs are recorded as fallback targets.
                        if(devicestate.stackprevious.contains((Integer) active))
                        {
                            devicestate.stackprevious.remove((Integer) active);
                        }
                        boolean statelive = devicestate.GetInputState(active);

                        if(statelive)
                        {
                            devicestate.stackprevious.push(active);
                            devicestate.inputprevious = active;
                        }
                        devicestate.inputactive = input;
                    }

                    // LED 5 is set to 0 before the new input's LED is set to 1.
                    Command_SetLED.execute(5, 0);

                    if((input >= 0)&&(input <= 4))
                    {
                            Command_SetLED.execute(input, 1);
                            synchronized(devicestate.mutex)
                            {
                                // Each click moves the deadline to now plus 1000 ms. When clicks
                                // come faster than that, only the last selected input is switched
                                // to.
                                devicestate.switchinput_newinput = input;
                                devicestate.switchinput_delayedtime = zTime.GetUnixTimems() + 1000;
                            }
                    }

                }
            }
            else
            {
                Context.log.info("Input button locked: power on?= "+ Context.devicestate.GetDisplayState() +" cooldown="+inCooldown+" warmup="+inWarmup);
            }
        }
        else if(id.equalsIgnoreCase("osd.up"))
        {
            // OSD steps are ignored while either timer is running, and for any action other than
            // "click".
            if(coolDownTimer.IsRunning() == false && warmUpTimer.IsRunning() == false && action.equalsIgnoreCase("click"))
            {
                Context.devicestate.SetOSDShowState(true);
            }
        }
        else if(id.equalsIgnoreCase("osd.down"))
        {
            if(coolDownTimer.IsRunning() == false && warmUpTimer.IsRunning() == false && action.equalsIgnoreCase("click"))
            {
                Context.devicestate.SetOSDShowState(false);
            }
        }
        else if(id.equalsIgnoreCase("volume.up"))
        {
            if(coolDownTimer.IsRunning() == false && warmUpTimer.IsRunning() == false && action.equalsIgnoreCase("click"))
            {
                // Volume steps apply only when the volume/mute control setting is exactly "Audio
                // Out". Up adds 5 dB with a ceiling of 0, so -3 becomes 0. Down subtracts 5 with a
                // floor of -80, so -78 becomes -80.
                if(Context.devicestate.displaySettings.getVolumeMute().equals("Audio Out"))
                {
                    DeviceState.Audio audio = Context.devicestate.GetAudio();
                    audio.mastervolume = Math.min(audio.mastervolume + 5, 0);
                    Context.devicestate.SetAudio(audio);
                    Context.log.info(String.format("Change Volme to %d dB", audio.mastervolume));
                }
            }
        }
        else if(id.equalsIgnoreCase("volume.down"))
        {
            if(coolDownTimer.IsRunning() == false && warmUpTimer.IsRunning() == false && action.equalsIgnoreCase("click"))
            {
                if(Context.devicestate.displaySettings.getVolumeMute().equals("Audio Out"))
                {
                    DeviceState.Audio audio = Context.devicestate.GetAudio();
                    audio.mastervolume = Math.max(audio.mastervolume - 5, -80);
                    Context.devicestate.SetAudio(audio);
                    Context.log.info(String.format("Change Volme to %d dB", audio.mastervolume));
                }
            }
        }

        else if(id.equalsIgnoreCase("ip.show"))
        {
            // Blinks once, relights the active input's LED, and then shows the wired address, plus
            // the Wi-Fi address unless Wi-Fi mode is DISABLED, for 30000 ms.
            if(action.equalsIgnoreCase("click"))
            {
                // blink the LEDs once, then restore the active-input LED
                int active = Context.devicestate.inputactive;
                // blink all on
                for(int i = 0; i < 1; i++)
                {
                    Command_SetLED.execute(5, 0);
                    zThread.zSleep(250);
                    Command_SetLED.execute(5, 1);
                    zThread.zSleep(250);
                }

                Command_SetLED.execute(5, 0);
                Command_SetLED.execute(active, 1);

                String ip =  zNetworking.GetInterfaceAddressHuman("eth0");
                String wip =  zNetworking.GetInterfaceAddressHuman("wlan0");

                String msg = String.format("Wired: %s", ip);
                if(Context.networking.ni.wifiinfo.mode != NetworkingWifiInfo.Mode.DISABLED)
                {
                    msg = String.format("%s  WiFi: %s", msg, wip);
                }

                Context.splashscreen.osd.ShowMessage(msg, 30000);
            }
        }
        // Every synthetic button event, whatever branch it took, is echoed to the telnet server as
        // {"jsonrpc":"2.0","event":<button object>}.
        if(Context.telnetcommandserver != null)
        {
            JSONObject event = new JSONObject();
            event.put("jsonrpc", "2.0");
            event.put("event", jbutton);
            Context.telnetcommandserver.AddEvent(event.toString());
        }
    }

    /**
     * Tracks live media inputs, the signal count, the selected input and the previous-input stack.
     * A newly live input becomes the active input. When the active input goes dark, a
     * ThreadFallback switches to a live previous input after fallbackdelayms. Ids are mapped to
     * channels 0 to 4 as in UpdateInputState, so inputlive needs at least five entries.
     */
    void MediaProcessor(JSONObject jmedia)
    {
        DeviceState devicestate = Context.devicestate;

        String id = jmedia.optString("id", null);

        // The explicit null default means an event without "id" is ignored entirely, including the
        // telnet notification.
        if(id == null) return;

        if(jmedia.has("state"))
        {
            String bstate = jmedia.optString("state");
            boolean state = (bstate.equalsIgnoreCase("true"));

            if(state == true)
            {
                Context.log.info("Something just became active at: " + System.currentTimeMillis());
                // channel input (BYOD = 4)

                Context.log.info("Go on?");

                int channel = 4; // default to BYOD
                if(id.equalsIgnoreCase("input.byod"))
                {
                    channel = 4;
                    // When BYOD becomes live, stress-active is cleared. When BYOD goes dark, it is
                    // set again below.
                    Context.devicestate.SetStressActive(false);
                }
                else if(id.equalsIgnoreCase("input.1"))
                {
                    channel = 0;
                }
                else if(id.equalsIgnoreCase("input.2"))
                {
                    channel = 1;
                }
                else if(id.equalsIgnoreCase("input.3"))
                {
                    channel = 2;
                }
                else if(id.equalsIgnoreCase("input.4"))
                {
                    channel = 3;
                }

                Context.log.info(String.format("Input %d just activated",channel));


                synchronized(devicestate.mutex)
                {
                    {

                        int num;
                        Context.devicestate.activesignals ++;
                        num = Context.devicestate.activesignals;
                    
                        Context.log.info(String.format("Active channels %d? ", num ));
                        Context.log.info("Is streaming ongoing (channel)? " + channel + " " + (Context.devicestate.byod.GetBYODStreamType() != DeviceState.StreamType.UNKNOWN) );


                        // From two signals up, a running auto power-off is cancelled, and the
                        // display is turned on if it is off. If the display is already on 300 ms
                        // after the cancel, the method returns. That skips the live marking, the
                        // input switch and the telnet event.
                        if (num >= 2)
                        {


                            if(  (Context.devicestate.autoOffTimer != null) && (Context.devicestate.autoOffTimer.IsRunning()) )
                            {
                                Context.log.info("AutoOff is running, cancel it");
                                Context.devicestate.cancelAutoPowerOff();
                                zSleep(300);

                                if (Context.devicestate.GetDisplayState() ) return;

                                Command_Display_Set.execute(1);


                            }
                            else if (!Context.devicestate.GetDisplayState() )
                            {

                                Context.log.info("No AutoOff, disp state " + Context.devicestate.GetDisplayState() + "  turning the unit on");
                                Command_Display_Set.execute(1);

                            }
                        }

                    }
                }


                Context.log.info(String.format("  %d went %s", channel, state?"true":"false"));


                // unlocked go live
                synchronized(devicestate.mutex)
                {
                        Context.log.info(String.format("  a) Set inputlive state"));
                        // Marks the channel live. If it is not already the active input, the old
                        // active input is moved to the top of the stack without duplicates and the
                        // display switches to the channel.
                        devicestate.inputlive[channel] = state;

                        Context.log.info(String.format("  b) Check for viewing this channel"));

                        if(devicestate.inputactive != channel)
                        {

                                int previous = devicestate.inputactive;
                                if(devicestate.stackprevious.contains((Integer)previous))
                                {
                                    devicestate.stackprevious.remove((Integer)previous);
                                }
                                devicestate.stackprevious.push(previous);
                                devicestate.inputprevious = Context.devicestate.inputactive;
                                Context.devicestate.inputactive = channel;

                                Context.log.info(String.format("  c) Context.devicestate.inputactive = %d", channel));


                                // set the power LED to blue
                                Command_InternalCommand cmdLED = new Command_InternalCommand("SetPowerLED blue");
                                cmdLED.execute(null, null);

                                if(channel >= 0)
                                {
                                        Command_Display_Input_Set.execute(channel);

                                }
                                else
                                {
                                    Command_Display_Input_Set.execute(4);
                                }
                        }

                        // A newly live input cancels any pending fallback. The trigger sets the
                        // stop event, which the fallback thread checks after its sleep.
                        if(threadfallback != null)
                        {
                            threadfallback.event_stop.Trigger();
                            threadfallback.Stop(false);
                            threadfallback = null;
                        }
                }
            }

            if(state == false)
            {
                Context.log.info("Something went dark");

                int channel = 4; // default to BYOD
                if(id.equalsIgnoreCase("input.byod"))
                {
                    channel = 4;
                    Context.devicestate.SetStressActive(true);
                    Context.devicestate.byod.SetBYODStreamType( DeviceState.StreamType.UNKNOWN );
                }
                else if(id.equalsIgnoreCase("input.1"))
                {
                    channel = 0;
                }
                else if(id.equalsIgnoreCase("input.2"))
                {
                    channel = 1;
                }
                else if(id.equalsIgnoreCase("input.3"))
                {
                    channel = 2;
                }
                else if(id.equalsIgnoreCase("input.4"))
                {
                    channel = 3;
                }
                Context.log.info("What channel? " + channel);
                Context.log.info("What on BYOD? " + Context.devicestate.byod.GetBYODStreamType());


                int num;
                synchronized(Context.devicestate.mutex)
                {

                    Context.devicestate.activesignals --;
                    num = Context.devicestate.activesignals;
                    // Auto power-off starts only when the count drops to exactly one, the auto
                    // power-off flag is set, and no BYOD stream is active. For example, 2 to 1 can
                    // start it, while 3 to 2 does not. The existing timer is reused with a
                    // refreshed timeout.
                    if( ( num == 1) )
                    {
                        Context.log.info(String.format("%d active signals", num ));
                        if(Context.devicestate.displaySettings.getAutoPowerOffFlag())
                        {
                            Context.log.info("AutoOff flag is set");
                                        if(Context.devicestate.byod.GetBYODStreamType() == DeviceState.StreamType.UNKNOWN)
                                        {


                                            if(Context.devicestate.autoOffTimer == null)
                                            {
                                                Context.devicestate.autoOffTimer = AutoPowerOff.getInstance(Context.devicestate.displaySettings.getAutoPowerOffTime());

                                            } else {
                                                    AutoPowerOff.setTimeout(Context.devicestate.displaySettings.getAutoPowerOffTime());
                                            }

                                            // The start time and active flag of the no-signal
                                            // period are recorded before the timer is started.
                                            Context.devicestate.timestart_nosignals = zTime.GetUnixTime();
                                            Context.devicestate.timernosignals_active = true;


                                            Context.devicestate.autoOffTimer.Start();

                                        }

                        }

                    }

                }


                synchronized(devicestate.mutex)
                {
                    devicestate.inputlive[channel] = state;

                    Context.log.info("  What channel went live? " + channel + " state"+ state);
                    Context.log.info("  What channel went live? Context.devicestate.inputactive = " + Context.devicestate.inputactive);

                    // Only losing the active input triggers a fallback. Losing any other input
                    // just removes that input from the previous-input stack.
                    if(channel == Context.devicestate.inputactive)
                    {
                        // need to fall back to another one
                        int newchannel = 4;
                        boolean found = false;
                        try{
                            // Pops entries until a live one is found. The default 4 is kept only
                            // if the stack starts out empty. If every popped entry is dark, the
                            // last popped value is used.
                            while ((!found)&&(devicestate.stackprevious.isEmpty() == false))
                            {
                                newchannel = devicestate.stackprevious.pop();
                                if(devicestate.inputlive[newchannel])
                                {
                                    found = true;
                                }
                            }
                        } catch(EmptyStackException ee) {}

                        if(threadfallback != null)
                        {
                            threadfallback.event_stop.Trigger();
                            threadfallback.Stop(false);
                            threadfallback = null;
                        }

                        Context.log.info("  Starting new delay thread");

                        // The fallback is delayed by devicestate.fallbackdelayms, and the thread
                        // is handed the current active input along with the chosen fallback
                        // channel.
                        int delay = devicestate.fallbackdelayms;

                        threadfallback = new ThreadFallback(this, delay, Context.devicestate.inputactive, newchannel);
                        threadfallback.Start();
                    }
                    else
                    {
                        devicestate.stackprevious.remove((Integer)channel);
                    }
                }
            }
        }

        // This telnet notification goes out for both state changes, except after the early return
        // in the power-on path.
        if(Context.telnetcommandserver != null)
        {
            String event = Command_Display_Input_All_Get.getEvent();
            Context.telnetcommandserver.AddEvent(event);
        }
    }

    /**
     * Applies an input switch scheduled by an input-button click once its deadline has passed,
     * then clears the deadline so it runs only once. A deadline of 0 means nothing is pending.
     */
    void CheckSwitchInputs()
    {
        DeviceState dc = Context.devicestate;

        synchronized(Context.devicestate.mutex)
        {
            long now = zTime.GetUnixTimems();
            long delta = dc.switchinput_delayedtime - now;
            // The deadline must have strictly passed. For a deadline of t+1000, a check at t+500
            // gives delta 500 and waits, and a check at t+1001 gives delta -1 and switches.
            if((dc.switchinput_delayedtime > 0) && (delta < 0))
            {
                // The two-argument execute is passed false as its second argument.
                Command_Display_Input_Set.execute(dc.switchinput_newinput, false);
                dc.switchinput_delayedtime = 0;
            }
        }
    }

    /**
     * Waits a given delay, then switches the display to a fallback channel unless event_stop was
     * triggered. On cancel it pushes the fallback channel back onto the previous-input stack.
     */
    class ThreadFallback extends zThread
    {
        int     delayms=0;
        int     channel_current;
        int     channel_fallback;
        /**
         * Created unset. MediaProcessor triggers it to cancel, and Work reads it only after the
         * sleep ends.
         */
        zEvent  event_stop;
        EventProcessor  eventProcessor;



        public ThreadFallback(EventProcessor eventProcessor, int delayms, int currentchannel, int fallbackchannel)
        {
            super();

            this.delayms = delayms;
            this.channel_current = currentchannel;
            this.channel_fallback = fallbackchannel;
            this.event_stop = new zEvent(false);
            this.eventProcessor = eventProcessor;

        }

        public void Work()
        {
            try {
                Context.log.info(String.format("fallback delay for %d ms", delayms));
                // The sleep runs to its full length even after a cancel. An interrupt ends it
                // early and falls through to the event check.
                Thread.sleep(delayms);
            } catch (InterruptedException e) {}

            if(!event_stop.GetState())
            {
                Context.log.info(String.format("Fallback to %d", channel_fallback));
                int previous;
                synchronized(Context.devicestate.mutex)
                {
                    // inputprevious becomes the channel that went dark if the stack still has
                    // entries, and 4 if the stack is empty.
                    previous = 4;
                    if(!Context.devicestate.stackprevious.isEmpty())
                    {
                        previous = channel_current;
                    }
                    Context.log.info(String.format("  previous = %d", previous));
                    Context.devicestate.inputprevious = previous;
                }

                Context.log.info(String.format("  channel_fallback = %d", channel_fallback));
                Context.log.info(String.format("  inputactive = %d", Context.devicestate.inputactive));
                // The switch happens only if the fallback differs from the current active input,
                // so an input chosen manually during the delay is overwritten only when it
                // differs.
                if(channel_fallback != Context.devicestate.inputactive)
                {
                    Context.devicestate.inputactive = channel_fallback;

                    if(channel_fallback >= 0)
                    {
                        Context.log.info(String.format("  Setting new input to %d", channel_fallback));
                        Command_Display_Input_Set.execute(channel_fallback);
                    }
                    else
                    {
                        Command_Display_Input_Set.execute(4);
                    }
                }
            }
            else
            {
                Context.log.info(String.format("Cancel Fallback to %d", channel_fallback));
                synchronized(Context.devicestate.mutex)
                {
                    // MediaProcessor popped this channel from the stack when choosing it. Pushing
                    // it back on cancel restores that entry for a later fallback.
                    Context.devicestate.stackprevious.push(channel_fallback);
                }
            }
        }
    }

    /**
     * Handles on-screen password and message requests, and only on the SW510W model. Other models
     * and other ids are ignored.
     */
    void OSDProcessor(JSONObject josd)
    {
        int duration = 0;
        String id = josd.optString("id");

        boolean show = josd.optBoolean("show");
        String password = josd.optString("password");

        duration = josd.optInt("duration");
        String msg = josd.optString("msg");

        if(id.equals("onscreencode"))
        {
            if (Context.model == Product.Model.SW510W) {
                // Shows "Password: <password>" for 30000 ms. If the OSD master enable was off, it
                // is turned on for the display.
                if(show)
                {
                    final int visibledelay = 30000;
                    String line = String.format("Password: %s", password);

                    Context.log.info(String.format("Show OSD String = %s", line) );

                    final boolean originalOSDState = Context.devicestate.GetOSDMasterEnable();
                    if(originalOSDState == false)
                    {
                        Context.devicestate.SetOSDMasterEnable(true);
                    }
                    Context.splashscreen.osd.ShowString(line, visibledelay);

                    // Polls every 2000 ms until the string is hidden, then turns the master enable
                    // back off only if it was off before. A master enable that was already on is
                    // left alone.
                    class ThreadWatcher extends zThread {
                        @Override
                        public void Work()
                        {

                            while(Context.splashscreen.osd.GetVisibleString())
                            {
                                Context.log.info("Waiting for message to hide to return OSD to original state");
                                zThread.zSleep(2000);
                            }

                            if(originalOSDState == false)
                            {
                                Context.devicestate.SetOSDMasterEnable(originalOSDState);
                            }
                        }
                    }

                    zThread thread = new ThreadWatcher();
                    thread.Start();
                }
                else {
                    Context.log.info(String.format("Hide OSD String"));
                    Context.splashscreen.osd.HideString();
                }
            }
        }
        else if(id.equals("onscreenmsg"))
        {
            if (Context.model == Product.Model.SW510W) {
                // duration is in seconds and is scaled to milliseconds, so 5 gives 5000. A missing
                // or non-positive duration shows nothing.
                if(duration > 0)
                {
                    final int visibledelay = duration * 1000;
                    String line = String.format("%s", msg);

                    Context.log.info(String.format("Show OSD String = %s", line) );

                    Context.splashscreen.osd.ShowMessage(line, visibledelay);
                }
            }
        }
    }

    /**
     * Records the BYOD stream type from an active stream event, turns the display on when a
     * recognized stream starts, posts input status to telnet, and restarts the BYOD kick timer.
     * The timer is restarted on every stream event, including state false.
     */
    void StreamProcessor(JSONObject jstream)
    {
        String  type = jstream.optString("type");
        String  subtype = jstream.optString("subtype", "");
        DeviceState.StreamType  stype = DeviceState.StreamType.UNKNOWN;

        boolean state = jstream.optBoolean("state");

        if(state)
        {
                // Only airplay, googlecast and miracast, in any letter case, set a type. Any other
                // type leaves stype at UNKNOWN, and the device's stream type is left unchanged.
                if(type.equalsIgnoreCase("airplay"))
                {
                    stype = DeviceState.StreamType.AIRPLAY;
                    Context.devicestate.byod.SetBYODStreamType( stype );
                }
                else if(type.equalsIgnoreCase("googlecast"))
                {
                    stype = DeviceState.StreamType.GOOGLECAST;
                    Context.devicestate.byod.SetBYODStreamType( stype );
                }
                else if(type.equalsIgnoreCase("miracast"))
                {
                    stype = DeviceState.StreamType.MIRACAST;
                    Context.devicestate.byod.SetBYODStreamType( stype );
                    Context.devicestate.byod.SetBYODStreamSubType( subtype );
                }
                // An "Audio" subtype turns on the audio-only splash for any type, including an
                // unrecognized one. Only miracast records the subtype itself.
                if(subtype.equalsIgnoreCase("Audio"))
                {
                    DeviceState.SplashData sdata = Context.devicestate.GetSplashData();
                    sdata.showaudioonly = true;
                    Context.devicestate.SetSplashDataVolatile( sdata );

                }
        }


        // While auto power-off is running, a recognized stream with the display off cancels it.
        // After 300 ms the method returns if the display has already come on, which skips telnet
        // and the kick timer. Otherwise it powers on and sets the LED blue.
        if(  (Context.devicestate.autoOffTimer != null) && (Context.devicestate.autoOffTimer.IsRunning()) )
        {
            if (stype != DeviceState.StreamType.UNKNOWN )
            {
                if (!Context.devicestate.GetDisplayState() )
                {
                    Context.devicestate.cancelAutoPowerOff();
                    zSleep(300);

                    if (Context.devicestate.GetDisplayState() ) return;


                    Command_Display_Set.execute(1);
                    new Command_InternalCommand("SetPowerLED blue").execute(null, null);
                }
            }
        }

        else if ( (state) && (stype != DeviceState.StreamType.UNKNOWN  ))
        {
            // With no auto-off timer running, an active recognized stream powers the display on
            // only if it is off.
            if (!Context.devicestate.GetDisplayState() )
            {
                Command_Display_Set.execute(1);
                new Command_InternalCommand("SetPowerLED blue").execute(null, null);
            }
        }



        if(Context.telnetcommandserver != null)
        {
            String event = Command_Display_Input_All_Get.getEvent();
            Context.telnetcommandserver.AddEvent(event);
        }
        // BYOD kick timer

        if(isBYODTimerActive)
        {
            timerThread.Stop();
            timerThread=null;
            isBYODTimerActive = false;
        }

        timerThread = new zThread()
        {
            public void Work()
            {
                super.Work();
                // Waits GetBYODMaxTime seconds, then kicks BYOD through Context.reflector. For
                // example, 600 gives a 600000 ms sleep. A false result from zSleep is treated as
                // an interruption, and the kick is skipped.
                int time = Context.devicestate.byod.GetBYODMaxTime();
                Context.log.info("Starting BYOD KICK timer with " + time + " seconds");
                boolean stopped = zThread.zSleep( time*1000 );
                if(!stopped)
                {
                    Context.log.info("KICK BYOD TIMER Interrupted or stopped");
                    return;
                }
                Context.log.info("Kicking BYOD after " + time + " seconds");
                Context.reflector.KickBYOD();
            }
        };

        timerThread.Start();
        isBYODTimerActive = true;
    }

    /**
     * With "changingsource" present, it swaps the splash data: true saves the current splash and
     * shows the source-change splash, and false restores the saved one. Without that key, it
     * stores the whole moderator object as the status string and posts the status to telnet.
     */
    void ModeratorProcessor(JSONObject jmoderator)
    {
        boolean changingSource = false;
        if(jmoderator.has("changingsource"))
        {
            changingSource = jmoderator.optBoolean("changingsource");
            if(changingSource)
            {
                Context.log.info("change source event: begin");

                // The backup is taken only at "begin". An "end" with no earlier "begin" restores
                // whatever backupSplash already held.
                Context.devicestate.moderatormode.backupSplash = Context.devicestate.GetSplashData();
                Context.devicestate.SetSplashDataVolatile(Context.devicestate.moderatormode.sourceChangeSplash);
            }
            else
            {
                Context.log.info("change source event: end ");
                Context.devicestate.SetSplashDataVolatile(Context.devicestate.moderatormode.backupSplash);
            }
        }
        else
        {
            boolean enabled = jmoderator.optBoolean("enabled");
            DeviceState.StreamType stype = DeviceState.StreamType.UNKNOWN;

             if(enabled)
             {
                 Context.log.info("Moderator Mode is Enabled");
             }
             else
             {
                 Context.log.info("Moderator Mode is Disabled");
             }


            Context.log.info(String.format("Set Moderator Status - %s (%d)", jmoderator.toString(), System.currentTimeMillis() ));

            Context.devicestate.SetModeratorModeStatus( jmoderator.toString() );

            if(Context.telnetcommandserver != null)
            {
                String event = Command_Moderator_Status_Get.getEvent();
                Context.log.info(event);
                Context.telnetcommandserver.AddEvent(event);
            }
        }
    }

    /**
     * Sets the audio-only splash flag from "state", with a missing state read as false. Splash
     * data is written only when the flag actually changes.
     */
    void AudioOnlyProcessor(JSONObject jstream)
     {
         boolean state = jstream.optBoolean("state");

         DeviceState.SplashData sdata = Context.devicestate.GetSplashData();
         if(sdata.showaudioonly != state)
         {
            sdata.showaudioonly = state;
            Context.devicestate.SetSplashDataVolatile( sdata );
         }
     }


    void SendEvent(String event)
    {
        byte [] sendData = event.getBytes();
        try{
            InetAddress address = InetAddress.getByName("127.0.0.1");
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, Context.EVENT_PORT);
            socket.send(packet);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one serial command line into the RS232 processor's input stream. It first checks the
     * control mode, Context readiness and both queue limits, and returns silently when any check
     * fails. It also starts the processor and outbound servers if they are not running.
     */
    void Rs232EventProcessor(JSONObject jevent)
    {
        DeviceState.RS232Mode mode = Context.devicestate.GetRS232ModeEnum();


        // The event is skipped when control type is "RS-232" and the mode is not HDBASET. It is
        // processed for any other control type, or in HDBASET mode.
        if( (Context.devicestate.displaySettings.getControlType().equals("RS-232")) && (mode != DeviceState.RS232Mode.HDBASET) )
        {
            return;
        }

        if(Context.ready == false)
        {
            Context.log.info("Context not ready, return...");
            return;
        }

        if(rs232CmdProcessor.getRespQueueSizeBytes() > respQueueLimitBytes)
        {
            Context.log.info("RS232 command/resp queue is at 100% capacity, wait..." );
            return;
        }

        if(rs232CmdProcessor.getPayloadfQueueSizeBytes() > payloadQueueLimitBytes)
        {
            Context.log.info("RS232 event queue is at 100% capacity, wait..." );
            return;
        }

        String payload = jevent.optString("payload", null);
        if(payload == null) return;

        // getInt throws if "size" is missing. The size is only passed to rs232LogOut and does not
        // limit the payload.
        int size = jevent.getInt("size");


        rs232LogOut("RS232 event payload = " + payload);
        rs232LogOut("RS232 payload size = " + size);

        // start server thread if not already running
        rs232CmdProcessor.LaunchServerThread();
        // LaunchServerThread is called on every event, and the server thread is started again only
        // when IsRunning reports false.
        if(!rs232CmdProcessor.getServerThread().IsRunning()) rs232CmdProcessor.getServerThread().Start();
        // start outbound server if not already running
        if(!outServer.IsRunning()) outServer.Start();

        // write the payload into the RS232 command processor input stream

        String str = StringUtils.convertToString(payload);
        // Non-ASCII characters are removed and the ends trimmed. For example, a converted "
        // Zone:Statusé " becomes "Zone:Status". A result that is only whitespace or non-ASCII is
        // dropped as empty.
        str = filterPayload(str);

        Context.log.info("RS232 filtered event payload = " + str);

        if(str.isEmpty())
        {
             Context.log.info("Empty payload..." );
            return;
        }

        // The trailing newline ends the command line written to inRs232Stream.
        StringBuffer sb = new StringBuffer("");
        sb.append(str);
        sb.append("\n");
        String cmdStr = sb.toString();


        try {
            // The string is written, followed by a 1 ms pause, then flushed. rs232CmdCount goes up
            // on each written line because the log argument is evaluated even though rs232LogOut
            // discards it.
            inRs232Stream.GetOutputStream().writeString(cmdStr);
            zSleep(1);
            rs232LogOut(String.format("Line %s is sent (cnt = %d)", cmdStr, rs232CmdCount++) );
            inRs232Stream.GetOutputStream().flush();
        } catch (IOException e) {
            Context.log.info("Can't convert/add payload = " + cmdStr);
        }

    }

    /**
     * Returns null until Start has run, since the server singleton is fetched there.
     */
    public Rs232OutboundServer getOutboundServer()
    {
        return outServer;
    }

    public Rs232CommandStreamProcessor getRs232CmdProcessor() {return rs232CmdProcessor;}

    /**
     * The regex removes every character outside 0x00 to 0x7F. trim then removes leading and
     * trailing characters at or below space, including control characters such as CR and LF.
     */
    private String filterPayload(String payload)
    {
        payload = payload.replaceAll("[^\\x00-\\x7F]", "");
        return payload.trim();
    }

    /**
     * Writes the "CEC:Trig 1 off" line into the RS232 input stream and returns the
     * "Zone:PortParams 1" text, which is not written.
     */
    private String writeTestCommand() throws IOException
    {
        String test  = "Zone:PortParams 1\n";
        String test1 = "CEC:Trig 1 off\n";
        String test2 = "CEC:Trig 1 on\n";

        inRs232Stream.GetOutputStream().writeString(test1);
        return test;
    }

    /**
     * Every call still costs 10 ms. Rs232EventProcessor makes three calls, so each accepted
     * payload adds about 30 ms, plus the 1 ms pause, to the event thread.
     */
    public static void rs232LogOut(String str)
    {
        // output is not logged; only a short pause
        zSleep(10);
    }
}
