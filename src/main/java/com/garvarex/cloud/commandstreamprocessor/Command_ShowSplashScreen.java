/*
 * Switches the active input to the splash screen by sending the internal command "Input ODROID"
 * through Command_InternalCommand. The static execute overloads serve callers outside a stream,
 * the no-argument form waiting for the reply, and return the internal command's raw result. The
 * instance execute accepts no parameters and wraps the outcome in HUMAN text or a JSON-RPC style
 * reply with a fixed channel number.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_ShowSplashScreen implements ICommand
{
    @Override
    public String getName() { return "ShowSplashScreen";}
    @Override
    public String getDescription() { return "Changes the active input to the Splash Screen";};
    @Override
    public String getFingerprint() { return "ShowSplashScreen";};

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("ShowSplashScreen\n");
        return sb.toString();
    }

    static public String execute()
    {
        return execute(true);
    }

    public static String execute(boolean waitforresponse)
    {
        String schan = "";
        String result = "";

        //
        // Channel name
        //
        schan = "ODROID";

        // Do the translation
        String newcommand = String.format("Input %s", schan);
        Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
        com1.setWaitForResponse(waitforresponse);
        result = com1.execute(null, null);

        return result;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // Any parameter at all is an error, reported in JSON with code -2; a null array skips both
        // branches and returns an empty string.
        if (params != null && params.length != 0) {
            // Incorrect number of parameters
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            } else {
                JSONObject jresponse = new JSONObject();

                try {
                    jresponse.put("jsonrpc", "2.0");

                    JSONObject jerror = new JSONObject();
                    jresponse.put("error", jerror);

                    jerror.put("code", -2);
                    jerror.put("message", "Incorrect number of parameters");
                }
                catch (JSONException e) {
                    // Do Nothing
                }

                // This reply ignores the pretty flag and is always compact.
                result = jresponse.toString();
            }
        }

        if (params != null && params.length == 0) {
            int channel = 4;
            String schan = "ODROID";

            // Do the translation
            String newcommand = String.format("Input %s", schan);
            Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
            result = com1.execute(context, params);

            // Success is judged only by the internal reply not being "Command FAILED" in any
            // letter case; any other text, including an empty one, counts as success.
            if (!result.equalsIgnoreCase("Command FAILED")) {
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    // The reported channel is the constant 4 set above, not a value read back from
                    // the device, so the HUMAN reply is always "channel = 4".
                    result = String.format("channel = %d", channel);
                }
                else {
                    JSONObject jresponse = new JSONObject();

                    try {
                        jresponse.put("jsonrpc", "2.0");

                        JSONObject jresult = new JSONObject();
                        jresponse.put("result", jresult);

                        // The JSON success reply holds "jsonrpc": "2.0" and a "result" object with
                        // "channel": 4.
                        jresult.put("channel", channel);
                    }
                    catch (JSONException e) {
                        // Do Nothing
                    }

                    result = jresponse.toString();
                }
            }
            else {
                // Command failed
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    result = "Invalid channel value";
                }
                else {
                    JSONObject jresponse = new JSONObject();

                    try {
                        jresponse.put("jsonrpc", "2.0");

                        JSONObject jerror = new JSONObject();
                        jresponse.put("error", jerror);

                        // A failed switch is reported with code -1, distinct from the -2 used for
                        // a wrong parameter count.
                        jerror.put("code", -1);
                        jerror.put("message", "Invalid channel value");
                    }
                    catch (JSONException e) {
                        // Do Nothing
                    }

                    result = jresponse.toString();
                }
            }
        }

        return result;
    }
}
