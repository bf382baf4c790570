/*
 * Periodically builds usage metrics for the service and stores them as snapshots. GenerateGlobal
 * runs at most once per 60 seconds: it reads user counts, groups logged-in web sessions by email,
 * and loads endpoint inventory with online status. It merges these into a per-user UserMatrix,
 * serializes it with Gson and hands it to recordSnapshot together with the counter fields, then
 * deletes snapshots older than 90 days. GenerateCSV reads stored snapshots back for a Unix-time
 * range and turns each user entry into one CSV row. GetInformation and getUserInfo look up details
 * for a single user.
 */
package com.garvarex.cloud.metrics;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.gson.Gson;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.UserAccount;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zTimer;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Metrics {
    /**
     * Started in the constructor, so GenerateGlobal does nothing until more than 60 seconds after
     * construction; the comparison with period_sec*1000 treats GetElapsed as milliseconds.
     */
    zTimer timer_generate;

    /**
     * Counters written by GenerateGlobal and read by recordSnapshot, so recordSnapshot must run
     * after they are filled; they keep their last values between runs.
     */
    long totalusers = 0l;
    long totalprimaryusers = 0l;
    long totalsubaccountusers = 0l;
    long totalaccountsloggedin = 0l;
    long totalaccountinstancesloggedin = 0l;
    long totalendpoints = 0l;
    long totalendpointsonline = 0l;
    long totalendpointsoffline = 0l;

    public Metrics()
    {
        timer_generate = new zTimer();
        timer_generate.Start();
    }

    /**
     * Gson writes set_users with the user ids as string keys, and row field names become JSON
     * keys. GenerateCSV reads those keys back by name, so renaming a row field breaks reading of
     * stored snapshots.
     */
    public static class UserMatrix {
        /**
         * Non-static inner class, so rows are created with matrix.new; the count fields start at 0
         * and are only ever incremented.
         */
        public class UserMatrixRow {
            public String email;
            public long id_user;
            public long numwebsessions;
            public long totalendpoints;
            public long onlineendpoints;
            public long offlineendpoints;

        }
        public Map<Long,UserMatrixRow>  set_users = new HashMap<>();

        public String Serialize() {
            Gson g = new Gson();
            String v = g.toJson(this);
            return (v);
        }

        /**
         * Rebuilds a matrix from JSON in the shape Serialize produces.
         */
        public static UserMatrix Deserialize(String serial) {
            Gson g = new Gson();
            UserMatrix obj = g.fromJson(serial, UserMatrix.class);
            return (obj);
        }

    }

    public void GenerateGlobal() {
        long period_sec = 60l;
        // The timer restarts before any work, so if a later step fails the next attempt still
        // waits a full period.
        if(timer_generate.GetElapsed() > period_sec*1000l) {
            timer_generate.Start();

            totalusers = Context.accounts.getTotalUsers();
            totalprimaryusers = Context.accounts.getTotalPrimaryUsers();
            totalsubaccountusers = Context.accounts.getTotalSubAccountUsers();
            GetWebSessionsResult websessionresult = this.GetWebSessions();
            // loggedin counts distinct emails, and instances counts active user ids. Example: ids
            // 5 and 9 sharing one email give loggedin 1 and instances 2.
            totalaccountsloggedin = websessionresult.map_websessions.size();
            totalaccountinstancesloggedin = 0;
            for(GetWebSessionsResult.WebSessionData node : websessionresult.map_websessions.values()) {
                totalaccountinstancesloggedin += node.instances;
            }
            // This total comes from a separate count of type-1 inventory rows, while the online
            // and offline totals come from GetEndpoints. That method drops inventory rows with no
            // matching user and keeps one entry per owner and hardware id, so online plus offline
            // can differ from this total.
            totalendpoints = GetTotalEndpoints();
            GetEndpointsResult endpointresult = this.GetEndpoints();
            totalendpointsonline=0l;
            totalendpointsoffline=0l;

            UserMatrix matrix = new UserMatrix();

            // Generate User Matrix
            // Initialize from web session user information.
            Set<String> keys = websessionresult.map_websessions.keySet();
            // One row per email, keyed by the id_user of the first active id seen for that email.
            for(String key : keys) {
                GetWebSessionsResult.WebSessionData wsd = websessionresult.map_websessions.get(key);
                UserMatrix.UserMatrixRow row = matrix.new UserMatrixRow();
                row.id_user = wsd.id_user;
                row.numwebsessions = wsd.instances;
                row.email = wsd.email;
                matrix.set_users.put(wsd.id_user, row);
            }
            // Add in Endpoints
            for(Long id_owner : endpointresult.map_endpoints.keySet()) {
                Map<String,GetEndpointsResult.EndpointData> map = endpointresult.map_endpoints.get(id_owner);

                // Get UserMatrixRow
                UserMatrix.UserMatrixRow row = null;
                if(matrix.set_users.containsKey(id_owner) == false) {
                    row = matrix.new UserMatrixRow();
                    row.id_user = id_owner;
                    row.email = "";
                    matrix.set_users.put(id_owner, row);
                }
                else {
                    row = matrix.set_users.get(id_owner);
                }

                // Add in endpoint data
                for(String hwid : map.keySet()) {
                    GetEndpointsResult.EndpointData data = map.get(hwid);

                    if(data.online == true) {
                        row.onlineendpoints += 1;
                        totalendpointsonline += 1;
                    }
                    else {
                        row.offlineendpoints += 1;
                        totalendpointsoffline += 1;
                    }

                    // Every endpoint in this map has the same owner, so each pass writes the same
                    // owner email from the inventory query and overrides any email taken from the
                    // web sessions.
                    row.email = data.owneremail; // Make sure the email is right
                }

                // Computed after the loop. A row that only came from web sessions never reaches
                // here and keeps totalendpoints 0.
                row.totalendpoints = row.onlineendpoints + row.offlineendpoints;
            }

            // The new snapshot is recorded before trimming, so each run stores one matrix row and
            // one summary row and then removes old ones.
            String serial = matrix.Serialize();
            recordSnapshot(serial);
            trimSnapshots();
        }
    }

    public class GetWebSessionsResult {
        public Map<String, WebSessionData> map_websessions = new HashMap<>();

        public class WebSessionData {
            public long id_user;
            public String email;
            public int instances;
        }
    }

    /**
     * Uses Context.accounts.GetInformation, not this class's method. optString gives "" for a
     * missing email, so all such users collate under the "" key.
     */
    public GetWebSessionsResult GetWebSessions() {
        GetWebSessionsResult retval = new GetWebSessionsResult();
        // Get list of active user IDs
        List<Long> set_userids = Context.sessiondb.getActiveWebUserIDs();
        // Collate based on email
        for(long id_user : set_userids) {
            JSONObject jinfo = Context.accounts.GetInformation(id_user);
            String email = jinfo.optString("email");
            GetWebSessionsResult.WebSessionData node = null;
            // The first id for an email creates the node with instances 1, and later ids only
            // increment it. The put on every pass just stores the same node again.
            if(retval.map_websessions.containsKey(email) == false) {
                node = retval.new WebSessionData();
                node.id_user = id_user;
                node.email = email;
                node.instances = 1;
            }
            else {
                node = retval.map_websessions.get(email);
                node.instances++;
            }
            retval.map_websessions.put(email,node);
        }
        // Done
        return (retval);
    }

    public class GetEndpointsResult {
        /**
         * Owner user id, then hardware identifier, then endpoint data; a repeated identifier under
         * the same owner replaces the earlier entry.
         */
        public Map<Long, Map<String,EndpointData>> map_endpoints = new HashMap<>();

        public class EndpointData {
            public long id_user;
            public String owneremail;
            public long id_owner;
            public String hardwareid;
            public String version;
            public String displayname;
            public boolean online;
        }
    }

    /**
     * Returns 0 when no read package is available or the query fails; getInt reads the count as an
     * int.
     */
    public long GetTotalEndpoints() {
        long retval = 0l;

        // fetch data
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
        if(dbpack != null) {
            String sql = "SELECT COUNT(*) AS value FROM inventory WHERE id_inventorytype=1; ";
            Context.database.ExecuteQuery(dbpack, sql);
            try {
                if (dbpack.rs.next()) {
                    retval = dbpack.rs.getInt("value");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            dbpack.Delete();
        }

        return(retval);
    }

    public GetEndpointsResult GetEndpoints() {
        GetEndpointsResult retval = new GetEndpointsResult();

        // Get list of online endpoint IDs (session type 3)
        Set<Long> set_activeendoints = Context.sessiondb.getUniqueActiveUserIDs(3);

        // Iterate over all endpoints
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
        if(dbpack != null) {
            // The inner select gets each type-1 inventory row's owner and its last display data.
            // LEFT JOIN means display name and version can be null. The owner's users.name becomes
            // owneremail. The outer join keeps only endpoints whose identifier equals some
            // users.name, and u.id_user is that endpoint's own user id.
            String sql = "SELECT owner, u.id_user AS user, identifier, lastdisplayname, lastversion, owneremail " +
                    "	FROM ( " +
                    "	   SELECT i.id_user AS owner, i.identifier as identifier, l.lastdisplayname, l.lastversion, (SELECT name FROM users WHERE id_user=i.id_user) AS owneremail " +
                    "	      FROM inventory AS i " +
                    "		  LEFT JOIN inventory_lastdata as l ON (l.identifier = i.identifier) " +
                    "	      WHERE (id_inventorytype = ?) " +
                    "		) AS t1 " +
                    "	  , users AS u " +
                    "	  WHERE (u.name = t1.identifier) " +
                    "	  ORDER BY identifier ";
            try {
                Context.database.ExecuteQuery(dbpack, sql, 1);
                while (dbpack.rs.next()) {
                    GetEndpointsResult.EndpointData node = retval.new EndpointData();
                    node.id_owner = dbpack.rs.getLong("owner");
                    node.owneremail = dbpack.rs.getString("owneremail");
                    node.id_user = dbpack.rs.getLong("user");
                    node.hardwareid = dbpack.rs.getString("identifier");
                    node.displayname = dbpack.rs.getString("lastdisplayname");
                    node.version = dbpack.rs.getString("lastversion");
                    // Online means the endpoint's own user id, not the owner's, is in the active
                    // set for session type 3.
                    node.online = set_activeendoints.contains(node.id_user);

                    // Make sure there's a map for 'node.id_owner'
                    Map<String,GetEndpointsResult.EndpointData> map = null;
                    // Creates the per-owner map the first time an owner appears.
                    if(retval.map_endpoints.containsKey(node.id_owner) == false) {
                        map = new HashMap<>();
                        retval.map_endpoints.put(node.id_owner, map);
                    }
                    else {
                        map = retval.map_endpoints.get(node.id_owner);
                    }

                    // Add node to correct map
                    map.put(node.hardwareid, node);
                }
            }
            catch(Exception e) {
                // Any exception ends the row loop; endpoints already read are still returned, and
                // the package is released below.
                e.printStackTrace();
            }

            dbpack.Delete();
        }

        // Return
        return(retval);
    }

    /**** User Information ********************************************************************************/
    public JSONObject GetInformation(long id_user) {
        // Returns an empty object when no package is available, no row matches, or SQL fails; a
        // JSON error after some puts leaves a partly filled object.
        JSONObject jsobj = new JSONObject();

        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
        if(dbpack != null) {
            String sql = "";
            sql += "SELECT id_user, email, name, displayname";
            sql += "   FROM users ";
            sql += "   WHERE id_user=? ";

            try {
                dbpack.stmt = dbpack.connection.prepareStatement(sql);
                dbpack.stmt.setLong(1, id_user);

                dbpack.rs = dbpack.stmt.executeQuery();
                if (dbpack.rs.next()) {
                    try {
                        jsobj.put("id_user", dbpack.rs.getLong("id_user"));
                        jsobj.put("email", dbpack.rs.getString("email"));
                        jsobj.put("name", dbpack.rs.getString("name"));
                        String sval = dbpack.rs.getString("displayname");
                        // An empty displayname falls back to name. Example: displayname "" and
                        // name "a@b" give displayname "a@b".
                        if (sval.equals("")) {
                            sval = dbpack.rs.getString("name");
                        }
                        jsobj.put("displayname", sval);
                    }
                    catch (JSONException e) {

                    }
                }
            }
            catch (SQLException e) {

            }

            dbpack.Delete();
        }

        return(jsobj);
    }

    /**
     * Both inserts share one package. The varargs must stay in the same order as the summary
     * column list: totalusers maps to useraccounts, and so on.
     */
    void recordSnapshot(String data) {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        if(dbpack != null) {
            String sql = "INSERT INTO metrics_user (timestamp, data) " +
                    "   VALUES(NOW(), ?) ";
            Context.database.Execute(dbpack, sql, data);

            sql = "INSERT INTO metrics_user_summary " +
                    "  (timestamp, useraccounts, loggedin, instancesloggedin, primaryusers, subaccounts, endpoints, endpointsonline, endpointsoffline) " +
                    "   VALUES(NOW(), ?, ?, ?, ?, ?, ?, ?, ?) ";
            Context.database.Execute(dbpack, sql, totalusers,
                    totalaccountsloggedin,
                    totalaccountinstancesloggedin,
                    totalprimaryusers,
                    totalsubaccountusers,
                    totalendpoints,
                    totalendpointsonline,
                    totalendpointsoffline);

            dbpack.Delete();
        }
    }
    /**
     * Applies the same 90-day cutoff to both tables, keeping matrix and summary history aligned.
     */
    void trimSnapshots() {
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
        if(dbpack != null) {
            String sql = "DELETE FROM metrics_user WHERE timestamp < (NOW() - INTERVAL ? DAY) ";
            Context.database.Execute(dbpack, sql, 90);
            sql = "DELETE FROM metrics_user_summary WHERE timestamp < (NOW() - INTERVAL ? DAY) ";
            Context.database.Execute(dbpack, sql, 90);
            dbpack.Delete();
        }
    }

    /**
     * The range 0 to Long.MAX_VALUE includes every stored snapshot.
     */
    public String GenerateCSV()
    {
        return(GenerateCSV(0,Long.MAX_VALUE));
    }

    /**
     * start and end are inclusive Unix seconds. The output has a header, then one row per user per
     * snapshot in time order. It stays "" when no package is available, and also on any caught
     * error, because retval is only set after the writer finishes.
     */
    public String GenerateCSV(long start, long end) {
        String retval = "";

        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
        if(dbpack != null) {
            String sql = "SELECT UNIX_TIMESTAMP(timestamp) as unixtimestamp, data " +
                    "   FROM metrics_user " +
                    "   WHERE ((? <= UNIX_TIMESTAMP(timestamp)) AND (? >= UNIX_TIMESTAMP(timestamp))) " +
                    "   ORDER BY timestamp ASC ";
            Context.database.ExecuteQuery(dbpack, sql, start, end);

            // Do a bunch of stuff to produce CSV
            List<String[]> data = new LinkedList<>();
            try {
                // Record header
                data.add(new String[] {"Time (UnixTime)","Email","WebSessions", "Total Endpoints", "Online Endpoints", "Offline Endpoints"} );

                // Data fetch
                while(dbpack.rs.next()) {
                    long timestamp = dbpack.rs.getLong("unixtimestamp"); // In seconds
                    String snapshot = dbpack.rs.getString("data");
                    String email = "";
                    long websessions = 0;
                    long totalendpoints = 0;
                    long onlineendpoints = 0;
                    long offlineendpoints = 0;

                    // A snapshot without set_users throws JSONException here, which discards the
                    // whole CSV rather than just this snapshot.
                    JSONObject jsnapshot = new JSONObject(snapshot);
                    JSONObject jsetusers = jsnapshot.getJSONObject("set_users");
                    String[] userkeys = JSONObject.getNames(jsetusers);
                    // getNames returns null for a snapshot without users
                    if(userkeys == null) {
                        // A stored matrix with no users adds no rows; the loop goes on to the next
                        // snapshot.
                        continue;
                    }
                    // User order within a snapshot follows getNames, not user id. Example: a
                    // snapshot at 1000 with two users gives two rows whose first field is "1000".
                    for(String key : userkeys) {
                        JSONObject userdata = jsetusers.getJSONObject(key);
                        // Gson omits null fields, so a null email arrives missing and optString
                        // turns it into "". The long fields are primitives and are always written,
                        // so getLong finds them.
                        email = userdata.optString("email");
                        websessions = userdata.getLong("numwebsessions");
                        totalendpoints = userdata.getLong("totalendpoints");
                        onlineendpoints = userdata.getLong("onlineendpoints");
                        offlineendpoints = userdata.getLong("offlineendpoints");
                        data.add(new String[] {String.format("%d", timestamp), email, String.format("%d", websessions), String.format("%d", totalendpoints), String.format("%d", onlineendpoints), String.format("%d", offlineendpoints)});
                    }
                }
                // Record into CSV
                StringWriter sw = new StringWriter();
                CSVWriter writer = new CSVWriter(sw);
                writer.writeAll(data);
                // Closing flushes the writer into sw before the text is read.
                writer.close();

                retval = sw.toString();
            }
            catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
            catch (SQLException e) {
                e.printStackTrace();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            dbpack.Delete();
        }

        return(retval);
    }

    /**
     * Runs three queries on one package: the user id for the type-1 inventory identifier, then
     * contact fields, then email. Each loop keeps the last row. If no inventory row matches, the
     * later queries use whatever id the new UserAccount already holds.
     */
    public UserAccount getUserInfo(String macId)
    {
        UserAccount userAccount = new UserAccount();
        zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);

        if (dbpack != null)
        {
            String sql1 = "SELECT id_user FROM inventory WHERE identifier = ? AND id_inventorytype = ?";
            Context.database.ExecuteQuery(dbpack, sql1, macId, 1);
            if (dbpack.rs != null)
            {
                try
                {
                    while (dbpack.rs.next())
                    {
                        // getInt reads the id, so the value passed to setUserId is limited to int
                        // range.
                        userAccount.setUserId(dbpack.rs.getInt("id_user"));
                    }
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }

            String sql = "SELECT firstname, lastname, company, phonenumber," +
                    " address1, address2, city, state, zipcode FROM usercontactinfo" +
                    " WHERE id_user = ?";

            // Boxed as a Long for the query parameter, like the other id parameters in this class.
            Context.database.ExecuteQuery(dbpack, sql, Long.valueOf(userAccount.getUserId()));
            try
            {
                if (dbpack.rs != null)
                {
                    while (dbpack.rs.next())
                    {
                        userAccount.setFirstName(dbpack.rs.getString("firstname"));
                        userAccount.setLastName(dbpack.rs.getString("lastname"));
                        userAccount.setCompany(dbpack.rs.getString("company"));
                        userAccount.setPhoneNumber(dbpack.rs.getString("phonenumber"));
                        userAccount.setAddress1(dbpack.rs.getString("address1"));
                        userAccount.setAddress2(dbpack.rs.getString("address2"));
                        userAccount.setCity(dbpack.rs.getString("city"));
                        userAccount.setState(dbpack.rs.getString("state"));
                        userAccount.setZipCode(dbpack.rs.getString("zipcode"));
                    }
                }
            } catch (SQLException e)
            {
                e.printStackTrace();
            }

            String query = "SELECT email FROM users WHERE id_user = ?";
            Context.database.ExecuteQuery(dbpack, query, Long.valueOf(userAccount.getUserId()));
            if (dbpack.rs != null)
            {
                try
                {
                    while (dbpack.rs.next())
                    {
                        userAccount.setEmail(dbpack.rs.getString("email"));
                    }
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            dbpack.Delete();
        }

        return userAccount;
    }
}
