/*
 * Holds the BYOD settings: password mode, password and pin, AirPlay Bluetooth advertising,
 * per-protocol enable flags, maximum time and the current stream type and subtype. Load reads the
 * persisted values from Context.dictionary under features/byod, with defaults, and applies the
 * Bluetooth setting through hciconfig and hcitool. SetBYOD copies another instance's settings in,
 * writes each one back to the dictionary and reapplies Bluetooth, while GetBYOD hands out a copy.
 * The accessor methods work under the private mutex, but the fields are also public and can be
 * touched without it.
 */
package com.garvarex.cloud.devicestate;

import com.garvarex.cloud.Context;

import java.io.IOException;

public class BYOD
{
   //============================================================================
   // structures
   //============================================================================
   public static enum BYODPasswordType  {
      NONE,
      PASSWORD,
      PIN,
      DYNAMICPIN
   }

   //============================================================================
   // variables
   //============================================================================
   private Object mutex;
   
   /**
    * Persisted as the strings none, password, pin and dynamicpin.
    */
   public BYODPasswordType type;
   public String password;
   public String pin;
   public boolean airplay_bluetooth;
   public String airplay_bluetooth_ip;
   public boolean airplay_pin_enable;
   public String airplay_pin;
   public DeviceState.StreamType byodstreamtype;
   public String byodstreamsubtype;
   
   /**
    * Volatile, so a read outside the lock still sees the latest value written by SetBYODMaxTime.
    */
   public volatile int byodmaxtime;
   
   public boolean enable_airplay;
   public boolean enable_googlecast;
   public boolean enable_miracast;
   
   //============================================================================
   // construction
   //============================================================================
   public BYOD() {
      // Holds 3600 until Load replaces it with the dictionary value, which also falls back to
      // 3600.
      byodmaxtime = 3600;
      mutex = new Object();
   }

   public void Load() {
      // Byod maxtime setting
      SetBYODMaxTime(Context.dictionary.GetInt("features/byod/maxtime", 3600));
      
      // Stream type and subtype are reset on each Load and are kept only in memory.
      this.byodstreamtype = DeviceState.StreamType.UNKNOWN;
      this.byodstreamsubtype = "";
      
      String svalue;
      svalue = Context.dictionary.GetNode("features/byod/password_type", "none");
      // Matching is exact and case-sensitive, so an unknown value such as "PIN" falls through to
      // NONE.
      if(svalue.equals("password")) {
         type = BYODPasswordType.PASSWORD;
      } else if(svalue.equals("pin")) {
         type = BYODPasswordType.PIN;
      } else if(svalue.equals("dynamicpin")) {
         type = BYODPasswordType.DYNAMICPIN;
      } else {
         type = BYODPasswordType.NONE;
      }
      password = Context.dictionary.GetNode("features/byod/password", "");
      pin = Context.dictionary.GetNode("features/byod/pin", "0000");
      airplay_bluetooth = Context.dictionary.GetBoolean("features/byod/airplay/bluetooth", false);
      airplay_bluetooth_ip = Context.dictionary.GetNode("features/byod/airplay/bluetooth_ip", "0.0.0.0");
      // Applies Bluetooth as soon as its two settings are loaded, before the remaining flags are
      // read.
      AirplaySetBluetooth(airplay_bluetooth, airplay_bluetooth_ip);
      airplay_pin_enable = Context.dictionary.GetBoolean("features/byod/airplay/pinenable", false);
     
      
      enable_airplay = Context.dictionary.GetBoolean("features/byod/airplay/enable", true);
      enable_googlecast = Context.dictionary.GetBoolean("features/byod/googlecast/enable", true);
      enable_miracast = Context.dictionary.GetBoolean("features/byod/miracast/enable", true);
  
   }
   
   /**
    * When enabled, brings hci0 up and runs the advertising commands in order, waiting for each to
    * finish, then sends one hcitool command carrying the IP. When disabled, it only runs
    * "hciconfig hci0 down" and ignores any errors.
    */
   private void AirplaySetBluetooth(boolean value, String ipaddress) {
      if(value) {
         Context.log.info(String.format("Airplay BT IP: %s", ipaddress));
         try {
            String[] parts = ipaddress.split("\\.");
            int[] octet = {0, 0, 0, 0};
            
            Context.log.info(String.format("Airplay BT IP parts.length: %d", parts.length));
            // An address that does not split into exactly four parts keeps all octets at 0; for
            // example, "10.0.0" sends 00 00 00 00. A non-numeric part throws NumberFormatException
            // before any command runs.
            if(parts.length == 4) {
               for(int i = 0; i < 4; i++) {
                  octet[i] = Integer.parseInt(parts[i]);
               }
            }
            
            Runtime.getRuntime().exec("hciconfig hci0 up").waitFor();
            Runtime.getRuntime().exec("hciconfig hci0 leadv").waitFor();
            Runtime.getRuntime().exec("hciconfig hci0 leadv 3").waitFor();
            Runtime.getRuntime().exec("hciconfig hci0 leadv noncan").waitFor();
            
            String cmd = String.format("hcitool -i hci0 cmd 0x08 0x0008 0F 02 01 1A 0B FF 4C 00 09 06 03 FF %02X %02X %02X %02X C8 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00", octet[0], octet[1], octet[2], octet[3]);
            Runtime.getRuntime().exec(cmd).waitFor();
            Context.log.info(String.format("Airplay BT : %s", cmd));
         }
         catch(InterruptedException | IOException | NumberFormatException e) {
            // Failure is only logged; Load and SetBYOD continue with the remaining settings.
            Context.log.severe("Failed to enable Airplay Bluetooth");
         }
      } else {
         try {
            Runtime.getRuntime().exec("hciconfig hci0 down").waitFor();
         }
         catch(InterruptedException | IOException e) {
         }
      }
   }

