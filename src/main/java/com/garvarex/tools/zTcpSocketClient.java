/*
 * A background thread that sends one command over TCP and reads back a single line in reply. Work
 * resolves the host, connects, writes the command bytes, waits up to five seconds for a line,
 * stores it in response and, when a display panel was given, passes it on. The finally block
 * closes whatever was opened and calls Stop after each attempt, whether or not the exchange
 * succeeded. getResponse and isClosed let other code check the outcome.
 */
package com.garvarex.tools;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.portlets.Display;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class zTcpSocketClient extends zThread
{
	int serverPort;
    String hostAddr;
	String response;
	byte[] ipCmd;
	DataOutputStream toServer;
	BufferedReader fromServer;
	Display dispPanel;
	Socket socket;
    
	// Constructor
    public zTcpSocketClient(Display dispPanel, int port, String hostAddr, String command)
	{
		toServer = null;
		fromServer = null;
		response = "";
		serverPort = port;
        this.hostAddr = hostAddr;
		// getBytes uses the platform default charset, and the bytes are sent exactly as given with
		// no line terminator added.
		ipCmd = command.getBytes();
		this.dispPanel = dispPanel;
	}
    
    public zTcpSocketClient(int port, String hostAddr, String command)
	{
		toServer = null;
		fromServer = null;
		response = "";
		serverPort = port;
        this.hostAddr = hostAddr;
		ipCmd = command.getBytes();
		dispPanel = null;
	}
      
    public zTcpSocketClient(Display dispPanel, int port, String hostAddr, byte[] command)
	{
		toServer = null;
		fromServer = null;
		response = "";
		serverPort = port;
        this.hostAddr = hostAddr;
		ipCmd = command;
		this.dispPanel = dispPanel;
	}
	
	@Override
    public void Work() 
	{
		super.Work();
		
		while(!this.ShouldStop())
		{
			try 
			{
                InetAddress host = InetAddress.getByName(hostAddr);
                Context.log.info("Socket: Connecting to server on port " + serverPort);
                
				socket = new Socket(host, serverPort);
				// With this timeout, readLine throws SocketTimeoutException, an IOException, when
				// no full line arrives within five seconds, so the attempt ends in the IOException
				// handler.
				socket.setSoTimeout(5000);
                Context.log.info("Socket: just connected to " + socket.getRemoteSocketAddress());
                toServer = new DataOutputStream(socket.getOutputStream());
                fromServer = new BufferedReader(new InputStreamReader(
                                                socket.getInputStream()));

                toServer.write(ipCmd);
                toServer.flush();
                Context.log.info("Socket: Hello from " + socket.getLocalSocketAddress());
                
                // readLine returns null when the server closes without sending a line; that null
                // becomes the response and is also passed to the panel.
                response = fromServer.readLine();
                System.out.println("Client received: " + response +" from Server");
        		if(dispPanel != null)
				{
					dispPanel.showTcpServerResponse(response);
				}		
           }
			catch(UnknownHostException ex)
			{
				Context.log.info("Unknown Host Exception: " + 
						ex.getMessage());
			}
			catch(IOException e)
			{
				Context.log.info("Exception at sending tcp message: " +
						e.getMessage());
			}
			finally
			{
				try
				{
					// streams and socket stay null when the connection could not be made
					if(toServer != null)
						toServer.close();
					if(fromServer != null)
						fromServer.close();
					if(socket != null)
						socket.close();
					// Stop is called after every attempt, whether it succeeded or failed.
					Stop();
				}
				catch (IOException e) 
				{
					Context.log.info("Exception closing the streams: " +
							e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Returns the empty string until a reply line has been read.
	 */
	public String getResponse()
	{
		return response;
	}
	
	/**
	 * Returns false before the first connection, while socket is still null.
	 */
	public boolean isClosed()
	{
		if(socket == null)
			return false;
		return socket.isClosed();
	}
}
