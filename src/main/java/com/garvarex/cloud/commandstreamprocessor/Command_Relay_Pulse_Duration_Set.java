/*
 * Implements the "Relay:PulseDuration:Set" command: execute takes exactly one parameter, parses it
 * as a whole number of seconds, and passes it to the shared Context.devicestate when it lies
 * between 1 and 60 inclusive. The reply follows the stream context's output mode, plain text for
 * HUMAN or a JSON object for JSON, and the context's pretty flag chooses indented or compact JSON.
 * The name, description, fingerprint and help methods return fixed text used by listings and help.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Relay_Pulse_Duration_Set implements ICommand
{
    @Override
    public String getName()
    {
        return "Relay:PulseDuration:Set";
    }

    @Override
    public String getDescription()
    {
        return "Set the duration of the relay pulse[ 1 - 60 seconds ]";
    }

    @Override
    public String getFingerprint()
    {
        return "Relay:PulseDuration:Set [1 - 60]";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Relay:PulseDuration:Set <duration>\n");
        sb.append("    duration :  [1 - 60]\n");
        sb.append("    returns [0 | 1]\n");
        String help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // Null params or any count other than one skip parsing and go to the "Incorrect number of
        // parameters" reply at the bottom.
        if (params != null && params.length == 1) {
            boolean validDuration = false;

            // Extract the parameters
            int duration = 0;
            try {
                // A non-numeric value such as "abc" throws here and leaves validDuration false; a
                // number must also fall in 1 to 60, so "0" and "61" are rejected the same way.
                duration = Integer.parseInt(params[0]);
                if (duration >= 1 && duration <= 60) {
                    validDuration = true;
                }
            }
            catch (NumberFormatException e) {
                // Do Nothing
            }

            // Execute the command based on the parameters
            if (validDuration) {
                Context.devicestate.SetRelayPulseDuration(duration);
                // The device-state call returns no status, so the reply reports success whenever
                // the duration passed validation.
                boolean response = true;

                // Assemble the response
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    // Create human response
                    StringBuffer sb = new StringBuffer();
                    if (response) {
                        sb.append("Success");
                    }
                    else {
                        sb.append("Failed");
                    }

                    result = sb.toString();
                }
                else if (context.mode_output == StreamContext.OutputMode.JSON) {
                    // Create JSON Response

                    // {
                    //     "result": {
                    //         "success": true | false
                    //     }
                    // }

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    jobj.put("result", jresult);
                    jresult.put("success", response);

                    if (context.pretty) {
                        // An indent factor of 3 makes JSONObject spread the reply over several
                        // lines with three spaces per nesting level; the form below is a single
                        // line.
                        result = jobj.toString(3);
                    } else {
                        result = jobj.toString();
                    }
                }
            }
            else {
                // Format the 'command failed' response

                // Assemble the response
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    // Create human response
                    StringBuffer sb = new StringBuffer();
                    if ( ! validDuration ) {
                        sb.append("Command FAILED Invalid Duration");
                    }

                    result = sb.toString();
                }
                else if (context.mode_output == StreamContext.OutputMode.JSON) {
                    // Create JSON Response

                    // {
                    //     "jsonrpc": "2.0",
                    //     "error": "Command Failure reason ..."
                    // }

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    // The failure reply carries a "jsonrpc" member and a plain string "error"
                    // member, unlike the nested "result" object of the success reply.
                    jobj.put("jsonrpc", "2.0");
                    if ( ! validDuration ) {
                        jobj.put("error", "Command Failure Invalid duration");
                    }

                    if (context.pretty) {
                        result = jobj.toString(3);
                    } else {
                        result = jobj.toString();
                    }
                }
            }
        }
        else {
            // Incorrect number of parameters
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            }
            else {
                // Every mode other than HUMAN gets the JsonErrObject reply here, while the
                // branches above test for JSON explicitly.
                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }

        return result;
    }
}
