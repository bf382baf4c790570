/*
 * Runs as a singleton thread that first applies the serial port settings taken from the device's
 * display settings. It then forwards each command from the event processor's outbound queue as a
 * UDP datagram to the slave device's IP address on port 9001. The queue take blocks, so the loop
 * advances only when a command arrives. An interrupt ends the loop, after which the thread stops
 * itself and logs how long it ran.
 */
package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Zone_SendCmd;
import com.garvarex.cloud.displaycontrol.Rs232PortSettings;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class Rs232OutboundServer extends zThread  {
	DatagramSocket socket;
	private boolean completed = false;
	private Rs232PortSettings portSettings;
	private int baudRate;
	private int dataBits;
	private int stopBit;
	private String parityStr;
	private static Rs232OutboundServer _instance = null;
	int delay = 50;
	int queueSize=0;
	int maxQueueSize=0;

	protected Rs232OutboundServer()
	{
		completed = false;
		try
		{
			socket = new DatagramSocket();
			socket.bind(null);
		} 
		catch (SocketException e)
		{
		}
	}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Rs232OutboundServer getInstance()
	{
		if(_instance==null)
		{
			_instance = new Rs232OutboundServer();
		}
		return _instance;
	}
	@Override public boolean Stop()
	{
		zSleep(100);
		Context.log.info("RS232 Outbound server stopped at: " + System.currentTimeMillis());
		return super.Stop();
	}

	/**
	 * Baud rate, data bits, stop bit and parity are read once per Work call, before the loop, so
	 * later changes to them are not picked up while the loop runs.
	 */
	@Override public void Work()
	{
		super.Work();
		long startedAt = System.currentTimeMillis();
		long expiredIn = 0;
		boolean ret = false;
		baudRate = Context.devicestate.displaySettings.getRsBaudRate();
		dataBits = Context.devicestate.displaySettings.getRsDataBits();
		stopBit  = Context.devicestate.displaySettings.getRsStopBit();
		parityStr = Context.devicestate.displaySettings.getRsParity();
		
		portSettings = new Rs232PortSettings(baudRate, dataBits, parityStr, stopBit );
		portSettings.setPort();
		while((ShouldStop() == false))
		{
			String outCmd="";
			try
			{
				outCmd = Context.event_processor.outQueue.take();
			}
			catch (InterruptedException e)
			{
				Context.log.info("Wait interrupted ");
				break;
			}
			sendMcuCmdUDP(outCmd);
		}
		Stop();
		expiredIn = System.currentTimeMillis() - startedAt;
		EventProcessor.rs232LogOut("Thread stopped in "+ expiredIn + " msec ");

	}
	
	private boolean sendZoneCmd(String outCmd)
	{
		boolean ret = Command_Zone_SendCmd.execute(1, outCmd);
		EventProcessor.rs232LogOut("Command : " + outCmd + " processed? " +ret);
		zThread.zSleep(delay);
		return ret;
	}
	
	private String sendMcuCmd(String inStr)
	{
		return "";
	}
	/**
	 * Send the message to the server
	 *
	 * @param inStr Message to be sent
	 */
	private String sendMcuCmdUDP(String inStr)
	{
		String retval="";
		byte[] sendData = inStr.getBytes();
		try
		{
			String ip=Context.devicestate.GetSlaveIPAddress();
			int port = 9001;
			InetAddress address = InetAddress.getByName(ip);
			DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
			socket.send(packet);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Pauses 170 ms after every send, whether it failed or not, which limits the queue drain
		// to about six commands a second.
		zSleep(170);
		return retval;
	}
}
