/*
 * Stores the no-signal timeout in seconds in the shared Context.devicestate, with 0 described in
 * the help as no timeout. The static execute takes an int directly; the instance execute parses
 * one stream parameter and on success returns an empty string, since nothing is assigned to the
 * result on that path.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

public class Command_SetNoSignalTimeout implements ICommand
{
    @Override
    public String getName()
    {
        return "SetNoSignalTimeout";
    }

    @Override
    public String getDescription()
    {
        return "Set the timeout value in seconds";
    }

    @Override
    public String getFingerprint()
    {
        return "SetNoSignalTimeout <value [>= 0]>";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SetNoSignalTimeout <value>\n");
        sb.append("    value - 0  = No Timeout\n");
        sb.append("            >0 = Amount in seconds to wait before turning off display\n");
        String help = sb.toString();
        return help;
    }

    static public void execute(int value)
    {
        if (value >= 0)
        {
            Context.devicestate.SetNoSignalTimeout(value);
        }
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        if (params != null && params.length == 1) {
            int value = 1;

            // Extract the parameters
            try {
                // parseUnsignedInt throws on "-5", but "3000000000" parses to the negative int
                // -1294967296, which the check below rejects with "Command FAILED".
                value = Integer.parseUnsignedInt(params[0]);

                if (value >= 0 )
                {
                    Context.devicestate.SetNoSignalTimeout(value);
                }
                else
                {
                    result = "Command FAILED";
                }
            }
            catch (NumberFormatException e) {
                result = String.format("Command FAILED");
            }
        }

        return result;
    }
}
