/*
 * Sends control events as single UDP datagrams to a listener on port 9001 of the loopback address.
 * Each public method builds a JSON object whose "data" field names the event. The per-client
 * moderator calls also add an "id", and every method hands the serialized text to SendEvent. All
 * sends share the one socket opened in the constructor, and no reply is ever read, so a send does
 * not confirm delivery.
 */
package com.garvarex.cloud.byod;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

import org.json.JSONObject;

public class Reflector {
	/**
	 * Shared by every send; stays null if creating the socket throws in the constructor.
	 */
	DatagramSocket socket = null;
	public Reflector()
	{
		  //create a datagram socket
		try {
			socket = new DatagramSocket();
			socket.bind(null);
		} catch (SocketException e) {
		}
	}
	
	public void KickBYOD()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "KickBYOD");
		SendEvent(jevent.toString());		
	}
	public void StartRecording()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "StartRecording");
		SendEvent(jevent.toString());		
	}
	public void StopRecording()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "StopRecording");
		SendEvent(jevent.toString());		
	}
	public void NetworkChange()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "NetworkChange");
		SendEvent(jevent.toString());		
	}
	public void ModeratorEnable(boolean enable)
	{
		JSONObject jevent = new JSONObject();
		if(enable)
			jevent.put("data", "ModeratorModeEnable");
		else
			jevent.put("data", "ModeratorModeDisable");
		SendEvent(jevent.toString());		
	}
	/**
	 * For clientId 7 the datagram holds a JSON object with data ModeratorShow and id 7; the
	 * receiver must read the id to know which client is meant.
	 */
	public void ModeratorShow(int clientId)
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "ModeratorShow");
		jevent.put("id", clientId);
		SendEvent(jevent.toString());		
	}
	
	public void ModeratorKick(int clientId)
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "ModeratorKick");
		jevent.put("id", clientId);
		SendEvent(jevent.toString());		
	}
	
	public void ModeratorGetStatus()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "ModeratorGetStatus");
		SendEvent(jevent.toString());		
	}
	public void ChangeSource()
	{
		JSONObject jevent = new JSONObject();
		jevent.put("data", "ChangeSource");
		SendEvent(jevent.toString());		
	}
	/**
	 * The text is encoded with the platform default charset. An IOException from the lookup or the
	 * send is only printed, so callers never learn that a send failed.
	 */
	void SendEvent(String event)
	{
		 byte[] sendData = event.getBytes();               
         // Fixed destination port; the receiving process must listen on this port on the same
         // host.
         int port = 9001;
         //create a packet
         DatagramPacket packet;
		try {
			String ip = "127.0.0.1";
	        InetAddress address = InetAddress.getByName(ip);
	        packet = new DatagramPacket(sendData, sendData.length, address, port);
	        socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}           
        
	}
}
