/*
 * Exposes monitoring data as API functions, each a nested zAPIFunction that reads its params, gets
 * figures from Context.monitor or the read database, and wraps them in a Result whose result is a
 * JSONObject. GetThreads and GetGlobalCache copy snapshot fields straight into JSON.
 * MonitorEventsNumberInTime counts events over a window, and GetActiveEndpoints lists endpoints
 * from one SQL query. A JSONException is printed and the partly filled object is still returned,
 * so none of these functions sets an error on its Result.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.monitor.Monitor;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIMonitor {
    public static class GetThreads implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            // One snapshot covers three background jobs, and each job reports a last-run time, an
            // age and a duration, with the units named by the key suffixes.
            Monitor.MonitorThreadsResult mtr = Context.monitor.GetThreads();
            JSONObject result = new JSONObject();
            try {
                result.put("thread_maintenance_last_unix", mtr.maintenance_timelast);
                result.put("thread_maintenance_agelast_sec", mtr.maintenance_ageseclast);
                result.put("thread_maintenance_duration_ms", mtr.maintenance_duration);
                result.put("thread_expire_last_unix", mtr.expire_timelast);
                result.put("thread_expire_agelast_sec", mtr.expire_ageseclast);
                result.put("thread_expire_duration_ms", mtr.expire_duration);
                result.put("thread_directorysync_last_unix", mtr.directorysync_timelast);
                result.put("thread_directorysync_agelast_sec", mtr.directorysync_ageseclast);
                result.put("thread_directorysync_duration_ms", mtr.directorysync_duration);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.result = result;
            return retval;
        }
    }

    public static class GetGlobalCache implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            // The cache figures are copied field by field with no conversion or checks.
            Monitor.MonitorGlobalCacheResult mgc = Context.monitor.GetGlobalCache();
            JSONObject result = new JSONObject();
            try {
                result.put("dbmemory", mgc.dbmemory);
                result.put("dbmemory_human", mgc.dbmemory_human);
                result.put("dbmemory_rss", mgc.dbmemory_rss);
                result.put("numkeys", mgc.numkeys);
                result.put("numclients", mgc.numclients);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.result = result;
            return retval;
        }
    }

    public static class MonitorEventsNumberInTime implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            // A missing zone, type or subtype arrives as an empty string, because optString
            // defaults to "".
            String zone = params.optString("zone");
            String type = params.optString("type");
            String subtype = params.optString("subtype");
            String sminute = params.optString("minute");
            // The window defaults to 1. A missing minute gives "", which makes parseLong throw
            // just as "abc" does and leaves 1, while "15" gives 15.
            Long minute = 1L;
            try {
                minute = Long.parseLong(sminute);
            } catch (NumberFormatException e) {

            }
            Result retval = new Result();
            long num = Context.monitor.MonitorEventsNumberInTime(zone, type, subtype, minute);
            JSONObject result = new JSONObject();
            try {
                result.put("value",num);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.result = result;
            return retval;
        }
    }

    public static class GetActiveEndpoints implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            JSONArray activetelys = new JSONArray();
            // A null package means no read connection was obtained, and the function still
            // answers, with an empty active array.
            zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
            if (dbpack != null) {
                // The left joins keep endpoints that have no inventory or user row, so
                // owneraccount can be null. Only rows whose lastlogin is later than lastoffline
                // are counted as active.
                String sql = "SELECT ld.identifier, lastdisplayname AS displayname, lastversion AS version, LOWER(u.email) AS owneraccount " +
                    "   FROM inventory_lastdata AS ld " +
                    "   LEFT JOIN inventory AS i ON ld.identifier = i.identifier " +
                    "   LEFT JOIN users AS u ON i.id_user = u.id_user " +
                    "   WHERE lastlogin > lastoffline " +
                    "   ORDER BY owneraccount ASC ";
                Context.database.ExecuteQuery(dbpack, sql);
                try {
                    // A SQLException or JSONException ends the loop early, and the rows already
                    // added are kept.
                    while (dbpack.rs.next()) {
                        String identifier = dbpack.rs.getString("identifier");
                        String displayname = dbpack.rs.getString("displayname");
                        String version = dbpack.rs.getString("version");
                        String owneraccount = dbpack.rs.getString("owneraccount");
                        JSONObject jep = new JSONObject();
                        // With org.json, putting a null value leaves the key out, so a row with a
                        // null column lacks that field rather than carrying null.
                        jep.put("identifier",identifier);
                        jep.put("displayname",displayname);
                        jep.put("version",version);
                        jep.put("owneraccount",owneraccount);
                        activetelys.put(jep);
                    }
                } catch (SQLException | JSONException e) {
                    e.printStackTrace();
                }
                // This runs after the loop whether or not a caught exception ended it, and it
                // releases the package created above.
                dbpack.Delete();
            }
            Result retval = new Result();
            JSONObject result = new JSONObject();
            try {
                result.put("active",activetelys);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            retval.result = result;
            return retval;
        }
    }
}
