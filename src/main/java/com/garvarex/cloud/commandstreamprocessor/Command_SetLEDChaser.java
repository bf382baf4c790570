/*
 * Starts or stops the front panel LED chaser through the internal command "LEDChaser". The
 * one-argument static execute uses a period of 100 ms, the two-argument one checks state and
 * period and sends the command without waiting, and the instance execute parses stream parameters
 * and reports the boolean outcome as "Success" or "Command FAILED".
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_SetLEDChaser implements ICommand
{
    @Override
    public String getName()
    {
        return "SetLEDChaser";
    }

    @Override
    public String getDescription()
    {
        return "Put the front panel LEDs into 'working' mode";
    }

    @Override
    public String getFingerprint()
    {
        return "SetLEDChaser <on | off> <period [ms]>";
    }

    @Override
    public String getHelp()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("SetLEDChaser <state> <period>\n");
        sb.append("    state : on | off\n");
        sb.append("    period : 1 - 1000 ms\n");
        String help = sb.toString();
        return help;
    }

    static public boolean execute(String state)
    {
        boolean retval = false;

        retval = execute(state, 100);

        return retval;
    }

    static public boolean execute(String state, int period)
    {
        boolean retval = false;

        if (state != null && (state.equalsIgnoreCase("on") || state.equalsIgnoreCase("off")))
        {
            // The period must be 1 to 1000 even for "off", so "off 0" is rejected although the
            // period is not sent.
            if  ( period >= 1 && period <= 1000)
            {
                String newcommand = "";

                // The state string keeps its original case, so "ON 250" sends "LEDChaser ON 250".
                if (state.equalsIgnoreCase("on"))
                    newcommand = String.format("LEDChaser %s %d", state, period);
                else
                    newcommand = String.format("LEDChaser off");

                Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                com1.setWaitForResponse(false);
                com1.execute(null, null);

                retval = true;
            }
        }

        return retval;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // Null params or a wrong count return an empty string; with one parameter the period stays
        // at 100.
        if (params != null && (params.length == 1 || params.length == 2)) {
            boolean valid = true;
            int period = 100;

            // Extract the parameters
            try {
                if (params.length == 2)
                    period = Integer.parseInt(params[1]);

                valid = execute(params[0], period);

                if (valid) {
                    result = String.format("Success");
                }
                else {
                    result = String.format("Command FAILED");
                }
            }
            catch (NumberFormatException e) {
                result = String.format("Command FAILED");
            }
        }

        return result;
    }
}
