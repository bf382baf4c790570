/*
 * Runs a background loop that, while the avahiwatcher feature flag is on and the model is SW510W
 * or BYOD, checks once per period that this host's AirPlay service is still announced on eth0, and
 * restarts avahi-daemon when it is not. It then logs any change in the eth0 or wlan0 address. Init
 * reads the flag from the dictionary and starts the thread, SetEnabled writes it back, and Destory
 * stops the thread. The flag is guarded by mutex_protect because the loop thread and callers share
 * it.
 */
package com.garvarex.cloud.beta;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.networking.Networking;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTimer;

import java.io.IOException;

public class AvahiWatcher extends zThread {
  Object mutex_protect;
  boolean enabled = false;
  /**
   * Loop period in milliseconds; volatile so the worker thread sees a new value on its next pass.
   */
  volatile int period;

  /**
   * Last addresses seen; since they start empty, the first nonempty address found is logged as a
   * change from ''.
   */
  String eth0_ip = "";
  String wlan0_ip = "";
  
  public AvahiWatcher() {
    mutex_protect = new Object();
    period = 60000;
  }

  public void Init() {
    enabled = Context.dictionary.GetBoolean("features/beta/avahiwatcher", false);
    this.Start();
  }

  public void Destory() {
    this.Stop();
  }

  public boolean GetEnabled() {
    boolean retval = false;
    synchronized (mutex_protect) {
      retval = enabled;
    }
    return retval;
  }

  public void SetEnabled(boolean value) {
    synchronized (mutex_protect) {
      enabled = value;
      Context.dictionary.WriteBoolean("features/beta/avahiwatcher", enabled);
    }
  }

  @Override
  public void Work() {
    zTimer timer = new zTimer();
    Context.log.info("Start Watcher Service");
    while (!this.ShouldStop()) {

      timer.Start();

      boolean value = false;
      synchronized (mutex_protect) {
        value = enabled;
      }

      if (value && (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)) {
        CheckAvahi();
        CheckIPAdress();
      }

      timer.Stop();
      long duration = timer.GetElapsed();
      // Subtracting the check time keeps passes about one period apart: a check taking 1500 ms
      // gives a 58500 ms sleep, and a check longer than the period still sleeps 1 ms instead of a
      // zero or negative time.
      long sleeptimems = Math.max(1, period - duration);
      zThread.zSleep(sleeptimems);
    }
    Context.log.info("Stopped Watcher Service");
  }

  void CheckAvahi() {
    String name = Context.networking.GetHostName();
    String eth0ip = null;
    Networking.GetNetworkingValuesResult eth0result = Context.networking.GetNetworkValues("eth0");
    if (eth0result != null) eth0ip = eth0result.ip;
    // With no eth0 address the AirPlay record cannot be listed on eth0, so the check stops here
    // and never restarts the daemon.
    if (eth0ip == null || eth0ip.isEmpty()) return;
    zProcess proc = new zProcess();
    proc.Configure("avahi-browse", "/", "--terminate", "--no-db-lookup", "--parsable", "_airplay._tcp");
    String output = proc.GetFullOutput();
    String lines[] = output.split("\n");
    int count = 0;
    for (String line : lines) {
      String parts[] = line.split(";");
      // With --parsable each line is semicolon-separated; a match needs an added entry (+) on eth0
      // over IPv4 whose name equals this host's name and whose type is _airplay._tcp, all compared
      // case-insensitively.
      if (parts.length >= 5 && parts[0].equalsIgnoreCase("+") && parts[1].equalsIgnoreCase("eth0") && parts[2].equalsIgnoreCase("IPv4") && parts[3].equalsIgnoreCase(name) && parts[4].equalsIgnoreCase("_airplay._tcp")) {
        count++;
      }
    }
    if (count == 0) {
      try {
        Context.log.info(String.format("Could not find Airplay Discovery, restarting avahi-daemon"));
        Runtime.getRuntime().exec("systemctl restart avahi-daemon");
      } catch (IOException e) {
        Context.log.info(String.format("Failed to restart avahi-daemon: %s", e.getMessage()));
      }
    }
  }

  void CheckIPAdress() {
    Context.networking.GetHostName();
    String eth0ipnew = "";
    String wlan0ipnew = "";
    
    Networking.GetNetworkingValuesResult eth0result = Context.networking.GetNetworkValues("eth0");
    if (eth0result != null) eth0ipnew = eth0result.ip;
    // A missing or null address counts as empty, so an interface losing its address is logged as a
    // change to ''.
    if (eth0ipnew == null) eth0ipnew = "";
    
    Networking.GetNetworkingValuesResult wlan0result = Context.networking.GetNetworkValues("wlan0");
    if (wlan0result != null) wlan0ipnew = wlan0result.ip;
    if (wlan0ipnew == null) wlan0ipnew = "";
    
    if (!eth0ipnew.equals(eth0_ip)) {
      Context.log.info(String.format("Watcher - eth0 IP address changed from '%s' to '%s'", eth0_ip, eth0ipnew));
      eth0_ip = eth0ipnew;
    }
    if (!wlan0ipnew.equals(wlan0_ip)) {
      Context.log.info(String.format("Watcher - wlan0 IP address changed from '%s' to '%s'", wlan0_ip, wlan0ipnew));
      wlan0_ip = wlan0ipnew;
    }
    
    
  }

}
