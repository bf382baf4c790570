/*
 * Returns the input routed to matrix output 0 or 1, read from Context.devicestate.GetMatrix. The
 * static execute(int) validates the output number and returns -1 when it is out of range. The
 * command-stream execute parses the one parameter, treats a negative return as failure, and
 * formats either the input or a Command Failure reply.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Display_Matrix_Get implements ICommand {



    @Override
    public String getName() {
        return "Display:Matrix:Get";
    }

    @Override
    public String getDescription() {
        return "Return the Matrix Set";
    }

    @Override
    public String getFingerprint() {
        return "Display:Matrix:Get";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Matrix:Get <output>\n");
        sb.append("    output - 0 = HDBaseT\n");
        sb.append("            1 = HDMI\n");
        sb.append("    returns input channel\n");

        String help = sb.toString();
        return help;
    }


    /**
     * Raw Command Implementation
     * @param output output number, 0 or 1
     * @return the input routed to the output, or -1 for an invalid output
     */
    public static int execute(int output) {
        // -1 marks failure; the command-stream execute treats any negative value as invalid.
        int retval = -1;

        if (output >= 0 && output <= 1) {
            retval = Context.devicestate.GetMatrix(output);
        }

        return retval;
    }


    @Override
    public String execute(StreamContext context, String[] params) {
        boolean valid = false;
        String result ="";

        if (params != null && params.length == 1) {
            // Starts at -1 so that a non-numeric parameter reaches execute as an invalid output
            // and fails there.
            int output = -1;

            try {
                output = Integer.parseInt(params[0]);
            } catch (NumberFormatException nfe) {

            }

            int ret = execute(output);
            // A negative value returned by GetMatrix is also reported as a failure, because only
            // values of 0 or more set valid.
            if (ret >= 0) {
                valid = true;

                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    // For example, output 1 routed from input 3 gives "input = 3".
                    result = String.format("input = %d", ret);
                } else if ( context.mode_output == StreamContext.OutputMode.JSON) {

                    JSONObject jobj = new JSONObject();
                    JSONObject jresult = new JSONObject();
                    jobj.put("jsonrpc", "2.0");
                    jobj.put("result", jresult);
                    jresult.put("input", ret);

                    if (context.pretty == true) {
                        result = jobj.toString(3);
                    } else {
                        result =jobj.toString();
                    }
                }
            }

        }
        // Reached for a null array, a count other than one, or an unparsable or out-of-range
        // output. HUMAN and JSON modes both report Command Failure, and other modes get an empty
        // string.
        if (valid == false) {
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = String.format("Command Failure");
            } else if ( context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("jsonrpc", "2.0");
                jobj.put("error", "Command Failure");
                if (context.pretty == true) {
                    result = jobj.toString(3);
                } else {
                    result =jobj.toString();
                }
            }
        }
        return result;
    }
}
