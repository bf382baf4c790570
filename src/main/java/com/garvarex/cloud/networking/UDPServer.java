/*
 * Runs a UDP listener on a zThread. Work binds a DatagramSocket to the port given to the
 * constructor and passes each received datagram to ProcessPacket, which prints the sender and the
 * payload. receive blocks, so ShouldStop is checked only between packets. Subclasses may override
 * ProcessPacket and reach serversocket.
 */
package com.garvarex.cloud.networking;

import com.garvarex.tools.zThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPServer extends zThread
{
    /**
     * Passed to DatagramSocket as is; a value of 0 would bind any free port.
     */
    int listenport = 0;
    protected DatagramSocket serversocket = null;
    
    public UDPServer(int listen)
    {
        listenport = listen;
    }
    
    @Override
    public void Work()
    {
        try
        {
            serversocket = new DatagramSocket(listenport);
            while(!ShouldStop())
            {
                // A fresh 1024-byte buffer is used for each packet. Datagrams longer than that are
                // truncated to 1024 bytes.
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                serversocket.receive(packet);

                ProcessPacket(packet);
            }
        }
        catch (IOException ioe)
        {
            // A socket closed by Stop ends the loop normally; any other failure is reported
            if(serversocket == null || !serversocket.isClosed())
            {
                System.err.printf("UDPServer on port %d stopped: %s\n", listenport, ioe);
                ioe.printStackTrace();
            }
        }
        
        // Reached after the loop ends or after a caught IOException, so the socket is released in
        // both cases.
        if(serversocket != null) serversocket.close();
    }
    
    public void ProcessPacket(DatagramPacket packet)
    {
        InetAddress address = packet.getAddress();
        String ipadd = address.getHostAddress();
        int port = packet.getPort();

        int localport = 0;
        int offset = packet.getOffset();
        
        byte[] data_buffer = packet.getData();
        // Copies only the received length, starting at the packet offset; a 5-byte datagram gives
        // a 5-byte payload, not 1024. The bytes are decoded with the platform default charset.
        byte[] byte_payload = new byte[packet.getLength()];
        for(int i = 0; i < packet.getLength(); i++) byte_payload[i] = 
        		data_buffer[i + offset];
        
        String payload = new String(byte_payload);
        System.out.printf("[%s:%d] > %s\n", ipadd, port, payload);
    }
}
