/*
 * Implements the Display:Control:IP:Set command, which stores a new display-control address and
 * port in the shared display settings. It takes two parameters and checks only that the port is an
 * integer from 1 to 65535. On success it writes the address, then the port, and then calls
 * EventProcessor.UpdateGoAutoSwitchGoBinary. The reply reports success or an invalid-input error
 * in human text or JSON-RPC form.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.eventengine.EventProcessor;

import org.json.JSONObject;

public class Command_Display_Control_IP_Set implements ICommand {

    @Override
    public String getName() {
        return "Display:Control:IP:Set";
    }

    @Override
    public String getDescription() {
        return "Sets the Display Control IP address and port";
    }

    @Override
    public String getFingerprint() {
        return "Display:Control:IP:Set";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Control:IP:Set"); sb.append("\n");
        sb.append("    Sets the Display Control IP Address and Port"); sb.append("\n");

        String help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        
        String result = "";

        // Any count other than two, or a null array, returns an empty string and changes nothing.
        if (params != null && params.length == 2) {
            // The address string is stored as given; no format check is made on it, so any text is
            // accepted as long as the port is valid.
            String ip = params[0];
            String port = params[1];
            
            int iport = 0;
            boolean valid = true;
            try {
                iport = Integer.parseInt(port);
                // Port 0, negative ports and values above 65535 such as 70000 are rejected, as is
                // text that does not parse.
                if (iport <= 0 || iport > 65535) {
                    valid = false;
                }
            } catch (NumberFormatException e) {
                iport = 0;
                valid = false;
            }

            if (valid) {
                Context.devicestate.displaySettings.setIpAddr(ip);
                Context.devicestate.displaySettings.setIpPort(iport);
                // Called only after both settings are written, so it runs with the new address and
                // port already in place.
                EventProcessor.UpdateGoAutoSwitchGoBinary();
            }

            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                if (valid) {
                    result = String.format("Success");
                } else {
                    result = "Error: Invalid IP or Port";
                }
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("jsonrpc", "2.0");
                if (valid) {
                    jobj.put("result", jresult);
                    jresult.put("success", true);
                } else {
                    // A rejected input gets the error string "Not Configured" in JSON, while the
                    // human reply says the IP or port is invalid.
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
