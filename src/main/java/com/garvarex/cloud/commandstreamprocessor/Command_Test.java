/*
 * Runs the internal "Version" command through Command_InternalCommand, passing along the stream
 * context and parameters, and returns its reply unchanged; parameters given to Test are forwarded
 * rather than checked.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_Test implements ICommand
{
    @Override
    public String getName() { return "Test";};
    @Override
    public String getDescription() { return "It's a test";};
    @Override
    public String getFingerprint() { return "Test";};
    @Override
    public String getHelp()
    {
        String help = "Test\n";
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        Command_InternalCommand com1 = new Command_InternalCommand("Version");
        result = com1.execute(context, params);

        return result;
    }
}
