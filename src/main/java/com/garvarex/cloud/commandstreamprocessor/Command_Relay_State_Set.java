/*
 * Implements "Relay:State:Set": execute takes a relay number and a state, each of which must parse
 * as 0 or 1, and when both are valid writes the state to the shared Context.devicestate as a
 * boolean. Every request with two parameters is logged before any validation, so rejected input
 * also appears in the log. Replies follow the stream context's output mode, HUMAN text or a JSON
 * object that is indented when the pretty flag is set, and invalid parameters yield messages
 * naming which value was rejected.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Relay_State_Set implements ICommand
{
    @Override
    public String getName()
    {
        return "Relay:State:Set";
    }

    @Override
    public String getDescription()
    {
        return "Set the state of the relay [ open/close ]";
    }

    @Override
    public String getFingerprint()
    {
        return "Relay:State:Set [0, 1]";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Relay:State:Set <relay> <state>\n");
        sb.append("    relay :  [0 | 1]\n");
        sb.append("    state :  [0 | 1]\n");
        sb.append("    returns [0 | 1]\n");
        String help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // Null params or a count other than two skip parsing and go to the "Incorrect number of
        // parameters" reply.
        if (params != null && params.length == 2) {
            // The raw strings are logged, so a request like "7 x" is logged even though it is
            // rejected below.
            Context.log.info("Execute Relay State set for relay:" + params[0] + " state: " + params[1]);
            boolean validInput = false;
            boolean validState = false;

            // Extract the parameters
            int input = 0;
            int state = 0;
            // Each parameter is parsed in its own try block, so a relay that fails to parse does
            // not stop the state from being checked.
            try {
                input = Integer.parseInt(params[0]);
                if (input >= 0 && input <= 1) {
                    validInput = true;
                }
            }
            catch (NumberFormatException e) {
                // Do Nothing
            }

            try {
                state = Integer.parseInt(params[1]);
                if (state >= 0 && state <= 1) {
                    validState = true;
                }
            }
            catch (NumberFormatException e) {
                // Do Nothing
            }

            // Execute the command based on the parameters
            if (validInput && validState) {
                // The state integer becomes a boolean here, so "1 0" calls SetRelayState(1, false)
                // and "0 1" calls SetRelayState(0, true).
                Context.devicestate.SetRelayState(input, state==1);
                // No status comes back from the device state, so a validated request is reported
                // as a success.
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
                    // Both checks run independently, so when both values are bad the two messages
                    // are appended back to back with no separator, giving "Command FAILED Invalid
                    // relayCommand FAILED Invalid state".
                    if ( ! validInput ) {
                        sb.append("Command FAILED Invalid relay");
                    }
                    if ( ! validState ) {
                        sb.append("Command FAILED Invalid state");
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
                    jobj.put("jsonrpc", "2.0");
                    // JSONObject.put replaces an existing key, so when both values are invalid the
                    // "error" member ends up holding only the state message.
                    if ( ! validInput ) {
                        jobj.put("error", "Command Failure Invalid relay");
                    }
                    if ( ! validState ) {
                        jobj.put("error", "Command Failure Invalid state");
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
                // Every mode other than HUMAN gets the JsonErrObject form of the parameter-count
                // error.
                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }

        return result;
    }
}
