/*
 * Answers Display:Input:Minimal:Get with the bare active input number from
 * Context.devicestate.inputactive. The number can be preceded by a caller-supplied prefix, and no
 * JSON wrapping is applied in any output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

public class Command_Display_Input_Minimal_Get implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:Minimal:Get";
    }

    @Override
    public String getDescription() {
        return "Return the active input with minimal output parsing";
    }

    @Override
    public String getFingerprint() {
        return "Display:Input:Minimal:Get [prefix]";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:Minimal:Get [prefix]\n");
        sb.append("    prefix : [optional] will prefix the response for potential keying\n");
        sb.append("\n");
        sb.append("    returns the active input with minimal output parsing\n");

        String help = sb.toString();
        return help;
    }


    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";

        // Zero or one parameter is accepted. A null array or two or more parameters return an
        // empty string.
        if (params != null && params.length <= 1) {
            int channel = Context.devicestate.inputactive;

            if (params.length == 0) {
                result = String.format("%d", channel);
            } else {
                String prefix = params[0];
                // The prefix and channel are joined by one space, so prefix "in" with input 3
                // gives "in 3".
                result = String.format("%s %d", prefix, channel);
            }
        }

        return result;
    }
}
