/*
 * Implements the CEC:Trig command, which sends a display on or off request over CEC to one of two
 * outputs. The stream entry point expects two integers, an output of 0 or 1 and a mode of 0 or 1,
 * maps the mode to the word on or off, and calls the static execute. That method builds a TrigCEC
 * text command with the output number folded into the command word. It sends the command through
 * Command_InternalCommand without waiting for a response, and treats any reply other than command
 * FAILED as success.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_CEC_TrigCEC implements ICommand {


    static final String option[] = {"on", "off"};

    @Override
    public String getName() {
        return "CEC:Trig";
    }

    @Override
    public String getDescription() {
        return "CEC command to turn display on/off";
    }

    @Override
    public String getFingerprint() {
        // The fingerprint shows on or off, but execute parses the mode as an integer 0 or 1, as
        // the help text states.
        return "CEC:Trig <output> <on or off>";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("CEC:Trig <output> <mode> "); sb.append("\n");
        sb.append("    output  = < 0| 1> HDBaseT = 0, HDMI = 1"); sb.append("\n");
        sb.append("    mode = <0 | 1> Off = 0, On = 1"); sb.append("\n");
        sb.append("    turns display on/off"); sb.append("\n");
        help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        boolean response = false;
        boolean valid = false;

        int output = 0;
        int mode = 0;
        
        // Exactly two parameters are required; any other count, or a null array, goes to the
        // separate "Incorrect number of parameters" reply at the end.
        if (params != null && params.length == 2) {
            try {
                output = Integer.parseInt(params[0]);
                mode = Integer.parseInt(params[1]);
            } catch (NumberFormatException e) {
                // Setting output to -1 makes the range check below fail whenever either parameter
                // is not an integer, even when only the mode failed to parse.
                output = -1;
            }
            if ((output == 0 || output == 1) && (mode == 0 || mode == 1)) {
                valid = true;
            }

            if (valid) {
                // Mode 1 becomes "on" and mode 0 becomes "off", so output 1 with mode 0 sends
                // "TrigCEC1 off".
                response = Command_CEC_TrigCEC.execute(output, (mode == 1) ? "on" : "off");
                // store the reponse
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    StringBuffer sb = new StringBuffer();
                    if (response) {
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
                    if (context.pretty) {
                        result = jobj.toString(3);
                    } else {
                        result = jobj.toString();
                    }
                }
            } else {
                // store an error
                if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("Command FAILED");
                    result = sb.toString();
                } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                    JSONObject jobj = new JSONObject();
                    JSONObject jerror = new JSONObject();
                    jobj.put("error", jerror);
                    jerror.put("success", false);
                    if (context.pretty) {
                        result = jobj.toString(3);
                    } else {
                        result = jobj.toString();
                    }
                }
            }
        } else {
            // store an error
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            } else {
                // Any output mode other than human, not only JSON, gets its error text from
                // JsonErrObject.
                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }
        return result;
    }

    public static boolean execute(int output, String option) {
        boolean retVal;

        retVal = false;
        String res = null;
        // The output number is written directly after TrigCEC with no space, and the option
        // follows a single space; output 0 with "on" gives "TrigCEC0 on".
        String str = String.format("TrigCEC%d %s", output, option);
        Command_InternalCommand com1 = new Command_InternalCommand(str);
        // Response waiting is switched off before execute, so the success check below relies on
        // whatever execute returns in that mode.
        com1.setWaitForResponse(false);
        Context.log.info("Commnad: " +str);
        res = com1.execute(null, null);
        res = res.trim();
        // Success means the trimmed reply is not "command FAILED" in any letter case.
        if (res != null && (!res.equalsIgnoreCase("command FAILED"))) {
            retVal = true;    
        }
        return retVal;
    }

}
