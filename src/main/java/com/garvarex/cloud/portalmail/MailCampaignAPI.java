/*
 * Stores mail campaigns in the mailcampaign table. Each method takes a write database package,
 * runs a single statement with bound parameters and then releases the package with Delete.
 * CreateMailCampaign first normalizes the start and end dates with formatDate and returns the new
 * row's generated id.
 */
package com.garvarex.cloud.portalmail;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MailCampaignAPI {

    public long CreateMailCampaign(long id_mailmessage, String name, String description, long id_creator, String stdate, String eddate,
                                   String logicblk, String category) {

        // Stays -1 when the insert throws SQLException or yields no generated key, so -1 signals
        // that no id was obtained.
        long retval = -1;
        long id_mailcampaign = -1;
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        // An unparseable date becomes the empty string and is bound as such into startdate or
        // enddate.
        String startdate = formatDate(stdate);
        String enddate = formatDate(eddate);

        String sql = "";
        sql += "INSERT INTO mailcampaign (`id_mailmessage`, `name`, `description`, `id_creator`, `createddate`, `startdate`, `enddate`, `logicblocks`, `category`) ";
        sql += "   VALUES(?, ?, ?, ?, NOW(), ?, ?, ?, ?) ";

        try {
            Context.database.ExecuteGeneratedKeys(dbpack, sql, id_mailmessage, name, description, id_creator, startdate, enddate, logicblk, category);
            dbpack.rs = dbpack.stmt.getGeneratedKeys();
            if (dbpack.rs.next()) {
                id_mailcampaign = (dbpack.rs.getInt(1));
            }
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        // Reached after the catch, so the package is released even when the insert threw
        // SQLException.
        dbpack.Delete();
        retval = id_mailcampaign;
        return retval;
    }

    public void UpdateMailCampaign(int id_mailmessage, int id_mailcampaign) {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        String sql = "";
        sql += "UPDATE mailcampaign ";
        sql += "SET id_mailmessage = ? ";
        sql += "WHERE id_mailcampaign = ?";
        // Uses the generated-keys variant for an UPDATE, but no key is read here.
        Context.database.ExecuteGeneratedKeys(dbpack, sql, id_mailmessage, id_mailcampaign);
        dbpack.Delete();
    }

    public void deleteMailCampaign(int id_mailcampaign) {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        String sql = "";
        sql += "DELETE FROM mailcampaign ";
        sql += "WHERE id_mailcampaign = ?";
        Context.database.Execute(dbpack, sql, id_mailcampaign);
        dbpack.Delete();
    }

    /**
     * Turns form input such as "2019-12-10 9:00" into "2019-12-10 09:00:00", and other input into
     * "".
     */
    public String formatDate(String date) {
        String retVal = "";
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm"); //2019-12-10 10:00 AM
        Date frmDate = null;
        try {
            // parse reads from the start and may leave trailing text, so "2019-12-10 10:00 AM"
            // parses as 10:00 with " AM" ignored. The default lenient format also rolls
            // "2019-13-01 9:00" over to 2020-01-01.
            frmDate = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DateFormat sdff = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 2019-12-10 10:00:00
        // A date that does not parse gives ""
        if (frmDate != null) retVal = sdff.format(frmDate);
        return retVal;
    }
}
