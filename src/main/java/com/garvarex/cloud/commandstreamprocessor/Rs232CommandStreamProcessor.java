/*
 * Runs a line-based command console between two in-process StringStreams. Configure must run
 * before Start: it stores the streams and registers the commands allowed for Context.model. Start
 * reads lines from localIn and splits each into a command and parameters. It runs the first
 * registered command whose name matches, ignoring case, and on SW510W it can fall back to an
 * "mcu:" passthrough. All replies go through stringOut to Context.event_processor.outQueue in
 * pieces of up to 120 characters, not to localOut. The loop normally runs on ServerThread and ends
 * when Stop or StopServerThread sets the volatile done flag.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.eventengine.EventProcessor;
import com.garvarex.tools.zThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;

/**
 * This class takes an input stream and an output stream and connects them
 * together - i.e., process console input events and returns console output
 * events.
 *
 */
public class Rs232CommandStreamProcessor
{

    /**
     * Passed to every command's execute call. Its commands list is searched front to back, so the
     * registration order in Configure decides which command wins when two names are equal ignoring
     * case.
     */
    StreamContext streamcontext = new StreamContext();

    /**
     * Volatile because Stop and StopServerThread set it from other threads while Start's loop
     * reads it. The loop tests it only before each readLine, so a read that is already waiting is
     * not cut short by it.
     */
    volatile boolean done = false;
    /**
     * Lets ServerThread call Start on this instance.
     */
    Rs232CommandStreamProcessor me = this;

    /**
     * Set by LaunchServerThread. Cleared by StopServerThread, or by stringOut when it finds the
     * thread no longer running.
     */
    ServerThread thread = null;
    boolean isRs232 = false;
    /**
     * These are the same objects stored in streamcontext.streamout and streamin. Start reads input
     * through localIn directly, not through the BufferedReader it builds.
     */
    StringOutputStream localOut = null;
    StringInputStream localIn = null;
    String segment = "";
    /**
     * Maximum number of characters per outbound queue entry; see breakupString.
     */
    final int bufLength = 120;

    public zThread getServerThread ()
    {
        return this.thread;
    }

    public Rs232CommandStreamProcessor ()
    {
        thread = null;
    }

