package com.garvarex.cloud.tunnel;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zJSON;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zQueue;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up a point-to-point tunnel. It first meets its peer through the Lighthouse RPC service to
 * learn UDP endpoints, then runs openvpn with them.
 */
public class zTunnel
{
    public enum StateConnection
    {
    	NOT_CONNECTED,
    	CONNECTING,
    	CONNECTED
    }
	
    /**
     * Values rise in steps of 10 as the connection progresses, so GetValue can be compared for
     * progress. ERROR is -1, below every real step.
     */
    public enum StateConnecting
    {
        START(0),
        INIT(10),
        GETPUBLICADDRESS(20),
        REGISTER(30),
        ROLESPECIFIC(40),
        REQUESTCONNECTION(50),
        REQUESTFINALIZING(60),
        REQUESTFINISHED(70),
        TUNNELSTART(80),
        TUNNELCONNECTING(90),
        TUNNELCONNECTED(100),

    	ERROR(-1);
    	
    	private int state_internal;
    	
    	StateConnecting(int level)
    	{
    		state_internal = level;
    	}
    	
    	public int GetValue()
    	{
    		return(state_internal);
    	}
    }

    public zTunnel()
	{
        Initialize();
	}
	
	void Initialize()
	{
		state_connected = false;
		event_connected = new zEvent(false);
		device = null;
		zproc = null;
		error = "";
		thread = null;
		state_connection = StateConnection.NOT_CONNECTED;
		// The Lighthouse server's API, as the ConnectToLightHouse screen names it
		url_lighthouse = String.format("http://%s:8080/zNode", Context.dictionary.GetNode("lighthouse/ipaddress"));
		apibase_lighthouse = url_lighthouse + "/API";
	}
	
	/**
	 * The two ids are only stored. retval is never changed, so this always returns false.
	 */
	public boolean Configure(String id_local, String id_remote)
	{
		boolean retval = false;
	
		
		this.id_local = id_local;
		this.id_remote = id_remote;
		
		return(retval);
	}
	
	/**
	 * Starts a new connector thread only from NOT_CONNECTED. Any other state returns false without
	 * starting a thread.
	 */
	public boolean Connect()
	{
		boolean retval = false;

		if (state_connection == StateConnection.NOT_CONNECTED)
		{
			state_connection = StateConnection.CONNECTING;
			state_connecting = StateConnecting.START;
			thread = new ThreadConnector();
			thread.Start();
			retval = true;
		}
		
		return(retval);
	}
	
	public StateConnection GetStateConnection()
	{
		return(state_connection);
	}

	public StateConnecting GetStateConnecting()
	{
		return(state_connecting);
	}

	/**
	 * This is written by the openvpn log analyzer and read by the connector thread.
	 * event_connected here is separate from the outer zTunnel one.
	 */
	class TunnelInfo
	{
		zEvent event_connected;
		boolean connected;
		String device;
		
		TunnelInfo()
		{
			event_connected = new zEvent(false);
			connected = false;
			device = null;
		}
	}
	
	class ThreadConnector extends zThread
	{
		String myipaddress;
		zJSON zj;
		TunnelInfo tunnelinfo;
		
		ThreadConnector()
		{
			zj = new zJSON();
			tunnelinfo = new TunnelInfo();
		}
		
