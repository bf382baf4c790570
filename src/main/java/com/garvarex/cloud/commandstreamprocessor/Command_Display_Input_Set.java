/*
 * Switches the active display input. The static execute(channel, waitforresponse) does the work:
 * it records the channel in Context.devicestate.inputactive, may announce the change over UDP,
 * updates the LEDs, issues an internal "Input <name>" command, sets the audio source for that
 * input, and then queues input events on the telnet command server. The command-stream execute
 * only parses and validates the single channel parameter, calls the static path, and formats a
 * JSON-RPC 2.0 or human reply.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Display_Input_Set implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:Set";
    }

    @Override
    public String getDescription() {
        return "Changes the active input";
    }

    @Override
    public String getFingerprint() {
        return "Display:Input:Set <channel [0-4]>";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:Set <channel>\n");
        sb.append("    channel - Must by in the range [0-4]\n");
        sb.append("          0 = USBC\n");
        sb.append("          1 = DP\n");
        sb.append("          2 = HDMI3\n");
        sb.append("          3 = HDMI4\n");
        sb.append("          4 = BYOD\n");
        return sb.toString();
    }


    public static boolean execute(int channel) {
        // Convenience form that passes true for waitforresponse to the internal command.
        return execute(channel, true);
    }

    public static boolean  execute(int channel, boolean waitforresponse) {
        String schan = "";
        boolean result = false;

        String id = "";

        // An out-of-range channel skips every side effect and returns false. Each case maps a
        // channel to the name sent in the internal command and the id used in the UDP event; for
        // example, 2 gives HDMI3 and input.3.
        if (channel >= 0 && channel <= 4) {
            switch (channel) {
                case 0:
                    schan = "USBC";
                    id = "input.1";
                    break;
                case 1:
                    schan = "DP";
                    id = "input.2";
                    break;
                case 2:
                    schan = "HDMI3";
                    id = "input.3";
                    break;
                case 3:
                    schan = "HDMI4";
                    id = "input.4";
                    break;
                case 4:
                    schan = "ODROID";
                    id = "input.byod";
                    break;
                default:
                    schan = "ODROID";
                    id = "input.byod";
            }
            // Must be set before the events below are built, because getEvent and getCompactEvent
            // read inputactive to describe the new state.
            Context.devicestate.inputactive = channel;


            // Announce the input change to the local UDP listener when auto switch is on
            if (Context.devicestate.GetAutoSwitch() == true) {
                try {
                    // Payload example for channel 0: {"event":{"inputSet":{"id":"input.1"}}}, sent
                    // to localhost port 10000. A send failure is only logged, and the switch
                    // continues.
                    String event = "{\"event\":{\"inputSet\":{\"id\":\"" + id + "\"}}}";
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

            // Set input LED  Input 5 LED = OFF
            Command_SetLED.execute(5, 0);

            // Turn Active LED for selected Channel On
            Command_SetLED.execute(channel, 1);

            // For example, channel 4 produces "Input ODROID".
            String newcommand = String.format("Input %s", schan);

            Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
            // The internal command is run with no stream context and no parameters.
            // waitforresponse is passed through to it unchanged.
            com1.setWaitForResponse(waitforresponse);

            com1.execute(null, null);

            // Audio follows the input: a DIGITAL audio setting for this channel selects the
            // digital source, and every other value selects analog.
            DeviceState.AudioInput ainput =  Context.devicestate.GetAudioInput( channel);
            Command_Audio_SetSource.Option option = (ainput == DeviceState.AudioInput.DIGITAL ? Command_Audio_SetSource.Option.DIGITAL : Command_Audio_SetSource.Option.ANALOG);
            Command_Audio_SetSource.execute(option);



            // Send Group Notification for Input Change!
            if (Context.telnetcommandserver != null) {

                // Two events are queued, the full snapshot first and then the compact form. If
                // there is no telnet server, the switch still returns true.
                String event = Command_Display_Input_All_Get.getEvent();
                Context.telnetcommandserver.AddEvent(event);

                event = Command_Display_Input_All_Get.getCompactEvent();
                Context.telnetcommandserver.AddEvent(event);
            }

            result = true;
        }

        return result;
    }



    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";


        // A non-null array of any size other than one gives a count error with code -2. A null
        // array returns an empty string.
        if (params != null && params.length != 1) {
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            } else {
                JSONObject jresponse = new JSONObject();
                try {
                    jresponse.put("jsonrpc", "2.0");
                    JSONObject jerror;
                    jresponse.put("error", jerror = new JSONObject());
                    jerror.put("code", -2);
                    jerror.put("message", "Incorrect number of parameters");

                } catch (JSONException e) {
                }
                result = jresponse.toString();
            }
        }
        if (params != null && params.length == 1) {

            int channel = 4;

            try {
                // Values outside 0..4 and non-numeric values both give code -1, "Invalid channel
                // value". The range is checked here before the static execute is called, and its
                // boolean result is not used.
                channel = Integer.parseInt(params[0]);
                if (channel >= 0 && channel <= 4) {
                    execute(channel);
                    if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                        result = String.format("success");
                    } else {
                        JSONObject jresponse = new JSONObject();
                        try {
                            jresponse.put("jsonrpc", "2.0");
                            JSONObject jresult;
                            jresponse.put("result", jresult = new JSONObject());
                            // The success reply carries the chosen channel as result.activeinput,
                            // e.g. activeinput 1 for params ["1"].
                            jresult.put("activeinput", channel);

                        } catch (JSONException e) {
                        }
                        result = jresponse.toString();
                    }
                } else {
                    if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                        result = "Invalid channel value";
                    } else {
                        JSONObject jresponse = new JSONObject();
                        try {
                            jresponse.put("jsonrpc", "2.0");
                            JSONObject jerror;
                            jresponse.put("error", jerror = new JSONObject());
                            jerror.put("code", -1);
                            jerror.put("message", "Invalid channel value");

                        } catch (JSONException e) {
                        }
                        result = jresponse.toString();
                    }
                }


            } catch (NumberFormatException e) {
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    result = "Invalid channel value";
                } else {
                    JSONObject jresponse = new JSONObject();
                    try {
                        jresponse.put("jsonrpc", "2.0");
                        JSONObject jerror;
                        jresponse.put("error", jerror = new JSONObject());
                        jerror.put("code", -1);
                        jerror.put("message", "Invalid channel value");

                    } catch (JSONException e1) {
                    }
                    result = jresponse.toString();
                }
            }
        }


        return result;
    }
}
