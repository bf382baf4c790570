/*
 * Implements the Display:BYOD:Kick command, which asks the shared reflector to disconnect BYOD
 * clients. The stream entry point accepts only an empty or null parameter list, calls the static
 * execute, and replies in human text or as a JSON-RPC 2.0 object.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Display_BYOD_Kick implements ICommand {

    @Override
    public String getName() {
        return "Display:BYOD:Kick";
    }

    @Override
    public String getDescription() {
        return "Disconnects all existing BYOD clients";
    }

    @Override
    public String getFingerprint() {
        return "Display:BYOD:Kick";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:BYOD:Kick"); sb.append("\n");
        return sb.toString();
    }

    /**
     * Always returns true, because the outcome of KickBYOD is not checked.
     */
    public static boolean execute() {
        boolean result = true;
        Context.reflector.KickBYOD();        
        return result;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        
        // A null array is treated like an empty one and runs the kick; only a non-empty list is
        // rejected.
        if (params != null && params.length != 0) {
            // incorrect number of parameters
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            } else {
                // This is JsonRpc
                JSONObject jresponse = new JSONObject();
                try {
                    jresponse.put("jsonrpc", "2.0");
                    JSONObject jerror = new JSONObject();
                    jresponse.put("error", jerror);
                    // Error code -2 marks the wrong-parameter-count case in the JSON-RPC error
                    // object.
                    jerror.put("code", -2);
                    jerror.put("message", "Incorrect number of parameters");
                } catch (JSONException e) {
                    
                }
                result = jresponse.toString();
            }
        } else {
            // The kick runs before the reply is built, and the reply reports success whatever
            // execute returns.
            execute();
            
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = String.format("success");
            } else {
                // Any output mode other than human, not only JSON, gets this JSON-RPC reply, and
                // it is always on one line because pretty is not consulted.
                JSONObject jresponse = new JSONObject();
                try {
                jresponse.put("jsonrpc", "2.0");
                JSONObject jresult = new JSONObject();
                jresponse.put("result", jresult);
                jresult.put("success", true);
                } catch (JSONException e) {}
                result = jresponse.toString();
            }
        }
        
        return result;

    }

}
