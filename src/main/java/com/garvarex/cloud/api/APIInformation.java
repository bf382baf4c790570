/*
 * Looks up a device by its identifier and reports inventory facts together with its live session.
 * GetEndpoint maps the identifier to a user through FindUserByMacAddress and finds that user's
 * session id. When a session exists, it loads the UserSession so the server name comes from there
 * instead of the database. It then queries the inventory row of type 1, joined with its last-known
 * data, on a read server. Optional columns are added only when they are non-null.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.sessions.UserSession;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

public class APIInformation
{
  public static class GetEndpoint implements  zAPIFunction
  {
    @Override
    public Result Execute(JSONObject params)
    {
      JSONObject result = new JSONObject();
      Result retval = new Result();

      String identifier = params.optString("identifier");

      UserSession usession = null;

      long id_user = Context.accounts.FindUserByMacAddress(identifier);

      String session = Context.sessions.FindSession(id_user);

      // try to fetch the servername from the user session (no need to get it from the database)
      if ((session != null) && (! session.isEmpty()))
      {
        usession = Context.sessiondb.getUserSession(session);
      }

      // A null package skips the query entirely, so the Result comes back with neither result nor
      // error assigned.
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

      if (dbpack != null)
      {
        String sql =
          "SELECT UNIX_TIMESTAMP(i.created) AS created, i.paired, l.lastdisplayname, l.lastversion, i.id_serialnumber, i.id_boardid " +
            "  FROM inventory AS i " +
            "  LEFT JOIN inventory_lastdata as l ON (l.identifier = i.identifier) " +
            "  WHERE i.identifier=? AND id_inventorytype = 1" +
            " LIMIT 1; " ;

        if (Context.database.ExecuteQuery(dbpack, sql, identifier))
        {
          try
          {
            // LIMIT 1 gives at most one row. No row, e.g. an unknown identifier, yields the error
            // text instead of a partial result.
            if (dbpack.rs.next())
            {
              long created = dbpack.rs.getLong("created");

              result.put("created", created);

              boolean paired = dbpack.rs.getBoolean("paired");

              result.put("paired", paired);

              String lastdisplayname = dbpack.rs.getString("lastdisplayname");

              if (lastdisplayname != null)
                result.put("displayname", lastdisplayname);

              String lastversion = dbpack.rs.getString("lastversion");

              if (lastversion != null)
                result.put("version", lastversion);

              String boardid = dbpack.rs.getString("id_boardid");

              if (boardid != null)
              {
                result.put("boardid", boardid);
              }

              String serialnumber = dbpack.rs.getString("id_serialnumber");

              if (serialnumber != null)
              {
                result.put("serialnumber", serialnumber);
              }

              // session and servername are added only when the inventory row exists, even though
              // they were looked up before the query.
              if ((session != null) && (! session.isEmpty()))
              {
                result.put("session",session);
              }

              if (usession != null)
              {
                result.put("servername",usession.servername);
              }

              retval.result = result;
            }
            else
            {
              retval.error = "Could not retrieve information";
            }
          }
          catch (SQLException | JSONException e)
          {
            // On a SQL or JSON failure the trace is printed and no result is assigned; rows
            // already put into result are discarded.
            e.printStackTrace();
          }
        }
        // Delete is called after the query whether it succeeded or failed.
        dbpack.Delete();
      }

      return retval;
    }
  }
}
