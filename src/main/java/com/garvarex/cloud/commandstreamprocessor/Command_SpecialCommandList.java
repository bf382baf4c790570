/*
 * Lists the commands registered in the stream context or shows one command's fingerprint. With no
 * parameters it prints each command not marked hidden as a right-aligned name and its trimmed
 * description; with one parameter it searches the same list case-insensitively by name.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;

public class Command_SpecialCommandList implements ICommand
{
    @Override
    public String getName()
    {
        // Both branches return "?", so the name is the same for every model.
        if ( Context.model == Product.Model.SW510W )
        {
            return "?";
        }
        else
        {
            return "?";
        }
    }

    @Override
    public String getDescription() { return "This list";};

    @Override
    public String getFingerprint()
    {
       return getName() + " [command]";
    }

    @Override
    public String getHelp()
    {
        String help = "";

        help = getName()+"\n";
        help += "\n";
        help += "   List the commands\n";

        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String output = "Command Failed\n";

        if ( params.length == 0)
        {
            // Output the list of commands
            StringBuffer sb = new StringBuffer();
            sb.append(String.format("\n"));
            sb.append(String.format("Commands Listing\n"));
            sb.append("----------------------------------------------------------------\n");

            for (StreamContext.CommandNode node : context.commands)
            {
                if (node.hidden == false) {
                    ICommand com1 = node.command;
                    String description = com1.getDescription().trim();
                    // %27s pads each name on the left to 27 characters, so descriptions line up in
                    // one column for names up to that length.
                    sb.append(String.format("%27s - %s\n", com1.getName(), description));
                }
            }

            output = sb.toString();
        }
        else if (params.length == 1)
        {
            // Output the fingerprint of one command
            String command = params[0];

            // The loop does not stop at a match, so the last matching command wins; hidden
            // commands are found here too, and with no match or more than one parameter the reply
            // stays "Command Failed\n".
            for (StreamContext.CommandNode node : context.commands)
            {
                ICommand com1 = node.command;

                if ( com1.getName().equalsIgnoreCase(command))
                {
                    output = com1.getFingerprint();
                }
            }
        }

        return output;
    }
}
