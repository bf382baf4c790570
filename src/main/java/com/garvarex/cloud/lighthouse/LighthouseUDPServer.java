/*
 * Runs a UDP listener thread that learns each node's public address. Each datagram is expected to
 * be JSON naming the sender's identifier, its target and its local port. The source IP and port,
 * the local port and the raw payload are written onto the matching connection request row, and
 * RequestConnection later reports them to the peer. Datagrams that are not JSON are dropped, and
 * an IOException ends the loop.
 */
package com.garvarex.cloud.lighthouse;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zThread;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

public class LighthouseUDPServer extends zThread
{
	int listenport = 0;
	
	public LighthouseUDPServer( int listenport )
	{
		this.listenport = listenport;
	}
		
	@Override
	public void Work()
	{
		Context.log.info( "UDP Server Started" );

		DatagramSocket serversocket = null;
		// One 1024-byte buffer is shared by every packet. A longer datagram is truncated to fit.
		byte[] data = new byte[1024];
		
		try
		{
			serversocket = new DatagramSocket( this.listenport );
			
			// ShouldStop is checked only between packets, because receive blocks until a datagram
			// arrives.
			while ( ! ShouldStop() )
			{
				DatagramPacket packet = new DatagramPacket(data, data.length);
				serversocket.receive( packet );

				InetAddress address = packet.getAddress();
				String ipadd = address.getHostAddress();
				int port = packet.getPort();
				int localport = 0;
				
				// Only the bytes of this packet; the buffer is reused between packets
				String payload = new String( packet.getData(), 0, packet.getLength() ).trim();
				try
				{
					JSONObject jpayload = new JSONObject( payload );
					String identifier = jpayload.optString( "identifier", "" );
					String id_target = jpayload.optString( "id_target", "" );
					// Missing fields default to empty strings and port 0.
					localport = jpayload.optInt( "localport", 0 );
					
					// Update the connection request
					zDatabase.DatabasePackage dbpack = Context.database.CreatePackage();
					if ( null != dbpack )
					{
						String sql = "UPDATE lighthouse_connectionrequest" + 
									"    SET publicudpaddress=?, publicudpport=?, localudpport=?, metadata=?, modified=NOW()" +
									"    WHERE (identifier=?) AND (id_target=?) ";
						// If no request row matches the identifier and target, the update changes
						// nothing and the datagram has no effect.
						Context.database.Execute( dbpack, sql, ipadd, port, localport, payload, identifier, id_target );

						dbpack.Delete();
					}

				}
				catch ( JSONException e1 ) {}
			}
		}
		catch ( IOException e)
		{
			// A socket closed by Stop ends the loop normally; any other failure is reported
			if ( serversocket == null || !serversocket.isClosed() ) Context.log.warning( "UDP Server: " + e );
		}

		if ( serversocket != null )
		{
			serversocket.close();
		}
		
		Context.log.info( "UDP Server Stopped" );
	}
}