   //============================================================================
   // public routines
   //============================================================================
   public BYOD GetBYOD() {
      // The copy gets its own mutex from the constructor. Max time stays at 3600 and the stream
      // type and subtype are left null, because only the persisted settings are copied.
      BYOD retval = new BYOD();
      
      synchronized(mutex) {
         retval.type = type;
         retval.password  = password;
         retval.pin = pin;
         retval.airplay_bluetooth = airplay_bluetooth;
         retval.airplay_bluetooth_ip = airplay_bluetooth_ip;
         retval.airplay_pin_enable = airplay_pin_enable;
         retval.enable_airplay = enable_airplay;
         retval.enable_googlecast = enable_googlecast;
         retval.enable_miracast = enable_miracast;
      }
      
      return retval;
   }
   
   /**
    * Holds the lock for the whole update, including the dictionary writes and the Bluetooth
    * commands, so the other accessors wait until all of it finishes. A null param.type sets type
    * to null but leaves the stored password_type as it was.
    */
   public void SetBYOD(BYOD param) {
      synchronized(mutex) {
         type = param.type;
         if(param.type == BYODPasswordType.NONE) {
            Context.dictionary.WriteNode("features/byod/password_type", "none");
         } else if(param.type == BYODPasswordType.PASSWORD) {
            Context.dictionary.WriteNode("features/byod/password_type", "password");
         } else if(param.type == BYODPasswordType.PIN) {
            Context.dictionary.WriteNode("features/byod/password_type", "pin");
         } else if(param.type == BYODPasswordType.DYNAMICPIN) {
            Context.dictionary.WriteNode("features/byod/password_type", "dynamicpin");
         }
         
         password = param.password;
         Context.dictionary.WriteNode("features/byod/password", password);
         
         pin = param.pin;
         Context.dictionary.WriteNode("features/byod/pin", pin);
         
         airplay_bluetooth = param.airplay_bluetooth;
         Context.dictionary.WriteBoolean("features/byod/airplay/bluetooth", airplay_bluetooth);
         
         airplay_bluetooth_ip = param.airplay_bluetooth_ip;
         Context.dictionary.WriteNode("features/byod/airplay/bluetooth_ip", airplay_bluetooth_ip);
         
         AirplaySetBluetooth(airplay_bluetooth, airplay_bluetooth_ip);
         
         airplay_pin_enable = param.airplay_pin_enable;
         Context.dictionary.WriteBoolean("features/byod/airplay/pinenable", airplay_pin_enable);
         
         enable_airplay = param.enable_airplay;
         Context.dictionary.WriteBoolean("features/byod/airplay/enable", enable_airplay);
         
         enable_googlecast = param.enable_googlecast;
         Context.dictionary.WriteBoolean("features/byod/googlecast/enable", enable_googlecast);
         
         enable_miracast = param.enable_miracast;
         Context.dictionary.WriteBoolean("features/byod/miracast/enable", enable_miracast);
      }      
   }
   
   public void SetBYODMaxTime(int time) {
      // Only the assignment is under the lock; the dictionary write and the log call happen after
      // it is released.
      synchronized(mutex) {
         byodmaxtime = time;
      }
      
      Context.dictionary.WriteInt("features/byod/maxtime", time);
      
      Context.log.info(new StringBuilder("Setting Max BYOD time to: ").append(time).toString());
   }
   
   public int GetBYODMaxTime() {
      int time = 0;
      
      synchronized(mutex) {
         time = byodmaxtime;
      }
 
      return time;
   }
   
   /**
    * Changes only the in-memory value; nothing is written to the dictionary.
    */
   public void SetBYODStreamType(DeviceState.StreamType type) {
      synchronized(mutex) {
         this.byodstreamtype = type;
      }
   }
   
   public DeviceState.StreamType GetBYODStreamType() {
      DeviceState.StreamType type = DeviceState.StreamType.UNKNOWN;
      
      synchronized(mutex) {
         type = byodstreamtype;
      }
      
      return type;
   }
  
   public String GetBYODStreamSubType() {
      String retval = "";
      
      synchronized(mutex) {
         retval = this.byodstreamsubtype;
      }
      
      return retval;
   }
   /**
    * Like the stream type, the subtype is kept only in memory.
    */
   public void SetBYODStreamSubType(String subtype) {
      synchronized(mutex) {
         this.byodstreamsubtype = subtype;
      }
   }
}
