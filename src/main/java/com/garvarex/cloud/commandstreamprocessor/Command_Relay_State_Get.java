/*
 * Implements "Relay:State:Get": execute expects one parameter naming relay 0 or 1, reads that
 * relay's state from the shared Context.devicestate and reports it in the output mode set on the
 * stream context. A true state is shown as "open" and false as "close" in HUMAN mode, while JSON
 * mode returns the raw boolean. Bad relay numbers and wrong parameter counts produce error replies
 * without touching device state.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Relay_State_Get implements ICommand
{
    @Override
    public String getName()
    {
        return "Relay:State:Get";
    }

    @Override
    public String getDescription()
    {
        return "Return the State of the relay [ open/close ]";
    }

    @Override
    public String getFingerprint()
    {
        return "Relay:State:Get [0, 1]";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Relay:State:Get <relay>\n");
        sb.append("    relay : [0 | 1]\n");
        sb.append("    returns state\n");
        String help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        boolean valid = false;
        int input = 0;

        if (params != null && params.length == 1) {
            //
            // Parameter 0 : Relay
            //
            try {
                // "abc" throws and "2" parses but fails the range test; both leave valid false and
                // lead to the failure reply below.
                input = Integer.parseInt(params[0]);
                if (input >= 0 && input <= 1) {
                    valid = true;
                }
            }
            catch (NumberFormatException e) {
                // Do Nothing
            }

            if (valid) {
                // Only reached with input 0 or 1, so the device state is queried only for those
                // two relays.
                boolean state = Context.devicestate.GetRelayState(input);


                // Assemble the response
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    // Create human response
                    StringBuffer sb = new StringBuffer();
                    String value = "";

                    // For relay 1 with a true state this builds "Relay 1 is open".
                    sb.append("Relay " + input + " is " + (state ? "open" : "close"));

                    result = sb.toString();
                }
                else if (context.mode_output == StreamContext.OutputMode.JSON) {
                    // Create JSON Response

                    // {
                    //     "result": {
                    //         "state": true | false
                    //     }
                    // }

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    // The boolean goes into the JSON as is, so relay 0 with a false state gives
                    // {"result":{"state":false}}.
                    jresult.put("state", state);
                    jobj.put("result", jresult);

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
                    sb.append("Command FAILED Invalid relay");

                    result = sb.toString();
                }
                else if (context.mode_output == StreamContext.OutputMode.JSON) {
                    // Create JSON Response

                    // {
                    //     "error": {
                    //         "success": false
                    //     }
                    // }

                    JSONObject jobj = new JSONObject();
                    JSONObject jerror = new JSONObject();
                    // This failure reply nests a "success": false flag under "error", a different
                    // shape from the string error used by the set commands.
                    jobj.put("error", jerror);
                    jerror.put("success", false);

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
