/*
 * Holds the state shared by the command processors and their commands: the reader and writer
 * wrapped around the raw streams, the output mode (JSON by default), the pretty flag and the
 * registered commands.
 */
package com.garvarex.cloud.commandstreamprocessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;
import java.util.List;

public class StreamContext
{
    public PrintStream out = null;
    public BufferedReader in = null;
    public List<CommandNode> commands = null;
    public OutputMode mode_output = OutputMode.JSON;
    public boolean pretty = false;
    public InputStream streamin;
    public OutputStream streamout;

    public StreamContext()
    {
        // A LinkedList keeps insertion order and allows duplicates; lookups scan it from the
        // front.
        commands = new LinkedList<CommandNode> ();
    }

    public enum OutputMode
    {
        HUMAN,
        JSON
    }

    public class CommandNode
    {
        public ICommand command;
        /**
         * Only marks the entry; the Rs232 lookup still matches hidden commands.
         */
        public boolean hidden;
    }

    public void AddCommand(ICommand command, boolean hidden)
    {
        CommandNode node = new CommandNode();
        node.command = command;
        node.hidden = hidden;
        commands.add(node);
    }

    public void AddCommand (ICommand command)
    {
        AddCommand (command, false);
    }

    public void AddHiddenCommand(ICommand command)
    {
        AddCommand (command, true);
    }
}