		/**
		 * The outer loop retries the whole registration and exchange until it completes or a stop
		 * is requested. Every retry after a failure waits one second first.
		 */
		@Override
		public void Work()
		{
			boolean connectionmade = false;
			boolean failed = false;
			boolean success;
			String role = "";
			String identifier = "";
			String displayname = "";
			String targetudpaddress = "";
			int targetudpport = 0;
			int localudpport = 0;
			boolean msgshown_errorconnectionfailure = false;
			
			String params;
			JSONObject jip;
			
			// Setup initial state
			//
			state_connecting = StateConnecting.INIT;

			while((connectionmade == false) && (ShouldStop() == false))
			{
				success = false;
				// A delay if this is not our first failure
				if (failed == true)
					zSleep(1000);
				
				// Get this machine's identifier
				identifier = Context.identifier;
				// Get our role from the dictionary
				role = Context.dictionary.GetNode("device/mode");
				// Get our displayname
				displayname = Context.devicestate.GetDisplayname();

				// Setup our base
				zj.SetBase(apibase_lighthouse);
				
				// Get our public Address so that we can provide it to the system
				state_connecting = StateConnecting.GETPUBLICADDRESS;
				jip = zj.GetRPC("Lighthouse:WhatIsMyIPAddress", "", 10000);
				
				// A null reply means the Lighthouse call did not answer. The loop restarts from
				// registration after the failure delay.
				if (jip == null)
				{
			        if (msgshown_errorconnectionfailure == false)
			        {
			        	msgshown_errorconnectionfailure = true;
			        }
			        //
			        failed = true;
			        continue;
				}
	
				
				// Register our node with the Lighthouse server
				state_connecting = StateConnecting.REGISTER;
				// The display name is URL-encoded, so that spaces and '&' survive as one form value
				try
				{
					displayname = URLEncoder.encode(displayname, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
				}
				params = String.format("identifier=%s&role=%s&displayname=%s", identifier, role, displayname);
				JSONObject jreg = zj.GetRPC("Lighthouse:RegisterNode", params);
				
				// Get who we share this tunnel information with
				String id_other = null;
				state_connecting = StateConnecting.ROLESPECIFIC;
				// home publishes a group holding its one paired node and targets that node.
				// roaming asks FindHome for its target. Any other role leaves id_other null.
				if (role.equalsIgnoreCase("home") == true)
				{
					String paired_identifier = Context.dictionary.GetNode("device/paired_identifier");
					String paired_displayname = Context.dictionary.GetNode("device/paired_displayname");
					
					JSONArray jarray = new JSONArray();
					try
					{
						JSONObject jnode = new JSONObject();
						jnode.put("identifier", paired_identifier);
						jnode.put("displayname", paired_displayname);
						jarray.put(jnode);
					}
					catch (JSONException e)
					{
					}
					
					String sarray = "";
					try
					{
						// The group JSON is URL-encoded so its quotes, braces and commas survive
						// as one form value.
						sarray = "group=" + URLEncoder.encode(jarray.toString(), "UTF-8");
					}
					catch (UnsupportedEncodingException e1)
					{
					}
					jreg = zj.GetRPC("Lighthouse:RegisterGroup", "identifier=" + identifier + "&" + sarray);
					if (jreg == null)
					{
						failed = true;
						continue;
					}

					// Our initial target to connect to...
					id_other = paired_identifier;
				}
				else if(role.equalsIgnoreCase("roaming") == true)
				{
					// Get our HomeIdentifier for where to connect (based on our identifier machine)
					JSONObject jfh = zj.GetRPC("Lighthouse:FindHome", "identifier=" + identifier);
					if (jfh == null)
					{
						failed = true;
						continue;
					}

					// We are a roaming node.  Lets find out home and how to reach to them
					JSONObject jreturn = jfh.optJSONObject("return");
					if (jreturn == null)
					{
						failed = true;
						continue;
					}
					id_other = jreturn.optString("id_home");
				}
				
				//
				// Now that we have registered ourselves, lets exchange connection information
				//
				boolean done = false;
				try (DatagramSocket socket = new DatagramSocket())
				{
					// One socket serves the whole exchange. Its local port is the one reported to
					// the peer and later handed to openvpn as --lport, and it is closed before
					// openvpn starts so that port is free again, or when the exchange fails.
					boolean firstdisplay = true;

					state_connecting = StateConnecting.REQUESTCONNECTION;
			
					// Polls RequestConnection once a second until both sides' info has been
					// exchanged.
					while((done == false) && (ShouldStop() == false))
			        {
				       	params = String.format("identifier=%s&id_target=%s", identifier, id_other);
						JSONObject jcr = zj.GetRPC("Lighthouse:RequestConnection", params);
						
						String udpaddress = null;
						int udpport = 0;
						//
						success = (jcr != null) && jcr.optBoolean("success");
	
						boolean targetready = false;
						boolean targetinfo = false;
						boolean selfinfo = false;
						
						if (success == true)
						{
							JSONObject jret = jcr.optJSONObject("return");
							//
							targetready = jret.optBoolean("targetready");
							targetinfo = jret.optBoolean("targetinfo");
							selfinfo = jret.optBoolean("selfinfo");
							//
							udpaddress = jret.optString("udpserver", null);
							udpport = jret.optInt("udpport", 0);
							targetudpaddress = jret.optString("targetudpaddress", "");
							targetudpport = jret.optInt("targetudpport", 0);
							//
							if ((targetready == false) && (firstdisplay == true))
							{
								firstdisplay = false;
							}
						}
			
						// Check for the targetready
						if ((targetready == true) && (selfinfo == false))
						{
							// The payload goes out from the same socket, so the packet's source
							// port equals the localport value it carries.
							state_connecting = StateConnecting.REQUESTFINALIZING;
							
							// Send back our local ports to the remote systems that are ready
		                    InetAddress ipaddress = InetAddress.getByName(udpaddress);
	                    	localudpport = socket.getLocalPort();
	                    	JSONObject jpayload = new JSONObject();
	                    	jpayload.put("identifier", identifier);
	                    	jpayload.put("id_target", id_other);
	                    	jpayload.put("localport", localudpport);
	                    	String payload = jpayload.toString();
							byte[] data = payload.getBytes();
							DatagramPacket packet = new DatagramPacket(data, data.length, ipaddress, udpport);
							socket.send(packet);
						}
		
						// Get out when we have done our dance
						if ((targetinfo == true) && (selfinfo == true))
						{
							// Both our own and the target's info are known, so the exchange is
							// finished.
							done = true;
							break;
						}
			        	
						// Quick sleep if we are going to try again
						zSleep(1000);
			        }
			
					// Cleanup
					socket.close();
				}
				catch (IOException | JSONException e)
					{
					e.printStackTrace();
					}
				
				// Now that we have created our pipes, we can remove the information so that
				// another tunnel can happen in the future
				state_connecting = StateConnecting.REQUESTFINISHED;
				params = String.format("identifier=%s&id_target=%s", identifier, id_other);
				zj.GetRPC("Lighthouse:RequestConnectionClear", params);
				
				// We have been connected, unless the exchange was stopped or failed
				connectionmade = done;
		        failed = !done;
			}
			
	        // Was the connection made
	        if (connectionmade == true)
	        {
		        // openvpn runs peer to peer over tun, pointed at the endpoint learned in the
		        // exchange. With targetudpport 5000 and localudpport 40000 the arguments hold
		        // --rport 5000 --lport 40000.
		        state_connecting = StateConnecting.TUNNELSTART;
		        //
				List<String> list_args = new LinkedList<>();
				list_args.add("--dev"); list_args.add("tun");
				list_args.add("--remote"); list_args.add(targetudpaddress);
				list_args.add("--rport"); list_args.add(String.format("%d", targetudpport));
				list_args.add("--lport"); list_args.add(String.format("%d", localudpport));
				list_args.add("--comp-lzo"); list_args.add("--fast-io");
				
				// Tunnel endpoint addresses depend on the role
				if (role.equalsIgnoreCase("home") == true)
				{
					// home takes the .1 address and roaming the .2 address, each naming the other
					// as remote, so the two ends mirror each other.
					list_args.add("--ifconfig"); list_args.add("25.1.0.1"); list_args.add("25.1.0.2");
				}
				else
				{
					list_args.add("--ifconfig"); list_args.add("25.1.0.2"); list_args.add("25.1.0.1");
				}
		
				// Create our zProcess and connect to it
				zproc = new zProcess();
				zproc.Configure("/usr/sbin/openvpn", "/home/pi", list_args);
				zproc.CaptureOutput();
				//
				// Register for OUTPUT events
				//
		        zproc.RegisterOutputProcessor("log_analyzer", new zEvent.Action()
		        {
		        	TunnelInfo tinfo;
		        	final zQueue<String> out;
		        	final Pattern pline;
		        	final Pattern pdev;
		        	final Pattern pcomplete;
		        	Matcher m;

		        	{
		        		// Binding tinfo here makes the analyzer write into this connector's
		        		// TunnelInfo, the one Work waits on.
		        		tinfo = tunnelinfo;
		        		out = zproc.GetOutputQueue();
		        		// Log lines start with a timestamp, followed by the message: openvpn 2.6's
		        		// date and time, or the five fields of older versions
		        		pline = Pattern.compile("(?:(?<date>[0-9]{4}-[0-9]{2}-[0-9]{2}) (?<clock>[^ ]*)|(?<weekday>[^ ]*) (?<month>[^ ]*) (?<day>[^ ]*) (?<time>[^ ]*) (?<year>[^ ]*)) (?<line>.*)");
		        		pdev = Pattern.compile("TUN/TAP device (?<dev>[^ ]*) opened");
		        		pcomplete = Pattern.compile("Initialization Sequence Completed");
		        		m = null;
		        	}
		        	
					@Override
					public void Work()
					{
						// Each trigger drains every queued output line, not just one.
						while(out.IsEmpty() == false)
						{
							String logline = out.Dequeue();
							String line = null;
							
							if (logline != null)
							{
								// A line is used only when it has a timestamp before the message.
								// Other output lines are skipped.
								m = pline.matcher(logline);
								if (m.find() == true)
								{
									line = m.group("line");
								}
							}
							
							if (line != null)
							{
								// Find interesting things
								//
								
								// "TUN/TAP device..." -- Show device created
								m = pdev.matcher(line);
								if (m.find() == true)
								{
									tinfo.device = m.group("dev");
								}
								
								// Show connected when "Initialization Sequence Completed" is seen
								m = pcomplete.matcher(line);
								if (m.find() == true)
								{
									// This releases the Wait in Work once openvpn reports its
									// initialization is complete.
									tinfo.event_connected.Trigger();
								}
							}
						}
					}
		        });
				
		        // Start the process
		        //
		        state_connecting = StateConnecting.TUNNELCONNECTING;
				zproc.Start();
				// Wait for the tunnel to connect
				tunnelinfo.event_connected.Wait();
				// The state is checked after Wait returns. Only a set event moves the tunnel to
				// CONNECTED.
				if (tunnelinfo.event_connected.GetState() == true)
				{
					event_connected.Trigger();
					state_connected = true;
				    state_connecting = StateConnecting.TUNNELCONNECTED;
					state_connection = StateConnection.CONNECTED;
				}
				
				// Wait for the program to stop
				zproc.WaitForExit();
	        }
	        
	        // openvpn has exited, or a stop came first: the tunnel is down, and Connect may start
	        // it again
	        state_connected = false;
	        state_connection = StateConnection.NOT_CONNECTED;
		}
	}
	
	//
	String id_local;
	String id_remote;

	zEvent event_connected;
	boolean state_connected;
    String device;
	String error;
	StateConnection state_connection;
	StateConnecting state_connecting;
	
    String url_lighthouse;
    String apibase_lighthouse;
    
	ThreadConnector thread;
	zProcess zproc;
}
