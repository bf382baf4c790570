/*
 * Answers Display:Input:Get with the active input channel, read from
 * Context.devicestate.inputactive. The reply is either a bare number or a JSON-RPC 2.0 result. For
 * channel 4 the JSON form also carries the byod stream type.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

public class Command_Display_Input_Get implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:Get";
    }

    @Override
    public String getDescription() {
        return "Return the active input";
    }

    @Override
    public String getFingerprint() {
        return "Display:Input:Get";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:Get\n");
        sb.append("    returns the active input\n");
        String help = sb.toString();
        return help;
    }



    @Override
    public String execute(StreamContext context, String[] params) {

        String result = "";

        // Any parameter makes the command return an empty string, and so does a null parameter
        // array.
        if (params != null && params.length == 0) {
            /** Normal Command Processing **/
            int channel = Context.devicestate.inputactive;

            // HUMAN mode gives just the number, e.g. "2". An output mode other than HUMAN or JSON
            // leaves the result empty.
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = String.format("%d", channel);
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {

                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();

                jobj.put("jsonrpc", "2.0");
                jobj.put("result", jresult);

                jresult.put("input", channel);
                // Only channel 4 is tagged with a type. MIRACAST also adds the subtype string, and
                // any other StreamType value adds no type key.
                if (channel == 4) {
                    // Check and return BYOD Stream Type

                    DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();
                    if (byodst == DeviceState.StreamType.UNKNOWN) {
                        jresult.put("type", "unknown");
                    } else if (byodst == DeviceState.StreamType.AIRPLAY) {
                        jresult.put("type", "airplay");
                    } else if (byodst == DeviceState.StreamType.GOOGLECAST) {
                        jresult.put("type", "googlecast");
                    } else if (byodst == DeviceState.StreamType.MIRACAST) {
                        String subtype = Context.devicestate.byod.GetBYODStreamSubType();
                        jresult.put("type", "miracast");
                        jresult.put("subtype",subtype);
                    }
                }

                // The pretty flag indents the JSON by three spaces; without it the reply is a
                // single line.
                if (context.pretty == true) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }


            }

        } /** End of Normal Command Processing **/


        return result;
    }




}
