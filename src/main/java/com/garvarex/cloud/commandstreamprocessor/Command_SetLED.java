/*
 * Drives the front panel LEDs by building the internal command "SetLED <led> on|off" and sending
 * it through Command_InternalCommand without waiting for a reply. The static execute serves
 * callers outside a stream and does nothing for out-of-range input; the instance execute parses
 * two stream parameters, checks the same ranges, and returns the internal command's result or
 * "Command FAILED".
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_SetLED implements ICommand
{
    @Override
    public String getName()
    {
        return "SetLED";
    }

    @Override
    public String getDescription()
    {
        return "Modify the front panel LEDs";
    }

    @Override
    public String getFingerprint()
    {
        return "SetLED <LED [0-5]> <value [0, 1]>";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SetLED <LED [0-5]> <value [0, 1]>\n");
        sb.append("    LED - Must by in the range of 0 to 5\n");
        sb.append("          0 = USB-C\n");
        sb.append("          1 = DisplayPort\n");
        sb.append("          2 = HDMI-1\n");
        sb.append("          3 = HDMI-2\n");
        sb.append("          4 = BYOD\n");
        sb.append("          5 = ALL\n");
        sb.append("    value - 0 = off, 1 = on\n");
        String help = sb.toString();
        return help;
    }

    static public void execute(int led, int value)
    {
        if (led >= 0 && led <= 5 && value >= 0 && value <= 1)
        {
            // For led 5 and value 0 the command sent is "SetLED 5 off".
            String newcommand = String.format("SetLED %d %s", led, value == 1 ? "on" : "off");
            Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
            com1.setWaitForResponse(false);
            com1.execute(null,null);
        }
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // Null params or a count other than two give an empty result.
        if (params != null && params.length == 2) {
            int led = 4;
            int value = 1;
            boolean valid = true;

            // Extract the parameters
            try {
                // Each check runs only while valid is still true, so a LED outside 0 to 5 stops
                // the value from being parsed at all; the starting values of led and value are
                // replaced before they are used.
                if (valid) {
                    led = Integer.parseUnsignedInt(params[0]);
                    if (led >= 0 && led <= 5) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                }

                if (valid) {
                    value = Integer.parseUnsignedInt(params[1]);
                    if (value >= 0 && value <= 1) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                }

                // Execute the command based on the parameters
                if (valid) {
                    String newcommand = String.format("SetLED %d %s", led, value == 1 ? "on" : "off");
                    Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                    // With waiting turned off, the result is whatever Command_InternalCommand
                    // returns for a request it does not wait on.
                    com1.setWaitForResponse(false);
                    result = com1.execute(context, params);
                }
                else {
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