    /**
     * Each StringStream always hands back its single stream object, so streamcontext and the local
     * fields share the same instances.
     */
    public void Configure (StringStream streamin, StringStream streamout)
    {
        streamcontext.streamin = streamin.GetInputStream ();
        streamcontext.streamout = streamout.GetOutputStream ();

        localIn = streamin.GetInputStream ();
        localOut = streamout.GetOutputStream ();
        streamcontext.AddCommand (new Command_SpecialCommandList ());
        streamcontext.AddCommand (new Command_Help ());
        streamcontext.AddCommand (new Command_Quit ());
        streamcontext.AddCommand (new Command_OutputMode ());

        // A model other than the three checked here gets only the four base commands registered
        // above.
        if (Context.model == Product.Model.SW510W)
        {
            streamcontext.AddCommand (new Command_Misc_Model_Get ());
            streamcontext.AddCommand (new Command_Misc_Version_Get ());
            streamcontext.AddCommand (new Command_Misc_Versions_Get ());
            streamcontext.AddCommand (new Command_Platform_Restart ());
            streamcontext.AddCommand (new Command_Platform_Shutdown ());
            streamcontext.AddCommand (new Command_Platform_Reset ());
            streamcontext.AddCommand (new Command_Display_Get ());
            streamcontext.AddCommand (new Command_Display_Set ());
            streamcontext.AddCommand (new Command_Display_Input_All_Get ());
            streamcontext.AddCommand (new Command_Display_Input_Get ());
            streamcontext.AddCommand (new Command_Display_Input_Set ());
            streamcontext.AddCommand (new Command_Display_Input_HDCPSTate_Get ());
            streamcontext.AddCommand (new Command_Display_Input_HDCPSTate_Set ());
            streamcontext.AddCommand (new Command_Display_BYOD_Kick ());
            streamcontext.AddCommand (new Command_Display_Control_IP_Get ());
            streamcontext.AddCommand (new Command_Display_Control_IP_Set ());
            streamcontext.AddCommand (new Command_GetInputStates ());
            streamcontext.AddCommand (new Command_Display_InputState_Get ());
            streamcontext.AddCommand (new Command_SetLED ());
            streamcontext.AddCommand (new Command_SetLEDChaser ());
            streamcontext.AddCommand (new Command_ShowImage ());
            streamcontext.AddCommand (new Command_Instruments_Temperature_Get ());
            streamcontext.AddCommand (new Command_GetHostName ());
            streamcontext.AddCommand (new Command_GetHostInfo ());
            streamcontext.AddCommand (new Command_GetBroadcast ());
            streamcontext.AddCommand (new Command_SetBroadcast ());
            streamcontext.AddCommand (new Command_GetNoSignalTimeout ());
            streamcontext.AddCommand (new Command_SetNoSignalTimeout ());
            streamcontext.AddCommand (new Command_Net_GetInfo ());

            streamcontext.AddCommand (new Command_Audio_SetSource ());
            streamcontext.AddCommand (new Command_Audio_GetSource ());
            streamcontext.AddCommand (new Command_Audio_Mute_Set ());
            streamcontext.AddCommand (new Command_Audio_Mute_Get ());
            streamcontext.AddCommand (new Command_Audio_Volume_Set ());
            streamcontext.AddCommand (new Command_Audio_Volume_Get ());
            streamcontext.AddCommand (new Command_Audio_Volume_Increase ());
            streamcontext.AddCommand (new Command_Audio_Volume_Decrease ());
            streamcontext.AddCommand (new Command_Audio_SetBass ());
            streamcontext.AddCommand (new Command_Audio_GetBass ());
            streamcontext.AddCommand (new Command_Audio_SetTreble ());
            streamcontext.AddCommand (new Command_Audio_GetTreble ());

            streamcontext.AddCommand (new Command_EDIDMSetDef ());
            streamcontext.AddCommand (new Command_EDIDMGet ());
            streamcontext.AddCommand (new Command_EDIDMSetIntr ());
            streamcontext.AddCommand (new Command_EDIDMSetSave ());
            streamcontext.AddCommand (new Command_EDIDQuery ());
            streamcontext.AddCommand (new Command_EDIDCopy ());

            streamcontext.AddCommand (new Command_CEC_TrigCEC ());

            streamcontext.AddCommand (new Command_Zone_PortSetup ());
            streamcontext.AddCommand (new Command_Zone_SendCmd ());
            streamcontext.AddCommand (new Command_Zone_PortParams ());

            streamcontext.AddCommand (new Command_Moderator_Enable_Get ());
            streamcontext.AddCommand (new Command_Moderator_Enable_Set ());
            streamcontext.AddCommand (new Command_Moderator_Show ());
            streamcontext.AddCommand (new Command_Moderator_Kick ());
            streamcontext.AddCommand (new Command_Moderator_Status_Get ());

            streamcontext.AddCommand (new Command_Relay_State_Get ());
            streamcontext.AddCommand (new Command_Relay_State_Set ());
            streamcontext.AddCommand (new Command_Relay_Pulse_Duration_Get ());
            streamcontext.AddCommand (new Command_Relay_Pulse_Duration_Set ());

            streamcontext.AddCommand (new Command_OSD_State_Get ());
            streamcontext.AddCommand (new Command_OSD_State_Set ());
            streamcontext.AddCommand (new Command_OSD_String_Set ());
            streamcontext.AddCommand (new Command_OSD_String_Enable ());
            streamcontext.AddCommand (new Command_OSD_String_Position ());
            streamcontext.AddCommand (new Command_OSD_String_SetPalette ());

            // hidden commands
            streamcontext.AddHiddenCommand (new Command_Update ());
            streamcontext.AddHiddenCommand (new Command_Net_MACs_Get ());
            streamcontext.AddHiddenCommand (new Command_ShowSplashScreen ());
            streamcontext.AddHiddenCommand (new Command_Display_Matrix_Mode_Get ());
            streamcontext.AddHiddenCommand (new Command_Display_Matrix_Mode_Set ());
            streamcontext.AddHiddenCommand (new Command_Display_Matrix_Get ());
            streamcontext.AddHiddenCommand (new Command_Display_Matrix_Set ());
            streamcontext.AddHiddenCommand (new Command_Display_Input_Minimal_Get ());
            
        }
        else if (Context.model == Product.Model.BYOD)
        {
            streamcontext.AddCommand (new Command_Misc_Version_Get ());
            streamcontext.AddCommand (new Command_ShowImage ());
            streamcontext.AddCommand (new Command_Instruments_Temperature_Get ());
            streamcontext.AddCommand (new Command_GetHostName ());
            streamcontext.AddCommand (new Command_GetHostInfo ());
            streamcontext.AddCommand (new Command_Net_GetInfo ());
        }
        else if (Context.model == Product.Model.VelocityGateway)
        {
            streamcontext.AddCommand (new Command_Misc_Version_Get ());
            streamcontext.AddCommand (new Command_GetHostName ());
            streamcontext.AddCommand (new Command_GetHostInfo ());
            streamcontext.AddCommand (new Command_Net_GetInfo ());
        }
    }

