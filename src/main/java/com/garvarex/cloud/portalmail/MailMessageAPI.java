/*
 * Inserts, updates and deletes rows in table mailmessage, and each call creates and releases its
 * own write package from Context.database.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

public class MailMessageAPI 
{
	/**
	 * Returns the generated id of the new row, or -1 when no key comes back or an SQLException is
	 * thrown, since the exception is caught and ignored.
	 */
	public long CreateMailMessage (long id_mailmessageinstance, String language, long from)
	{
		long retval = -1;
		
		long id_mailmessage = -1;
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		String sql = "";
		sql += "INSERT INTO mailmessage (id_mailmessageinstance, `language`, `from`) ";
		sql += "   VALUES(?, ?, ?) ";
		try 
		{
			Context.database.ExecuteGeneratedKeys (dbpack, sql, id_mailmessageinstance, language, from);
			// The generated keys are read from the package's statement, so this must run after
			// ExecuteGeneratedKeys and before Delete.
			dbpack.rs = dbpack.stmt.getGeneratedKeys();
			if (dbpack.rs.next()) 
			{
				id_mailmessage = dbpack.rs.getInt(1); 
			}
		}
		catch (SQLException sqe) 
		{
			
		}
		
		dbpack.Delete();
		retval = id_mailmessage;
		
		return retval;
	}
	
	public void UpdateMailMessage (int id_mailmessage, int id_mailmessageinstance, String language)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		String sql = "";
		sql += "UPDATE mailmessage ";
		sql += "SET id_mailmessageinstance = ?, language = ? ";
		sql += "WHERE id_mailmessage = ?";
		Context.database.ExecuteGeneratedKeys (dbpack, sql, id_mailmessageinstance, language, id_mailmessage);
		
		dbpack.Delete();
	}
	
	/**
	 * Removes only mailmessage rows; mailbox rows that point at the message are not touched by
	 * this method.
	 */
	public void deleteMailMessage (int id_mailmessage)
	{
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage (zDatabase.ServerType.WRITE);
		String sql = "";
		sql += "DELETE FROM mailmessage ";
		sql += "WHERE id_mailmessage = ?";
		Context.database.Execute (dbpack, sql, id_mailmessage);
		
		dbpack.Delete();
	}
}
