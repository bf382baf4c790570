/*
 * Implements the Display:Control:IP:Get command, which reports the IP address and port stored in
 * the shared display settings. It treats the settings as not configured when the address is null
 * or empty or the port is outside 1 to 65535. It then formats either the address and port or a
 * not-configured message for the output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Display_Control_IP_Get implements ICommand {

    @Override
    public String getName() {
        return "Display:Control:IP:Get";
    }

    @Override
    public String getDescription() {
        return "Return the Display Control IP address and port";
    }

    @Override
    public String getFingerprint() {
        return "Display:Control:IP:Get";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Control:IP:Get"); sb.append("\n");
        sb.append("    returns the Display Control IP Address and Port"); sb.append("\n");

        String help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        
        String result = "";

        // Only an empty parameter list is accepted; a null array or any parameters return an empty
        // string with no message.
        if (params != null && params.length == 0) {

            boolean notconfigured = false;

            String ip = Context.devicestate.displaySettings.getIpAddr();
            int port = Context.devicestate.displaySettings.getIpPort();

            // For example, an empty address with port 23, or any address with port 0 or 70000,
            // counts as not configured.
            if (ip == null || ip.isEmpty() || port <= 0 || port > 65535) notconfigured = true;

            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                if (!notconfigured) {
                    result = String.format("%s:%d", ip, port);
                } else {
                    result = "Warning: Not Configured";
                }
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("jsonrpc", "2.0");
                if (!notconfigured) {
                    jobj.put("result", jresult);
                    jresult.put("ip", ip);
                    jresult.put("port", port);
                } else {
                    // In JSON the error member is a plain string rather than an object, and no
                    // result member is added.
                    jobj.put("error", "Not Configured");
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
