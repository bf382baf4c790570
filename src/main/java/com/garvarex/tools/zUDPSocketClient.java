/*
 * Sends one UDP datagram to a fixed address and port on a worker thread. The constructors store
 * the target and payload, Start from the thread base class runs Work, and Work sends, logs, closes
 * the socket and stops the worker. Because the socket is closed after the first run, each instance
 * sends once.
 */
package com.garvarex.tools;

import com.garvarex.cloud.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class zUDPSocketClient extends zThread {

    InetAddress address;
    int port;
    byte[] buffer;
    DatagramSocket socket;

    protected zUDPSocketClient()
    {
        try {
            socket = new DatagramSocket();
            socket.bind(null);
        } catch (SocketException e) {
        }
    }

    public zUDPSocketClient(InetAddress ipAddress, int port, byte[] packetData)
    {
        this();
        address = ipAddress;
        this.port = port;
        buffer = packetData;
    }

    public zUDPSocketClient(InetAddress ipAddress, int port, String command)
    {
        // Strings become bytes in the platform default charset. The constructors taking a String
        // host resolve the name at construction and throw UnknownHostException if it cannot be
        // resolved.
        this(ipAddress,port,command.getBytes());
    }

    public zUDPSocketClient(String ipAddress, int port, String command) throws UnknownHostException
    {
        this(InetAddress.getByName(ipAddress),port,command.getBytes());
    }

    public zUDPSocketClient(String ipAddress, int port, byte[] bytesToSend) throws UnknownHostException
    {
        this(InetAddress.getByName(ipAddress),port,bytesToSend);
    }


    @Override
    public void Work()
    {
        super.Work();

        try
        {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);
            socket.send(packet);

            Context.log.info("UDP Addr:" + address.getHostAddress() + " Port: " + port + " Command: " + new String(buffer));
        }
        catch (UnknownHostException e) {
            Context.log.info(e.getMessage());
        }
        catch (Exception e) {
            Context.log.info(e.getMessage());
            e.printStackTrace();
        }
        finally {
            socket.close();
            // Called on the worker itself, so Stop skips joining its own thread and only clears
            // the thread slot.
            Stop();
        }

    }



}
