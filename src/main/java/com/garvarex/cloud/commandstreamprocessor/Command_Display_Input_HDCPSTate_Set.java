/*
 * Sets HDCP on or off for one of inputs 0 to 3 through Context.devicestate.SetInputHDCPState.
 * execute takes exactly two integer parameters: the input and a 0/1 state. Each is validated on
 * its own, and the change is applied only when both pass. The outcome is reported in HUMAN or JSON
 * form, and a final count check replaces the reply when the parameter count is not two.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Display_Input_HDCPSTate_Set implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:HDCP:State:Set";
    }

    @Override
    public String getDescription() {
        return "Turn HDCP on an input  on / off";
    }

    @Override
    public String getFingerprint() {

        return "Display:Input:HDCP:State:Set <input> <state>";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:HDCP:State:Set <input> <state>\n");
        sb.append("    input : Input Channel #\n");
        sb.append("               0 = USB-C\n");
        sb.append("               1 = DisplayPort\n");
        sb.append("               2 = HDMI-3\n");
        sb.append("               3 = HDMI-4\n");
        sb.append("    output = [0, 1]\n");
        sb.append("    returns [true | false]\n");

        String help = sb.toString();
        return help;
    }


    /**
     * Set the HDCP State on an Input to True or False
     */
    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";

        if (params != null && params.length == 2) {
            // Logged before validation, so rejected values also appear in the log.
            Context.log.info("Execute Display Input HDCP Set input:" + params[0] + " state: " + params[1]);

            boolean validInput = false;
            boolean validState = false;
            int input = 0;
            int state = 0;

            // Each value is parsed in its own try block, so an input that fails to parse does not
            // stop the state from being checked.
            try {
                input = Integer.parseInt(params[0]);
                if (input >= 0 && input <=3) {
                    validInput = true;
                }
            } catch (NumberFormatException e) {

            }

            try {
                state = Integer.parseInt(params[1]);
                if (state >= 0 && state <= 1) {
                    validState = true;
                }
            } catch (NumberFormatException e) {

            }

            if (validInput && validState) {
                // State 1 maps to true and 0 to false; for example, params ["2","1"] turn HDCP on
                // for input 2.
                Context.devicestate.SetInputHDCPState(input, (state == 1 ? true : false));

                // Output confirmation to CLI User as needed

                boolean response = true;

                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    StringBuffer sb = new StringBuffer();
                    if (response == true) {
                        sb.append("Success");
                    } else {
                        sb.append("Failed");
                    }
                    result = sb.toString();
                } else if (context.mode_output == StreamContext.OutputMode.JSON) {

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    jobj.put("result", jresult);
                    jresult.put("success", response);
                    if (context.pretty == true) {
                        result = jobj.toString(3);
                    } else {
                        result =jobj.toString();
                    }
                }



            } else {
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    StringBuffer sb = new StringBuffer();
                    // When input and state are both invalid, e.g. ["9","5"], both messages are
                    // appended back to back with no separator.
                    if (validInput == false) {
                        sb.append("Command FAILED Invalid input");
                    }
                    if (validState == false) {
                        sb.append("Command FAILED Invalid state");
                    }
                    result = sb.toString();
                } else if (context.mode_output == StreamContext.OutputMode.JSON) {

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    jobj.put("jsonrpc", "2.0");
                    // Both checks write the same "error" key, so when both values are invalid,
                    // JSONObject.put keeps only the later state message.
                    if (validInput == false) {
                        jobj.put("error", "Command Failure Invalid input");
                    }
                    if (validState == false) {
                        jobj.put("error", "Command Failure Invalid state");
                    }
                    if (context.pretty == true) {
                        result = jobj.toString(3);
                    } else {
                        result =jobj.toString();
                    }
                }

            }



        }

        // Runs last so that a missing or extra parameter gives the count error. For any count
        // other than two the block above is skipped, and result would otherwise stay empty.
        if (params == null || params.length != 2) {
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            } else {
                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }


        return result;
    }
}
