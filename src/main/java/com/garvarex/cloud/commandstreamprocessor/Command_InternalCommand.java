package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * Sends one text line to the slave over a telnet-style socket and returns its reply; context and
 * params are never read, so callers may pass null.
 */
public class Command_InternalCommand implements ICommand {
	
	public String command = "";
	
	/**
	 * When false, the command is sent and the socket closed without reading a reply.
	 */
	boolean waitforresponse = true;
	
	
	public Command_InternalCommand()
	{
	
	}
	
	public Command_InternalCommand(String command)
	{
		this.command = command;
	}
	@Override
	public String getName()
	{
		return "Internal";
	}
	
	@Override
	public String getDescription()
	{
		return "It's internal";
	}
	
	@Override
	public String getFingerprint()
	{
		return "";
	}

	@Override
	public String getHelp()
	{
		String help = "Internal\n";
		return help;
	}
	
	public void setWaitForResponse(boolean value)
	{
		this.waitforresponse = value;
	}
	
	@Override
	public String execute(StreamContext context, String[] params)
	{
		String result = "";
		Socket echoSocket = null;
        PrintWriter out = null;
        BufferedReader in = null;
        
        boolean slave = false;
        
        Instant oldInstant = new Instant();
        
        // see if we have to pass this command to the slave; if the context hasn't been setup yet, assume we do
        slave = Context.devicestate != null ? !Context.devicestate.GetStandAlone() : true;
        
        // In standalone mode nothing is sent and an empty string is returned.
        if (slave)
        {
	        String hostName = Context.devicestate != null ? Context.devicestate.GetSlaveIPAddress() : "1.1.1.2";  // if the context hasn't been setup yet, just use the default.
	        int portNumber = 23;
	        
	        try {
	        	echoSocket = new Socket(hostName, portNumber);
	        	echoSocket.setTcpNoDelay(true);
	        	echoSocket.setKeepAlive(true);
	        	// Each blocking read gives up after 5000 ms with SocketTimeoutException.
	        	echoSocket.setSoTimeout(5000);
	        	
	        	out = new PrintWriter(echoSocket.getOutputStream(), true);
		        in = new BufferedReader(new InputStreamReader(echoSocket.getInputStream()));
	        	
		        // wait for the first line (greeting) if nothing is buffered yet
		        if (!in.ready())
		        {
		        	in.readLine();
		        }
		    
	        	boolean success = false;
	        	
	        	try
	        	{
			        while(!success)
			        {
			        	// eliminate any pending input from the buffer before sending
			        	if (in.ready())
			        	{
			        		in.readLine();
			        	}
			        	else
			        	{
					        // send the text command
				        	out.printf("%s\r", command);
				        	// Lines are terminated with a carriage return only.
				        	success = true;
			        	}
			        }
		        
			        // get the response.
			        if (waitforresponse)
			        {
			        	boolean finished = false;
			
			        	StringBuffer sb = new StringBuffer();

			        	// block for the first line of the response
			        	if (!in.ready())
			        	{
			        		// Only this first read waits; later lines are taken only while input
			        		// is already buffered, so lines arriving after the buffer empties are
			        		// not included.
			        		String line = in.readLine();
			        		
			        		if (line != null)
			        		{
			        			sb.append(String.format("%s\n", line));
			        		}
			        	}
			        	
				        while(!finished)
				        {
				        	// keep reading while input is ready, stop at end of stream
				        	if (in.ready())
				        	{
			        			String line = in.readLine();
			        			
			        			if (line != null)
			        			{
		        					// A repeated greeting line is dropped, compared ignoring case.
		        					if (!line.equalsIgnoreCase("Welcome to TELNET."))
		        					{
		        						// Trailing whitespace, including any carriage return, is
		        						// stripped from each line.
		        						line= line.replaceAll("\\s+$", "");
		        						
		        						sb.append(String.format("%s\n", line));
		        					}
			        			}
			        			else
			        			{
			        				finished = true;
			        			}
				        	}
				        	else
				        	{
				        		finished = true;
				        	}
				        }
				        
				        result = sb.toString();
			        }
	        	}
	        	catch (SocketTimeoutException e)
	        	{
	        		// Timeouts after the greeting land here; the result stays empty because it is
	        		// only assigned once reading finishes.
	        		Interval interval = new Interval(oldInstant, new Instant());
			        Context.log.info("Socket Tiemout for command: " + command + " sent and timeout: " + (interval.getEndMillis() - interval.getStartMillis()) + " ms");
			        
	        	}
	        	finally
	        	{
	        		try
	        		{
	        			//close the socket.
		        		out.close();
			            in.close();
			            echoSocket.close();
	        		}
	        		catch (IOException e)
	        		{
						Context.log.info("ERROR while closing socket in: " + command + " error: " + e.getMessage());
	        		}
	        	}
		        
	        } // end of try for socket stuff
	        catch (IllegalArgumentException iae)
	        {
	        	// occasionally the system time changes under the command, resulting in a negative interval.
	        	// we can just ignore the logging, since it's minor.
	        	Context.log.info("Odd Situation where the systems changes time, between the start of the command and the end: " + iae.getMessage());
	        }
	        catch (IOException e)
	        {
	        	// This also catches a failed connect or a timeout while waiting for the greeting.
	        	Context.log.info("Socket ERROR for command: " + command + " error: " + e.getMessage());
	        	if (echoSocket != null)
	        	{
	        		try
	        		{
	        			echoSocket.close();
	        		}
	        		catch (IOException ce)
	        		{
	        			Context.log.info("ERROR while closing socket in: " + command + " error: " + ce.getMessage());
	        		}
	        	}
	        }
        } // end of slave portion.
        
		// strip surrounding whitespace from the response
        result = result.trim();
        
		return result;
	}
}
