/*
 * Looks up another registered command by name and returns that command's own detailed help text.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_Help implements ICommand {

	@Override
	public String getName()
	{
		return "Help";
	}
	
	@Override
	public String getDescription()
	{
		return "More detailed help on a specific command";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Help [command]";
	}

	@Override
	public String getHelp()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Help [command]\n");
		sb.append("More detailed help on a specific command\n");
		String help = sb.toString();
		return help;
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		// This failure text is returned when there is not exactly one argument or when no
		// registered name matches.
		String output = "Command Failed\n";

		if (params.length == 1)
		{
			String command = params[0];
			
			for (StreamContext.CommandNode node : context.commands)
			{
				ICommand com1 = node.command;
				
				// Names compare case-insensitively, so "misc:model:get" finds "Misc:Model:Get".
				// The loop never breaks, so if two nodes share a name, the last one's help is
				// returned.
				if (com1.getName().equalsIgnoreCase(command))
				{
					output = com1.getHelp();
				}
			}
		}
		
		return output;
	}

}
