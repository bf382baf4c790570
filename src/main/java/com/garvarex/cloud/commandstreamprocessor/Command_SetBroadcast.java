/*
 * Turns debug broadcasting on or off by translating 0 or 1 into the internal command "Broadcast
 * on" or "Broadcast off" and running it through Command_InternalCommand. The static execute serves
 * callers without a stream context and discards the internal command's reply, while the instance
 * execute parses the stream parameter and returns that reply to the stream.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_SetBroadcast implements ICommand
{
    @Override
    public String getName()
    {
        return "SetBroadcast";
    }

    @Override
    public String getDescription()
    {
        return "Turn the Debug Broadcasting on / off";
    }

    @Override
    public String getFingerprint()
    {
        return "SetBroadcast <value [0, 1]>";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SetBroadcast <value>\n");
        sb.append("    value - 0 = off\n");
        sb.append("            1 = on\n");
        String help = sb.toString();
        return help;
    }

    static public void execute(int value)
    {
        // Values other than 0 or 1 are ignored, with nothing sent.
        if (value >= 0 && value <= 1)
        {
            if (value == 1)
            {
                // Turn on Broadcasting
                String newcommand = String.format("Broadcast on");
                Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                com1.execute(null, null);
            }
            else if (value == 0)
            {
                // Turn off Broadcasting
                String newcommand = String.format("Broadcast off");
                Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                com1.execute(null, null);
            }
        }
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // A null array or a count other than one returns the empty result unchanged.
        if (params != null && params.length == 1) {
            int value = 1;

            // Extract the parameters
            try {
                // parseUnsignedInt rejects a leading minus sign with NumberFormatException, so
                // "-1" lands in the catch below, while "2" parses and takes the else branch.
                value = Integer.parseUnsignedInt(params[0]);

                if (value == 1)
                {
                    // Turn on Broadcasting
                    String newcommand = String.format("Broadcast on");
                    Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                    // The internal command's reply becomes this command's result, so its success
                    // or failure text is what the stream sees.
                    result = com1.execute(context, params);
                }
                else if (value == 0)
                {
                    // Turn off Broadcasting
                    String newcommand = String.format("Broadcast off");
                    Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                    result = com1.execute(context, params);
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
