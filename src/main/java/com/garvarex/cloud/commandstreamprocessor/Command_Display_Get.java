/*
 * Implements the Display:Get command, which reports whether the display is on according to the
 * shared device state. The stream entry point reads GetDisplayState and prints it as 1 or 0 in
 * human mode, or as a boolean state member in JSON. The static execute returns the same value to
 * callers.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Display_Get implements ICommand {


    @Override
    public String getName() {
        return "Display:Get";
    }

    @Override
    public String getDescription() {
        return "Get the state of the display";
    }

    @Override
    public String getFingerprint() {
        return "Display:Get";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Get"); sb.append("\n");
        sb.append("    returns - 0 = off"); sb.append("\n");
        sb.append("              1 = on"); sb.append("\n");
        help = sb.toString();
        return help;
    }

    /**
     * Returns GetDisplayState directly; the initial true is always overwritten.
     */
    public static boolean execute() {
        boolean retval = true;
        retval = Context.devicestate.GetDisplayState();
        return retval;
    }
    
    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        // Only an empty parameter list is answered; null or any parameters give an empty string.
        if (params != null && params.length == 0) {
            boolean value = true;
            // The device state holds the display state
            try {
                value = Context.devicestate.GetDisplayState();
            } catch (NumberFormatException e) {
                value = false;
            }
            
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                // True prints "1" and false prints "0", matching the help text.
                result = (value) ? "1" : "0";
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("result", jresult);
                jresult.put("state", value);
                if (context.pretty) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }
            }
        }
        return result;
    }


}
