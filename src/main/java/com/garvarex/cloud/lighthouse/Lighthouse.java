/*
 * Keeps a database registry for pairing nodes: nodes register with a role, groups list their
 * member nodes, and two nodes meet through connection requests. A node calls RequestConnection for
 * a target, which inserts a row that expires after one minute. The UDP server then fills in that
 * node's public address from its datagram, and the peer's row supplies the target endpoint once
 * the peer has made its own request. Each side calls RequestConnectionClear when it is done, and
 * both rows are deleted only after both are marked complete. Every method deletes its database
 * package before returning.
 */
package com.garvarex.cloud.lighthouse;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.util.Set;

public class Lighthouse
{
	public boolean RegisterNode( String identifier, String role, String displayname )
	{
		boolean retval = false;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
		if ( null != dbpack )
		{
			// REPLACE swaps out any row that clashes on a unique key, so registering again
			// overwrites the row instead of failing.
			String sql = "REPLACE INTO lighthouse_registry" + 
						" (identifier, role, displayname, modified) " +
						" VALUES(?, ?, ?, NOW()) ";
			retval = Context.database.Execute( dbpack, sql, identifier, role, displayname );
		
			dbpack.Delete();
		}
				
		return retval;
	}
	
	public static class GroupNode
	{
		public String identifier;
		public String displayname;
	}

	public boolean RegisterGroup( String identifier, Set< GroupNode > set_nodes )
	{
		boolean retval = false;

		boolean valid = true;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
		if ( null != dbpack )
		{
			// Deleting and reinserting run inside one transaction, so the group's membership is
			// replaced all or nothing. An empty set commits an empty group.
			Context.database.Execute( dbpack, "START TRANSACTION" );
			
			String sql = "DELETE from lighthouse_groups WHERE id_group=?";
			valid &= Context.database.Execute( dbpack, sql, identifier );
			
			sql = "INSERT into lighthouse_groups" + 
						"   (id_group, id_member, displayname, modified) " +
						"  VALUES (?, ?, ?, NOW())";
			for ( GroupNode node: set_nodes )
			{
				// The &= operator keeps valid false once any statement fails, and that leads to a
				// rollback.
				valid &= Context.database.Execute( dbpack, sql, identifier, node.identifier, node.displayname );
			}
			
			if ( valid )
			{
				Context.database.Execute( dbpack, "COMMIT" );
			}
			else
			{
				Context.database.Execute( dbpack, "ROLLBACK");
			}
		
			dbpack.Delete();

			retval = valid;
		}
				
		return retval;
	}
	
	public String FindHome( String identifier )
	{
		String id_home = null;
		
		// This read-only lookup uses the default package rather than the write server.
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage();
		if ( null != dbpack )
		{
			String sql = "SELECT id_group" +
						"   FROM lighthouse_groups" +
						"   WHERE id_member=? ";
			if ( Context.database.ExecuteQuery( dbpack, sql, identifier ) )
			{
				try
				{
					// Only the first row is used, with no ORDER BY, so a member listed in several
					// groups gets whichever row comes back first. The result is null if there is
					// no row or a SQL error occurs.
					if ( dbpack.rs.next() )
					{
						id_home = dbpack.rs.getString( "id_group" );
					}
				}
				catch ( java.sql.SQLException e ){}
			}
			dbpack.Delete();
		}

		return id_home;
	}
	
	public static class RequestConnectionResponse
	{
		// Local configuration
		public boolean targetready;
		/**
		 * True only when the peer's row holds a UDP port above 0, meaning the UDP server has
		 * recorded the peer's datagram.
		 */
		public boolean targetinfo;
		/**
		 * True when this node's own row already holds metadata, that is, its datagram has reached
		 * the UDP server.
		 */
		public boolean selfinfo;
		public String udpserver;
		public int udpport;

