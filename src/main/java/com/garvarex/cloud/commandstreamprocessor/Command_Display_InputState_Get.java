/*
 * Implements the Display:InputState:Get command, which reports whether one of five input channels,
 * numbered 0 to 4, is active. The stream entry point parses the channel and calls the one-argument
 * execute, which reads the cached state from the shared device state, then reports the result. The
 * two-argument execute can instead query the device by sending a GetInputState text command. For
 * channel 4 the JSON reply also carries the BYOD stream type, plus a miracast subtype, read from
 * device state.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

public class Command_Display_InputState_Get implements ICommand {

    @Override
    public String getName() {
        return "Display:InputState:Get";
    }

    @Override
    public String getDescription() {
        return "Return the State of a specific input";
    }

    @Override
    public String getFingerprint() {
        return "Display:InputState:Get <input>";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Display:InputState:Get <input>"); sb.append("\n");
        sb.append("    input : Input Channel #"); sb.append("\n");
        sb.append("               0 = USB-C"); sb.append("\n");
        sb.append("               1 = DisplayPort"); sb.append("\n");
        sb.append("               2 = HDMI-3"); sb.append("\n");
        sb.append("               3 = HDMI-4"); sb.append("\n");
        sb.append("               4 = BYOD"); sb.append("\n");
        sb.append("    returns [true | false]"); sb.append("\n");
        help = sb.toString();
        return help;
    }

    /**
     * Channels outside 0 to 4 return false without a lookup. With force set, the reply is split on
     * single spaces and the third word decides the state. So "x y true" gives true, while a reply
     * with fewer than three words, or a third word other than true, gives false.
     */
    public static boolean execute(int channel, boolean force) {
        boolean retval = false;
        if (channel >= 0 && channel <= 4) {
            if (force) {
                String result = "";
                String newcommand = String.format("GetInputState %d", channel);
                Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                result = com1.execute(null, null);
                if (result != null) {
                    result = result.trim();
                    String[] parts = result.split(" ");
                    if (parts.length > 2) {
                        if (parts[2].equalsIgnoreCase("true")) {
                            retval = true;
                        }
                    }
                }
            } else {
                retval = Context.devicestate.GetInputState(channel);
            }
        }
        return retval;
    }

    /**
     * Uses the cached device state rather than querying the device.
     */
    public static boolean execute(int channel) {
        return execute(channel, false);
    }
    
    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        // Exactly one parameter is needed; otherwise the result is an empty string.
        if (params != null && params.length == 1) {
            // Text that does not parse falls back to channel 4, so "abc" reports the BYOD input's
            // state and type as if 4 had been asked for.
            int channel = 4;

            // get the value
            try {
                channel = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) {
                // invalid parameter
                channel = 4;
            }
            
            // get the device state
            boolean ret = Command_Display_InputState_Get.execute(channel);
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = String.format("state = %s", (ret) ? "true" : "false");
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("jsonrpc", "2.0");
                jobj.put("result", jresult);
                jresult.put("input", channel);
                jresult.put("state", ret);
                // The type member is added only for channel 4, including the parse fallback; a
                // stream type not listed below adds no type member.
                if (channel == 4) {
                    DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();
                    if (byodst == DeviceState.StreamType.UNKNOWN) {
                        jresult.put("type", "unknown");
                    } else if (byodst == DeviceState.StreamType.AIRPLAY) {
                        jresult.put("type", "airplay");
                    } else if (byodst == DeviceState.StreamType.GOOGLECAST) {
                        jresult.put("type", "googlecast");
                    } else if (byodst == DeviceState.StreamType.MIRACAST) {
                        // Only miracast carries a subtype, which is read from the BYOD state
                        // alongside the type.
                        String subtype = Context.devicestate.byod.GetBYODStreamSubType();
                        jresult.put("type", "miracast");
                        jresult.put("subtype", subtype);
                    }
                }
                if (context.pretty) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }
            }
        }
        return result;
    }

}
