/*
 * Creates, updates and deletes rows of the mailmessageinstance table through the shared
 * Context.database connection. Each method opens a write-server package, runs one parameterized
 * statement through ExecuteGeneratedKeys, reads any returned key from the package's result set,
 * and releases the package with Delete.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

public class MailMessageInstanceAPI
{
    public long CreateMailMessageInstance(String body, String subject, String summary)
    {
        // Stays -1 when no generated key comes back or an SQLException is caught, so -1 signals
        // that no row id is known.
        long retval = -1;
        
        long id_mailmessageinstance = -1;
        // The write-server package carries the generated-key result set after execution and must
        // be released by Delete below.
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        
        String sql = "";
        sql += "INSERT INTO mailmessageinstance (`body`, `subject`, `summary`) ";
        sql += "   VALUES(?, ?, ?) ";

        try
        {
            Context.database.ExecuteGeneratedKeys(dbpack, sql, body, subject, summary);

            // Only the first generated key is read, taken as an int and then widened to long.
            if (dbpack.rs.next())
            {
               id_mailmessageinstance = dbpack.rs.getInt(1);
            }   
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        // Placed after the catch so the package is released whether or not an SQLException was
        // caught.
        dbpack.Delete();
        
        retval = id_mailmessageinstance;
        
        return retval;
    }
    
    /**
     * Overwrites body, from and subject of one row; from is backquoted because it is an SQL
     * reserved word, and the arguments follow placeholder order with the row id last.
     */
    public void UpdateMailMessageInstance(String body, String from, String subject, int id_mailmessageinstance)
    {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        
        String sql = "";
        sql += "UPDATE mailmessageinstance ";
        sql += "SET body = ?, `from` = ?, subject = ? ";
        sql += "WHERE id_mailmessageinstance = ?";
        
        try
        {
            Context.database.ExecuteGeneratedKeys(dbpack, sql, body, from, subject, id_mailmessageinstance);

            if (dbpack.rs.next())
            {
               id_mailmessageinstance = dbpack.rs.getInt(1);
            }   
        }
        catch (SQLException e)
        {
            
        }
        
        dbpack.Delete();
    }
    
    /**
     * Removes the row with the given id; an id with no matching row deletes nothing.
     */
    public void deleteMailMessageInstance(int id_mailmessageinstance)
    {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        
        String sql = "";
        sql += "DELETE FROM mailmessageinstance ";
        sql += "WHERE id_mailmessageinstance = ?";
        
        Context.database.ExecuteGeneratedKeys(dbpack, sql, id_mailmessageinstance);
        
        dbpack.Delete();
    }
    
}
