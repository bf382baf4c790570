/*
 * Reports whether HDCP is on for one of inputs 0 to 3 by reading
 * Context.devicestate.GetInputHDCPState. execute first logs the raw parameters, then validates the
 * single input number, then formats the state for HUMAN or JSON output. A parameter-count check
 * runs last and replaces the earlier reply when the count is wrong.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Display_Input_HDCPSTate_Get implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:HDCP:State:Get";
    }

    @Override
    public String getDescription() {
        return "Get the state of HDCP on an input  on / off";
    }

    @Override
    public String getFingerprint() {

        return "Display:Input:HDCP:State:Get[on, off, tog]";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:HDCP:State:Get <input>\n");
        sb.append("    input : Input Channel #\n");
        sb.append("               0 = USB-C\n");
        sb.append("               1 = DisplayPort\n");
        sb.append("               2 = HDMI-3\n");
        sb.append("               3 = HDMI-4\n");
        sb.append("    returns [true | false]\n");

        String help = sb.toString();
        return help;
    }


    /**
     * Get the State of HDCP on an Input
     */
    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        boolean valid = false;
        int input = 0;

        // Every call logs the parameter count and each parameter, including ones that are later
        // rejected.
        if (params != null) {
            Context.log.info("Number of params: " + params.length + "Contents: ");

            for (String param : params) {
                Context.log.info("Param: " + param);
            }
        }

        // The input is valid only for exactly one integer in 0..3. A non-numeric value is caught
        // and leaves valid false, so "4" and "x" both fall to the failure reply.
        if (params != null && params.length == 1) {
            try {
                input = Integer.parseInt(params[0]);
                if (input >= 0 && input <=3) {
                    valid = true;
                }
            } catch (NumberFormatException e) {

            }
        }

        if (valid) {
            boolean state = Context.devicestate.GetInputHDCPState(input);

            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                StringBuffer sb = new StringBuffer();
                String value = "";
                // Human reply example: input 2 with HDCP enabled gives "HDCP on input 2 on".
                sb.append("HDCP on input " + input + " " + (state == true ? "on" : "off"));
                result = sb.toString();
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {

                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                // The JSON reply holds only result.state as a boolean and has no jsonrpc field.
                jresult.put("state", state);
                jobj.put("result", jresult);
                if (context.pretty == true) {
                    result = jobj.toString(3);
                } else {
                    result =jobj.toString();
                }
            }



        } else {
            // Reached both for a bad value and for a wrong parameter count. In the second case the
            // block below replaces this text.
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                StringBuffer sb = new StringBuffer();
                sb.append("Command FAILED Invalid input");
                result = sb.toString();
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {

                JSONObject jobj = new JSONObject();
                JSONObject jerror = new JSONObject();
                jobj.put("error", jerror);
                jerror.put("success", false);
                if (context.pretty == true) {
                    result = jobj.toString(3);
                } else {
                    result =jobj.toString();
                }
            }

        }

        // Runs after the other branches so that a missing or extra parameter always yields the
        // count error. In any non-HUMAN mode that error is built by JsonErrObject.
        if (params == null || params.length != 1) {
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