		// Remote target configuration
		public String targetudpaddress;
		public int targetudpport;
	}
	public RequestConnectionResponse RequestConnection( String identifier, String id_target )
	{
		RequestConnectionResponse retval = null;
		
		boolean valid = true;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
		if ( null != dbpack )
		{
			boolean exists = false;
			
			// Expired rows are purged first, so a stale request is not counted as existing below.
			String sql = "DELETE FROM lighthouse_connectionrequest" +
						"    WHERE timeexpire < NOW()";
			Context.database.Execute( dbpack, sql );
			
			RequestConnectionResponse response = new RequestConnectionResponse();

			// Register our own request unless it already exists
			sql = "SELECT publicudpaddress, publicudpport, metadata" +
					"    FROM lighthouse_connectionrequest" +
					"    WHERE identifier=? AND id_target = ? ";
			Context.database.ExecuteQuery( dbpack,  sql, identifier, id_target );
			try { exists = dbpack.rs.next(); } catch ( java.sql.SQLException e ) {}
			if ( ! exists )
			{
				sql = "INSERT INTO lighthouse_connectionrequest" +
					" (identifier, id_target, timeexpire, modified) " + 
					"   VALUES (?, ?, NOW() + INTERVAL 1 MINUTE, NOW()) ";
				
				// The one-minute expiry is set only on insert. Repeating the call while the row
				// exists does not extend it.
				valid &= Context.database.Execute( dbpack, sql, identifier, id_target );
			}
			else
			{
				try
				{
					String metadata = dbpack.rs.getString( "metadata" );
				
					if ( null != metadata )
					{
						if ( ! metadata.isEmpty() )
						{
							response.selfinfo = true;
						}
					}
				}
				catch ( java.sql.SQLException e ) {}	
			}
			
			// Get the public IP/port for the remote target
			sql = "SELECT publicudpaddress, publicudpport, metadata" +
					"    FROM lighthouse_connectionrequest" +
					"    WHERE identifier=? AND id_target = ? ";
			// The arguments are swapped to read the peer's row. Example: A calls first and gets
			// targetready false; B then calls, finds A's row and gets targetready true, plus
			// targetinfo if A's datagram has arrived.
			Context.database.ExecuteQuery( dbpack,  sql, id_target, identifier );
			try
			{
				exists = dbpack.rs.next();
				
				if ( exists )
				{
					response.targetudpaddress = dbpack.rs.getString( "publicudpaddress" );
					response.targetudpport = dbpack.rs.getInt( "publicudpport" );
				}
			}
			catch ( java.sql.SQLException e ) {}

			if ( exists )
			{
				response.targetready = true;
				// The lighthouse UDP address comes from the dictionary, so the node knows where to
				// send the datagram that records its public endpoint.
				response.udpserver = Context.dictionary.GetNode( "lighthouse/ipaddress" );				
				response.udpport = Context.dictionary.GetInt( "lighthouse/udpport" );
				
				if ( response.targetudpport > 0 )
				{
					response.targetinfo = true;
				}
			}
			
			dbpack.Delete();
			
			// Null means no package was available or the insert failed. Query errors still yield a
			// response.
			if ( valid )
			{
				retval = response;
			}
		}
				
		return retval;
	}
	
	public boolean RequestConnectionClear( String identifier, String id_target )
	{
		// The result stays true whatever the database calls return.
		boolean retval = true;

		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage( zDatabase.ServerType.WRITE );
		if ( null != dbpack )
		{
			int num = 0;
			
			// Mark our request as done
			String sql = "UPDATE lighthouse_connectionrequest" + 
						"    SET complete=1" +
						"    WHERE identifier=? AND id_target=?";
			Context.database.Execute( dbpack, sql, identifier, id_target );
			
			// If both parties are done, clear the requests
			sql = "set @id_me = ?; set @id_target = ?; ";
			Context.database.Execute( dbpack, sql, identifier, id_target );
			
			// This counts the completed rows in both directions of the pair. A result of 2 means
			// each side has cleared its request.
			sql = "SELECT COUNT(complete) as value " + 
					"from (select * from lighthouse_connectionrequest cr" +
						" where ((identifier=@id_me and id_target=@id_target) or (identifier=@id_target and id_target=@id_me)) and complete" +
						") as z; ";
			Context.database.ExecuteQuery( dbpack,  sql );
			try
			{
				if ( dbpack.rs.next() )
				{
					num = dbpack.rs.getInt( "value" );
				}
			}
			catch ( java.sql.SQLException e ) {}				

			if ( num == 2 )
			{
				sql = 	"set @id_me = ?; set @id_target = ?; " + 
						"DELETE FROM lighthouse_connectionrequest" + 
						"    WHERE identifier=@id_me AND id_target=@id_target; " +
						"DELETE FROM lighthouse_connectionrequest" + 
						"    WHERE identifier=@id_target AND id_target=@id_me; ";
				Context.database.Execute( dbpack, sql, identifier, id_target );
			}

			dbpack.Delete();
		}
						
		return retval;
	}
}
