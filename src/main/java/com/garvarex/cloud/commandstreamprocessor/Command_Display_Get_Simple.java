/*
 * Implements the Display:Minimal:Get command, which returns the display state as the word on or
 * off plus a trailing space, followed by the first parameter if there is one. It never checks the
 * output mode and accepts any parameter count.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

public class Command_Display_Get_Simple implements ICommand {

    @Override
    public String getName() {
        return "Display:Minimal:Get";
    }

    @Override
    public String getDescription() {
        return "Get the Display on / off";
    }

    @Override
    public String getFingerprint() {
        return "Display:Minimal:Get [on, off]";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Minimal:Get <value>"); sb.append("\n");
        sb.append("    value - off = off"); sb.append("\n");
        sb.append("            on = on");sb.append("\n");
        help = sb.toString();
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";

        Context.log.info("Execute Display Simple Get ");
        DeviceState devicestate = Context.devicestate;
        if (devicestate.GetDisplayState()) {
            result = "on ";
        } else {
            result = "off ";
        }
        // With params {"x"} and the display on, the reply is "on x"; with no parameters it is "on
        // " with the trailing space kept.
        if (params != null && params.length > 0) {
            result += params[0];
        }        
        return result;
    }

}
