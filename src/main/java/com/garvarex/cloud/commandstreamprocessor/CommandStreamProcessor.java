/*
 * Runs a line-based text command interface over a pair of streams. Configure stores the streams
 * and registers the command objects for the current product model. Start wraps the streams, starts
 * a background worker that writes queued events, and prints a banner. It then loops reading lines,
 * matching the first word case-insensitively against the registered commands and printing each
 * result followed by a "#" line. LaunchServerThread runs that loop on its own thread, and
 * ProcessString does the same parsing and lookup for one string without touching the streams; the
 * loop, the event worker and every command share one StreamContext.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandStreamProcessor{
	
	/**
	 * Passed to every command's execute call; holds the raw streams, the reader and writer that
	 * Start builds on them, the registered commands and the output settings.
	 */
	StreamContext streamcontext=new StreamContext();
	/**
	 * Ends the read loop in Start, where it is set when readLine returns null at end of stream;
	 * volatile so a write from another thread would be seen by the loop.
	 */
	volatile boolean done=false;
	
	/**
	 * Lets the inner ServerThread call Start on this instance.
	 */
	CommandStreamProcessor me=this;
	
	/**
	 * Null until LaunchServerThread creates it; StopServerThread resets it to null so a later
	 * launch creates a fresh thread.
	 */
	ServerThread thread=null;
	
	/**
	 * Events put on this queue are written to the output stream by ThreadEventWorker, so they
	 * appear between command responses on the same stream.
	 */
	public zQueue<String> q_incoming=new zQueue<String>();
	
	boolean isRs232=false;
	
	public CommandStreamProcessor()
	{
		thread=null;
	}
	
	/**
	 * Created and started by each Start call and stopped once its read loop ends.
	 */
	ThreadEventWorker thread_eventworker;
	
	/**
	 * Configure
	 * @param streamin
	 * @param streamout
	 */
	public void Configure(InputStream streamin,OutputStream streamout)
	{
		// Must run before Start, which wraps these two streams in a reader and a PrintStream.
		this.streamcontext.streamin=streamin;
		this.streamcontext.streamout=streamout;
		
		// Registration order is the search order used by Start and ProcessString, which stop at
		// the first name match; these four are registered for every model, and a model other than
		// the three below gets only these.
		streamcontext.AddCommand(new Command_SpecialCommandList());
		streamcontext.AddCommand(new Command_Help());
		streamcontext.AddCommand(new Command_Quit());
		streamcontext.AddCommand(new Command_OutputMode());
		
		// The model fixed in Context decides which command set exists; one command class can be
		// registered for several models, as Command_Display_BYOD_Kick is for SW510W and BYOD.
		if(Context.model==Product.Model.SW510W)
		{
			streamcontext.AddCommand(new Command_Misc_Model_Get());
			streamcontext.AddCommand(new Command_Misc_Version_Get());
			streamcontext.AddCommand(new Command_Misc_Versions_Get());
			
			//platform
			streamcontext.AddCommand(new Command_Platform_Restart());
			streamcontext.AddCommand(new Command_Platform_Shutdown());
			streamcontext.AddCommand(new Command_Platform_Reset());
			
			//display
			streamcontext.AddCommand(new Command_Display_Get());
			streamcontext.AddCommand(new Command_Display_Set());
			
			streamcontext.AddCommand(new Command_Display_Set_Simple());
			streamcontext.AddCommand(new Command_Display_Get_Simple());
			
			streamcontext.AddCommand(new Command_Display_Input_All_Get());
			streamcontext.AddCommand(new Command_Display_Input_Get());
			streamcontext.AddCommand(new Command_Display_Input_Set());
			streamcontext.AddCommand(new Command_Display_Input_HDCPSTate_Get());
			streamcontext.AddCommand(new Command_Display_Input_HDCPSTate_Set());
			streamcontext.AddCommand(new Command_Display_BYOD_Kick());
			
			streamcontext.AddCommand(new Command_Display_Control_IP_Get());
			streamcontext.AddCommand(new Command_Display_Control_IP_Set());
			
			streamcontext.AddCommand(new Command_GetInputStates());
			streamcontext.AddCommand(new Command_Display_InputState_Get());
			
			//instruments
			streamcontext.AddCommand(new Command_SetLED());
			streamcontext.AddCommand(new Command_SetLEDChaser());
			
			streamcontext.AddCommand(new Command_ShowImage());
			
			streamcontext.AddCommand(new Command_Instruments_Temperature_Get());
			
			//host
			streamcontext.AddCommand(new Command_GetHostName());
			streamcontext.AddCommand(new Command_GetHostInfo());
			
			//displaycontrol
			streamcontext.AddCommand(new Command_GetBroadcast());
			streamcontext.AddCommand(new Command_SetBroadcast());
			
			streamcontext.AddCommand(new Command_GetNoSignalTimeout());
			streamcontext.AddCommand(new Command_SetNoSignalTimeout());
			
			//network
			streamcontext.AddCommand(new Command_Net_GetInfo());
			
			streamcontext.AddCommand(new Command_Audio_SetSource());
			streamcontext.AddCommand(new Command_Audio_GetSource());
			streamcontext.AddCommand(new Command_Audio_Mute_Set());
			streamcontext.AddCommand(new Command_Audio_Mute_Get());
			streamcontext.AddCommand(new Command_Audio_Volume_Set());
			streamcontext.AddCommand(new Command_Audio_Volume_Get());
			streamcontext.AddCommand(new Command_Audio_Volume_Increase());
			streamcontext.AddCommand(new Command_Audio_Volume_Decrease());
			streamcontext.AddCommand(new Command_Audio_SetBass());
			streamcontext.AddCommand(new Command_Audio_GetBass());
			streamcontext.AddCommand(new Command_Audio_SetTreble());
			streamcontext.AddCommand(new Command_Audio_GetTreble());
			
			streamcontext.AddCommand(new Command_EDIDMSetDef());
			streamcontext.AddCommand(new Command_EDIDMGet());
			streamcontext.AddCommand(new Command_EDIDMSetIntr());
			streamcontext.AddCommand(new Command_EDIDMSetSave());
			streamcontext.AddCommand(new Command_EDIDQuery());
			streamcontext.AddCommand(new Command_EDIDCopy());
			
			streamcontext.AddCommand(new Command_CEC_TrigCEC());
			
			streamcontext.AddCommand(new Command_Zone_PortSetup());
			streamcontext.AddCommand(new Command_Zone_SendCmd());
			streamcontext.AddCommand(new Command_Zone_PortParams());
			
			//moderator
			streamcontext.AddCommand(new Command_Moderator_Enable_Get());
			streamcontext.AddCommand(new Command_Moderator_Enable_Set());
			streamcontext.AddCommand(new Command_Moderator_Show());
			streamcontext.AddCommand(new Command_Moderator_Kick());
			streamcontext.AddCommand(new Command_Moderator_Status_Get());
			
			//matrix modes
			streamcontext.AddCommand(new Command_Display_Matrix_Mode_Get());
			streamcontext.AddCommand(new Command_Display_Matrix_Mode_Set());
			streamcontext.AddCommand(new Command_Display_Matrix_Get());
			streamcontext.AddCommand(new Command_Display_Matrix_Set());
			
			//OSD
			streamcontext.AddCommand(new Command_OSD_State_Get());
			streamcontext.AddCommand(new Command_OSD_State_Set());
			streamcontext.AddCommand(new Command_OSD_String_Set());
			streamcontext.AddCommand(new Command_OSD_String_Enable());
			streamcontext.AddCommand(new Command_OSD_String_Position());
			streamcontext.AddCommand(new Command_OSD_String_SetPalette());
			
			//hidden
			streamcontext.AddHiddenCommand(new Command_Update());
			streamcontext.AddHiddenCommand(new Command_Net_MACs_Get());
			
			streamcontext.AddHiddenCommand(new Command_ShowSplashScreen());
			streamcontext.AddHiddenCommand(new Command_Display_Input_Minimal_Get());
			
			//relay
			streamcontext.AddCommand(new Command_Relay_State_Get());
			streamcontext.AddCommand(new Command_Relay_State_Set());
			streamcontext.AddCommand(new Command_Relay_Pulse_Duration_Get());
			streamcontext.AddCommand(new Command_Relay_Pulse_Duration_Set());
		}
		else if(Context.model==Product.Model.BYOD)
		{
			streamcontext.AddCommand(new Command_Misc_Version_Get());
			
			streamcontext.AddCommand(new Command_ShowImage());
			
			streamcontext.AddCommand(new Command_Instruments_Temperature_Get());
			
			//host
			streamcontext.AddCommand(new Command_GetHostName());
			streamcontext.AddCommand(new Command_GetHostInfo());
			
			//network
			streamcontext.AddCommand(new Command_Net_GetInfo());
			
			streamcontext.AddCommand(new Command_Display_BYOD_Kick());
			
			//moderator
			streamcontext.AddCommand(new Command_Moderator_Enable_Get());
			streamcontext.AddCommand(new Command_Moderator_Enable_Set());
			streamcontext.AddCommand(new Command_Moderator_Show());
			streamcontext.AddCommand(new Command_Moderator_Kick());
			streamcontext.AddCommand(new Command_Moderator_Status_Get());
		}
		else if(Context.model==Product.Model.VelocityGateway)
		{
			streamcontext.AddCommand(new Command_Misc_Version_Get());
			
			streamcontext.AddCommand(new Command_GetHostName());
			streamcontext.AddCommand(new Command_GetHostInfo());
			
			//network
			streamcontext.AddCommand(new Command_Net_GetInfo());
		}
	}
	
	/**
	 * Stop
	 */
	public void Stop()
	{
		// Closes the reader and writer built by Start; an IOException is ignored so the server
		// thread is still stopped afterwards.
		try {
			if(streamcontext!=null)
			{
				if(streamcontext.in!=null)
					streamcontext.in.close();
				if(streamcontext.out!=null)
					streamcontext.out.close();
			}
		} catch (IOException e) {}
		
		// Requires LaunchServerThread to have run first, since thread is null until then.
		thread.Stop();
	}
	/**
	 * Start
	 */
	public void Start()
	{
		Context.log.info("CommandStreamProcessor started");
		
		// Reader and writer are rebuilt on every Start call from the streams set by Configure.
		streamcontext.in=new BufferedReader(new InputStreamReader(streamcontext.streamin));
		streamcontext.out=new PrintStream(streamcontext.streamout);
		
		// The event worker runs alongside the read loop and writes to the same PrintStream.
		thread_eventworker = new ThreadEventWorker();
		thread_eventworker.Start();
		
		String userInput="";
		
		StringBuilder sb=new StringBuilder();
		sb.append("\n");
		sb.append("***************************************************\n");
		sb.append("*                                                 *\n");
		sb.append("* Welcome to the Nimbus Telnet Interface          *\n");
		sb.append("*                                                 *\n");
		sb.append("* Type \"quit\" to end the session                  *\n");
		if(Context.model==Product.Model.SW510W)			
			sb.append("*      \"?\" for a list of commands                 *\n");
		else
			sb.append("*      \"?\" for a list of commands                 *\n");
		sb.append("*                                                 *\n");
		sb.append("***************************************************\n");
		
		streamcontext.out.println(sb.toString());
		
		// Index of the first character, used by the replacement-character check below.
		char c=0;
		
		// Each pass reads one line, runs it and ends with a "#" line; end of stream, a socket
		// timeout or any other IOException ends the loop.
		while(!done)
		{
			try{
		        userInput=streamcontext.in.readLine();
		        if (userInput==null)
		        {
					done=true;
					break;
				}
			}
			catch (SocketTimeoutException ste){
				Context.log.info("Telnet Client Socket Timeout, disconnecting");
			    break;
			}
			catch (IOException e) {
				Context.log.info(String.format("IOException! : %s",e.getMessage()));
				break;
			}
			
			//drop a leading 27-character block that starts with a replacement character
			if(userInput.length()>27 && (userInput.charAt(c)&0xFFFF)==65533)
			{
				// Only lines longer than 27 characters are checked, so a shorter line that starts
				// with the replacement character is kept whole.
				userInput=userInput.substring(27);
			}
			
			userInput=userInput.trim();
			// Blank lines are skipped without printing the "#" terminator.
			if(userInput.isEmpty()==true)
		        continue;
		    
			String command="";
			// Splits at the first space only: "Audio:SetBass 3 4" gives command "Audio:SetBass"
			// and argument text "3 4".
			String[] parts=userInput.trim().split(" ",2);
			
			command=parts[0];
			
			String[] args;
			
			if(parts.length>1)
			{
				String sargs=parts[1];
				// Splitting on single spaces keeps empty tokens from repeated spaces: two spaces
				// after the command leave argument text " 3", which yields ["", "3"]; String.split
				// drops trailing empty tokens.
				args=sargs.split(" ");
			}
			else
			{
				args=new String[]{};
			}
			
			boolean found=false;
			// Linear search in registration order with a case-insensitive name match; only the
			// first matching command runs.
			for(StreamContext.CommandNode node : streamcontext.commands)
			{
				ICommand cmd=node.command;
				
				if(!command.equalsIgnoreCase(cmd.getName()))
					continue;
				
				String result="";
				result=cmd.execute(streamcontext,args);
				// A null or empty result prints nothing, but the "#" line below is still written.
				if(result!=null)
				{
					if(!result.isEmpty())
					{
						// When the device state asks for method returns and output is compact
						// JSON, the raw input line is added under "methodreturn"; a result that is
						// not a JSON object throws JSONException, which is swallowed so the result
						// prints unchanged.
						if(Context.devicestate.GetAPIMethodReturn() && (streamcontext.mode_output==StreamContext.OutputMode.JSON) && !streamcontext.pretty)
						{
							try
							{
								JSONObject jobj=new JSONObject(result);
								
								jobj.put("methodreturn", userInput);
								
								result=jobj.toString();
							}
							catch(JSONException e){}
						}
						
						streamcontext.out.printf("%s\n",result);
					}
				}
				
				found=true;
				break;
			}
			
			// Only the SW510W model handles unmatched input; other models print no error, only the
			// "#" line.
			if(!found)
			{
				Context.log.info("running command through proxy");
				if(Context.model==Product.Model.SW510W)
				{
					//if the command isn't found, pass "mcu:" prefixed input on as an internal command
					if(userInput.length()>4)
					{
						// The length check requires at least one character after the
						// four-character prefix, so a bare "mcu:" gets the unknown-command error;
						// the prefix match ignores case, so "MCU:" qualifies too.
						String prefix=userInput.substring(0, 4);
					
						if(prefix.equalsIgnoreCase("mcu:"))
						{
							//pick off the prefix
							String mcuinput=userInput.substring(4);
							
							String result="";
							// The internal command gets the text after the prefix with its own
							// spacing, while args still come from splitting the whole line:
							// "mcu:Foo bar" gives mcuinput "Foo bar" and args ["bar"].
							final Command_InternalCommand internalCommand=new Command_InternalCommand(mcuinput);
							
							// Case-sensitive match, so only exactly "Mreset" after the prefix
							// takes this path.
							if(mcuinput.equals("Mreset"))
							{
								internalCommand.setWaitForResponse(false); //mcu:Mreset
								
								//temporarily pause the wifi detection service
								Context.log.info("MReset request: Temporarily Stopping Wifi Detect Service for 60 secs");
								// Paused before the reset is sent; the action below restores it
								// after 60000 ms by calling Start and then Resume on the service.
								Context.service_wifichangedetect.Pause();
								
								new zEvent.Action()
								{
									@Override
									public void Work() 
									{
										super.Work();
										
										zThread.zSleep(60000);
										
										Context.service_wifichangedetect.Start();
										
										Context.log.info("MReset request: Restarted Wifi Detect Service after 60 secs");
										
										Context.service_wifichangedetect.Resume();
									}
								}.Execute();
							}
							
							result=internalCommand.execute(streamcontext,args);

							if(result!=null)
							{
								if(!result.isEmpty())
									streamcontext.out.printf("%s\n",result);
							}
						}
						else
						{
							streamcontext.out.printf("Error: Unknown Command - '%s'\n",command);
						}
					}
					else
					{
						streamcontext.out.printf("Error: Unknown Command - '%s'\n",command);
					}
				}
			}
		    
			// Written after every non-blank line, whether or not it matched, marking the end of
			// that line's output.
			streamcontext.out.printf("#\n");
		}
		
		// Reached after any exit from the loop, so the streams are closed whatever ended the
		// session.
		try {
			streamcontext.in.close();
			streamcontext.out.close();
		} catch (IOException ioe)
		{
			Context.log.info(String.format("IOException error: %s",ioe.getMessage()));
		}
		
		// Stopped last; the worker checks ShouldStop after each wait on the queue.
		thread_eventworker.Stop(false);
	}
	
	/**
	 * ProcessString
	 * @param userInput
	 */
	public String ProcessString(String userInput)
	{
		// Same parsing and lookup as the Start loop, but the output is returned instead of
		// printed: no stream is read or written, no "methodreturn" is added and no "mcu:"
		// forwarding is tried.
		String retval="";
				
		// Null or empty input returns "" without the "#" terminator; the emptiness test runs
		// before trimming, so a whitespace-only line still reaches the lookup with an empty
		// command.
		if(userInput==null)
			return "";
		
		if(userInput.isEmpty()==true)
		    return "";
		    
		String command="";
		String[] parts=userInput.trim().split(" ",2);
		
		command=parts[0];
		
		String[] args;
		
		if(parts.length>1)
		{
			String sargs=parts[1];
			args=sargs.split(" ");
		}
		else
		{
			args=new String[]{};
		}
		
		boolean found=false;
		for(StreamContext.CommandNode node : streamcontext.commands)
		{
			ICommand cmd=node.command;
			
			if(!command.equalsIgnoreCase(cmd.getName()))
				continue;
			
			String result="";
			result=cmd.execute(streamcontext,args);
			
			if(result!=null)
			{
				if(!result.isEmpty())
				{
					retval=String.format("%s\n",result);
				}
			}
			
			found=true;
			break;
		}
		
		if(!found)
		{
			// Here unknown commands get this error for every model.
			retval=String.format("Error: Unknown Command - '%s'\n",command);
		}
		
		// Every remaining path ends with the terminator; a command returning "x" yields "x\n#\n".
		retval+="#\n";
		
		return retval;
	}
	
	/**
	 * ServerThread
	 */
	class ServerThread extends zThread {
		/**
		 * Runs the blocking session loop of Start on this thread until the session ends.
		 */
		public void Work()
		{
			me.Start();
		}
	}
	
	/**
	 * LaunchServerThread
	 */
	public void LaunchServerThread()
	{
		// A second launch while a thread exists only logs; StopServerThread must clear it first.
		if(thread==null)
		{
			thread=new ServerThread();
			thread.Start();
		}
		else
		{
			Context.log.info("Server thread != null");
		}
	}
	
	/**
	 * StopServerThread
	 */
	public void StopServerThread()
	{
		if(thread!=null)
		{
			// Stops and forgets the thread but leaves the streams open, unlike Stop, which closes
			// the reader and writer first.
			thread.Stop(false);
			thread=null;
		}
	}
	
	/**
	 * ThreadEventWorker
	 */
	class ThreadEventWorker extends zThread
	{
		public void Work()
		{
			Context.log.info("Starting Telent EventWorker");
			
			while(ShouldStop()==false)
			{
				//wait for queued events and write them to the stream
				q_incoming.WaitForNotEmpty(1000);
				// WaitForNotEmpty is given a 1000 ms bound, so Dequeue may return null when
				// nothing arrived; null is skipped and ShouldStop is checked again.
				String event = q_incoming.Dequeue();
				if(event!=null)
				{	
					// Each event is followed by "#", the same terminator the command loop writes
					// after each response.
					streamcontext.out.printf("%s\n#\n", event);
				}
			}
			
			Context.log.info("Stopping Telnet EventWorker");
		}
	}
}
