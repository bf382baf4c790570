/*
 * Stores device settings as key/value rows in the device_properties table through
 * Context.database. Each method opens its own database package, runs one parameterized statement
 * and releases the package with Delete. Lookups use the READ server and changes use the WRITE
 * server. When no package can be created, a method returns its fallback: null, an empty map or
 * false. Calls share no state, so they can be made in any order.
 */
package com.garvarex.cloud.device;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.HashMap;

public class DeviceParameters
{
   
   public DeviceParameters() {
   }
   
   /**
    * Returns the value of the first matching row. The result is null when no package is available,
    * no row matches, or reading the row throws SQLException, which is swallowed.
    */
   public String getValue(String key) {
      
      String value = null;
      
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
      String sql = "SELECT value FROM device_properties WHERE key_name = ?";
      
      if (dbpack != null) {
         Context.database.ExecuteQuery(dbpack, sql, key);
         try {
            if (dbpack.rs != null && dbpack.rs.next()) {
               value = dbpack.rs.getString("value");
            }
         }
         catch (SQLException e) {
         }
         
         // Delete sits after the try/catch, so the package is released whether or not reading the
         // row failed.
         dbpack.Delete();
      }
      
      return value;
   }
   
   /**
    * Maps each key_name to its value. If two rows share a key name, the row read last wins. If an
    * SQLException stops the loop, the rows read before it are still returned.
    */
   public HashMap<String, String> getAllDeviceParams() {
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
      HashMap<String, String> deviceParamsMap = new HashMap<>();
      
      String sql = "SELECT key_name, value FROM device_properties";
      
      if (dbpack != null) {
         Context.database.ExecuteQuery(dbpack, sql);
         try {
            if (dbpack.rs != null ) {
               while (dbpack.rs.next()) {
                  deviceParamsMap.put(dbpack.rs.getString("key_name"), dbpack.rs.getString("value"));
               }
            }
         }
         catch (SQLException e) {
         }
         
         dbpack.Delete();
      }
      
      return deviceParamsMap;
   }
   
   public boolean addNewDeviceParam(String key, String value) {
      boolean retval = false;
      
      // open the database
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
      
      if (dbpack != null) {
         String sql = "" +
               "REPLACE INTO device_properties " +
               "SET key_name = ?, value = ?";
         
         // REPLACE inserts the pair, replacing any existing row that collides with it on a unique
         // key. Returns whatever Execute reports.
         retval = Context.database.Execute(dbpack, sql, key, value);
         
         dbpack.Delete();
      }
      return retval;
   }
   
   public boolean updateValue(String key, String newValue) {
      boolean retval = false;
      
      // open the database
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
      
      if (dbpack != null) {
         String sql = "" +
               "UPDATE device_properties " +
               "SET value = ? " +
               "WHERE key_name = ?";
         
         // Arguments go in placeholder order, new value first and key second, because SET value =
         // ? comes before WHERE key_name = ?. Swapping them would write the key into the value
         // column.
         retval = Context.database.Execute(dbpack, sql, newValue, key);
         
         dbpack.Delete();
      }
      return retval;
   }
   
   public boolean deleteDeviceParam(String key) {
      boolean retval = false;
      
      // open the database
      zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
      
      if (dbpack != null) {
         String sql = "" +
               "DELETE FROM device_properties " +
               "WHERE key_name = ?";
         
         // Returns false without touching the table when no write package can be created.
         retval = Context.database.Execute(dbpack, sql, key);
         
         dbpack.Delete();
      }
      
      return retval;
   }
   
}