    /**
     * Closes the reader and writer that Start wrapped around the streams and ignores close
     * failures. Before Start runs, both are null and only the flag and the thread are stopped.
     */
    public void Stop ()
    {
        try
        {
            if (streamcontext != null)
            {
                if (streamcontext.in != null)
                    streamcontext.in.close ();
                if (streamcontext.out != null)
                    streamcontext.out.close ();
            }
        }
        catch (IOException e)
        {
        }

        // the server thread's loop ends at its next line
        done = true;
        // StopServerThread clears thread before calling here, so on that path this branch is
        // skipped.
        if (thread != null)
            thread.Stop ();
    }

    /**
     * Runs the command loop on the calling thread until done is set; it is normally reached
     * through ServerThread.Work. Sends the welcome banner before the first read.
     */
    public void Start ()
    {
        EventProcessor.rs232LogOut ("Rs232CommandStreamProcessor started");

        // The reader and writer exist for commands that use streamcontext.in and out. This loop
        // reads from localIn and writes through stringOut instead.
        streamcontext.in = new BufferedReader (new InputStreamReader (
                streamcontext.streamin));

        streamcontext.out = new PrintStream (streamcontext.streamout);

        String userInput = "";
        buildWelcomeStrings ();

        while (!done)
        {
            // readLine blocks for input and never returns null. At end of data it returns whatever
            // it has gathered, often an empty string, which the blank-line check below skips.
            userInput = localIn.readLine ();
            EventProcessor.rs232LogOut ("After readLine() userInput = " + userInput);

            if (!userInput.isEmpty () && userInput.charAt (0) == '\n')
                userInput = userInput.substring (1);
            userInput = userInput.trim ();
            // Blank lines are skipped without emitting the '#' prompt.
            if (userInput.isEmpty ())
            {
                EventProcessor.rs232LogOut ("Empty string, continue");
                continue;
            }

            EventProcessor.rs232LogOut (String.format ("userInput = %s (len = %d)", userInput, userInput.length ()));

            // The line is split once at the first space into the command and the rest, and the
            // rest is split at every single space, so runs of spaces yield empty parameters.
            // Example: "vol  5" gives command "vol" and params ["", "5"]; a bare "vol" gives an
            // empty params array.
            String[] parts = userInput.trim ().split (" ", 2);
            String command = parts[0];
            String[] params;
            if (parts.length > 1)
            {
                String sargs = parts[1];
                params = sargs.split (" ");
            }
            else
                params = new String[0];

            boolean found = false;

            // The first match wins, compared ignoring case. Hidden commands are matched exactly
            // like visible ones.
            for (Iterator<StreamContext.CommandNode> i = streamcontext.commands.iterator (); i.hasNext ();)
            {
                StreamContext.CommandNode node = i.next ();
                ICommand candidate = node.command;
                if (command.equalsIgnoreCase (candidate.getName ()))
                {
                    EventProcessor.rs232LogOut ("Command " + candidate.getName ()
                            + " is recognized");
                    String result = candidate.execute (streamcontext, params);
                    EventProcessor.rs232LogOut (String.format ("Command %s, retval = \"%s\"", candidate.getName (), result));

                    // A null or empty result sends nothing, but the '#' prompt still follows.
                    if (result != null && !result.isEmpty ())
                    {
                        String str = String.format ("%s\n", result);
                        stringOut (str);
                        EventProcessor.rs232LogOut ("Command " + str);
                    }
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                EventProcessor.rs232LogOut ("running command through proxy");
                // Only SW510W has a fallback; on other models an unrecognized line gets no error
                // text, just the prompt.
                if (Context.model == Product.Model.SW510W)
                {
                    // The length must exceed 4, so a bare "mcu:" is reported as unknown. Example:
                    // "MCU:get x" matches the prefix ignoring case and sends "get x", with params
                    // ["x"] taken from the earlier split of the whole line.
                    if (userInput.length () > 4)
                    {
                        String prefix = userInput.substring (0, 4);
                        Context.log.info (String.format ("prefix = '%s'", prefix));
                        if (prefix.equalsIgnoreCase ("mcu:"))
                        {// passes the rest of the line to the MCU as an internal command
                            String mcuinput = userInput.substring (4);
                            Context.log.info (String.format ("mcuinput = '%s'", mcuinput));
                            String result = "";
                            Command_InternalCommand internalCommand = new Command_InternalCommand (mcuinput);
                            result = internalCommand.execute (streamcontext, params);
                            if (result != null && !result.isEmpty ())
                            {
                                stringOut (String.format ("%s\n", result));
                            }
                            found = true;
                        }
                    }

                    // The error names only the first word of the line.
                    if (!found)
                        stringOut (String.format ("Error: Unknown Command - '%s'\n", command));
                }
            }
            // Every non-blank line, recognized or not, ends with a '#' prompt line.
            stringOut (String.format ("#\n"));
        }
        done = true;
    }

    /**
     * Sent through stringOut, so the banner also lands on the outbound queue.
     */
    void buildWelcomeStrings ()
    {
        stringOut ("\n");
        stringOut ("******************************************\n");
        stringOut ("#\n");
    }

    /**
     * Before queuing, restarts the server thread if one was launched and has since stopped, and
     * starts the outbound server if it is not running. It pauses 100 ms after each restart.
     */
    void stringOut(String in)
    {
        if (thread != null && !thread.IsRunning ()) {
            thread = null;
            this.LaunchServerThread ();
            zThread.zSleep (100);
        }
        if (!Context.event_processor.getOutboundServer ().IsRunning()) {
            Context.event_processor.getOutboundServer ().Start();
            Context.log.info ("Outbound server restarted ");
            zThread.zSleep (100);
        }
        else
            EventProcessor.rs232LogOut("Outbound server is running ");

        // Each piece is queued separately, and the byte limit is checked before each one. A piece
        // can push the total past the limit; once the total reaches the limit, the remaining
        // pieces of this message are dropped without error.
        String[] outArray = breakupString(in);
        for(String str: outArray){
            try
            {
                int respQueueSizeBytes = getRespQueueSizeBytes();
                if(respQueueSizeBytes >= Context.event_processor.respQueueLimitBytes) {
                    Context.log.info ("RS232 command/resp queue is at 100% capacity");
                    return;
                }

                Context.event_processor.outQueue.put (str);
            }
            catch (InterruptedException e)
            {
                Context.log.info ("Failed to put " + str + "in outbound queue");
                // Restores the interrupt flag for the thread's owner and drops the pieces not yet
                // queued.
                Thread.currentThread ().interrupt ();
                return;
            }

            EventProcessor.rs232LogOut (str + "added to outbound queue (depth = )" + Context.event_processor.outQueue.size ());
        }

    }

    /**
     * Splits by characters, not bytes, into ceil(length/120) pieces, with a minimum of one.
     * Example: 250 characters gives (250+119)/120 = 3 pieces covering 0–120, 120–240 and 240–250;
     * an empty string gives one empty piece.
     */
    private String[] breakupString(String message) {
        String[] arr = new String[Math.max(1, (message.length() + bufLength - 1)/bufLength)];

        for(int i = 0; i < arr.length; i++) {
            segment = message.substring(i*bufLength, Math.min(bufLength*(i+1), message.length()));

            StringBuilder sb = new StringBuilder(segment);
            arr[i] = sb.toString();
            EventProcessor.rs232LogOut (arr[i] + " added to outbound array " + i);
        }
        return arr;
    }

    /**
     * Walks the whole queue on every call and counts bytes in the platform default charset.
     * stringOut calls it once per piece, so its cost grows with queue depth.
     */
    public int getRespQueueSizeBytes() {
        int sum = 0;
        for(String str: Context.event_processor.outQueue) {
            sum += str.getBytes().length;
        }
        return sum;
    }

    /**
     * Scales the size reported by the shared input queue by 32; localIn is null until Configure
     * runs.
     */
    public int getPayloadfQueueSizeBytes() {
        return localIn.buffer.GetSize() * 32;
    }

    /**
     * Work runs Start on the enclosing instance, so the whole command loop lives on this thread.
     */
    class ServerThread extends zThread
    {
        @Override
        public void Work ()
        {
            me.Start ();
        }
    }

    /**
     * Does nothing while a thread reference is held, so repeated calls do not start a second loop.
     */
    public void LaunchServerThread ()
    {
        if (thread == null)
        {
            thread = new ServerThread ();

            thread.Start ();
            Context.log.info ("Rs232CommandServer started ");
        }
    }

    /**
     * Stops the thread without blocking and clears the reference, so stringOut will not relaunch
     * it. It then calls Stop to close the streams and set done.
     */
    public void StopServerThread ()
    {
        if(thread != null) {
            thread.Stop(false);
            thread = null;
            me.Stop();
            Context.log.info("Server thread is shut down");
        }
    }
}
