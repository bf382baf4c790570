/*
 * Accepts telnet clients on a TCP port (2323 by default), up to 10 at once, and gives each a
 * ThreadWorker that runs a CommandStreamProcessor over the socket streams. AddEvent queues events,
 * and ThreadEventWorker copies each one to every connected processor's q_incoming. hash_workers is
 * shared by the accept loop, the workers and the event worker, always under its own lock. Stop
 * closes the server socket so a waiting accept returns and the loop can end.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TelnetCommandServer extends zThread
{
	/**
	 * Checked under the hash_workers lock before each worker starts; an 11th concurrent client
	 * gets a notice and is disconnected.
	 */
	private static final int MAX_NUMBER_OF_CLIENTS = 10;
	int port; 
	ServerSocket serverSocket;
	/**
	 * A synchronized set still needs an explicit lock to be iterated, so every loop over it holds
	 * synchronized(hash_workers).
	 */
	Set<ThreadWorker> hash_workers = Collections.synchronizedSet(new HashSet<ThreadWorker>(MAX_NUMBER_OF_CLIENTS));
	zQueue<String> q_incoming = new zQueue<String>();
	ThreadEventWorker thread_eventworker;
	
	public TelnetCommandServer()
	{
		// Configure only records the port and always returns true; the socket is bound later in
		// Work, so the port must be set before Start.
		Configure(2323);
	}

	public boolean Configure(int port)
	{
		boolean retval = false;
		
		this.port = port;
		retval = true;
		
		return retval;
	}
	
	@Override
	public boolean Stop(boolean block) 
	{
		try 
		{
			if (serverSocket != null) 
			{
				// Closing the socket makes a waiting accept throw a SocketException, which the
				// IOException catch in Work logs before ShouldStop is rechecked.
				serverSocket.close();
			}
		} 
		catch (IOException e) 
		{}
		
		boolean retval = super.Stop(block);
		return retval;
	}

	@Override
	public void Work() 
	{
		try 
		{
			// If the port cannot be bound, Work returns at once and no event worker is started.
			serverSocket = new ServerSocket(port);
		} 
		catch (IOException e) 
		{
			Context.log.severe("*** Could not allocate socket\n");
			return;
		}

		thread_eventworker = new ThreadEventWorker();
		thread_eventworker.Start();
		
		ThreadWorker thread_worker = null;
		int numberofConnections = 0;
		
		while (!ShouldStop()) 
		{
			try 
			{
				// accept waits at most 5 minutes, and the timeout is swallowed so ShouldStop is
				// rechecked. Each client socket times out a read after 2 minutes with no data.
				serverSocket.setSoTimeout(300000);
				Socket clientSocket = serverSocket.accept();
				clientSocket.setSoTimeout(120000);
				clientSocket.setKeepAlive(true);
				
				thread_worker = new ThreadWorker();
				thread_worker.clientsocket = clientSocket;
                Context.log.info("Starting Client Socket: " + clientSocket.getInetAddress());
                
                synchronized (hash_workers)
                {
                    // Reading the size and adding the worker under one lock keeps the count
                    // consistent with workers removing themselves.
                    numberofConnections = hash_workers.size();
                    if (numberofConnections < MAX_NUMBER_OF_CLIENTS) 
                    {
                        Context.log.info("Under de Maximum simoultaneous connections current size: " + numberofConnections);
                        hash_workers.add(thread_worker);
                        thread_worker.Start();
                    } 
                    else 
                    {
                        try 
                        {
                            PrintStream clientOutput = new PrintStream(clientSocket.getOutputStream());
                            clientOutput.println("Maximum number of connections reached disconnecting");
                            clientSocket.close();
                        } 
                        catch (Exception e) 
                        {
                            Context.log.info("Exception while notifying the last client: " + e.getMessage());
                        }
                    }
                }
			} 
			catch (SocketTimeoutException e1) 
			{
			} 
			catch (IOException e) 
			{
                Context.log.info("Error creating client Socket: " + e.getMessage());
			}
            finally 
            {
                // Runs after every accept attempt, whether a client arrived, the wait timed out or
                // an error occurred.
                System.gc();
            }
		}
		
		// Event delivery stops before the clients are stopped.
		thread_eventworker.Stop(false);
		
		Context.log.info("Closing Telnet Clients and Server");
        synchronized (hash_workers)
        {
	        for (ThreadWorker thread : hash_workers) //kill all clients        
	        {
	            if (thread != null)
	            {
	                Context.log.info("Killing Clients");
	                thread.Stop(false);
	            }
	        }
        }
        
		if(!serverSocket.isClosed())
		{
			try 
			{
				serverSocket.close();
			} 
			catch (IOException ioe) 
			{
                Context.log.info("Error closing Server Socket: " + ioe.getMessage());
			}
		}

	}

	/**
	 * Runs one client's processor on this thread until Start returns, then removes itself from
	 * hash_workers, which frees a connection slot.
	 */
	class ThreadWorker extends zThread
	{
		public CommandStreamProcessor csp = null;
		Socket clientsocket = null;
		@Override
		public void Work() 
		{
			try 
			{
				// csp is assigned before Configure, so the event worker may push events to it
				// before Start runs.
				csp = new CommandStreamProcessor();
				csp.Configure(clientsocket.getInputStream(), clientsocket.getOutputStream());
				csp.Start();
			} 
			catch (IOException e) 
			{
                Context.log.info("Yet Aoother Exception: " + e.getMessage());
			}

	        synchronized (hash_workers)
	        {
	            hash_workers.remove(this);
	        }
	        
			Context.log.info("Finishing telnet client........");
		}
		
		@Override
		public boolean Stop (boolean block)
        {
            boolean retval = super.Stop (block);
            // Setting done ends the processor's loop at its next check.
            if (csp != null)
                csp.done = true;
            return retval;
        }
	}
	
	class ThreadEventWorker extends zThread
	{
		String event_prev = "";
		
		@Override
		public void Work() 
		{
			String event = null;

			Context.log.info("Starting Main EventWorker");

			while(!ShouldStop())
			{
				// The 1000 ms wait bounds how long a stop request can go unnoticed. Dequeue may
				// then return null, and that pass is skipped.
				q_incoming.WaitForNotEmpty(1000L);
				event = null;

				event = q_incoming.Dequeue();

				if(event != null)
				{
					Context.log.info(String.format("event: %s", event));
	
					synchronized(hash_workers)
					{
						try
						{
							for (ThreadWorker thread  : hash_workers) 
							{ 
								// Workers whose processor is not yet created miss this event. An
								// exception aborts delivery to the remaining workers for this
								// event only.
								if (thread.csp == null)
									continue;
								Context.log.info("Pushing event to client thread with name: " + thread.toString());
								thread.csp.q_incoming.Enqueue(event);
				            } 			
						}
						catch(Exception e)
						{
							Context.log.info("Failed to push events to telnet clients: " + e.getMessage());
						}	
					}
					
					event_prev = event;
				}
			}
			Context.log.info("Stopping Main EventWorker");
		}
	}
	
	public void AddEvent(String event)
	{
		// Null events are dropped, as are all events while Context.devicestate.GetAPIEvents() is
		// false.
		if(event != null && Context.devicestate.GetAPIEvents())
			q_incoming.Enqueue(event);
	}
}
