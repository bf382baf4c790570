/*
 * Replaces the Wi-Fi access-point password with a random two-word one at a fixed interval on
 * SW510W and BYOD models, skipping any turn while a BYOD stream is active. A zTimer counts the
 * time since the last rotation and exists only while rotation is enabled. Both enabled and timer
 * are shared with the worker thread and guarded by mutex_protect. Each rotation runs a configure
 * script, then a change script, and then sets the device state so the password is shown on screen.
 * Init rotates once right away when enabled and then starts the polling thread.
 */
package com.garvarex.cloud.beta;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.cloud.security.PBKDFHash;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTimer;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class PasswordRotator extends zThread {
  Object mutex_protect;
  boolean enabled = false;
  volatile int period;
  /**
   * Time since the last rotation; null whenever rotation is off, which the worker loop checks
   * before use.
   */
  zTimer timer;
  
  public PasswordRotator() {
    mutex_protect = new Object();
    period = 60000;
    timer = null;
  }

  public void Init() {
    boolean isRotating = Context.dictionary.GetBoolean("features/rotatepassword", false);
    boolean isAP = Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP;
    
    // Rotation starts enabled only if the dictionary flag is set and the Wi-Fi runs in AP mode.
    // SetEnabled sets the flag without the AP check and does not persist it.
    enabled = isRotating && isAP;
    
    if (enabled) {
      Context.log.info("Rotating wifi password enabled at init");
      // from now on, password is visible
      Context.devicestate.SetHidePassword(false);
      Context.devicestate.SetOSDMasterEnable(true);
      Context.devicestate.SetOSDShowState(true);
      
      timer = new zTimer();
      timer.Start();
      RotatePassword();
    }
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
      if (enabled) {
        Context.log.info("Rotating wifi password enabled");
        // An existing timer means rotation is already running, so enabling again neither restarts
        // the interval nor rotates again.
        if (timer == null) {
          timer = new zTimer();
          timer.Start();
          RotatePassword();
        }
      } else {
        if (timer != null) {
          timer.Stop();
          timer = null;
        }
        Context.log.info("Rotating wifi password disabled");
      }
    }
  }

  @Override
  public void Work() {
    Context.log.info("Start Password Rotator Service");
    while (!this.ShouldStop()) {

      boolean value = false;
      synchronized (mutex_protect) {
        value = enabled;

        // The timer is checked and used under the lock, since SetEnabled(false) drops it
        if (value && timer != null && (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)) {
          // Because this runs inside the lock, a SetEnabled call waits until any rotation in
          // progress, including its scripts, has finished.
          CheckPasswordRotation();
        }
      }

      zThread.zSleep(period);
    }
    Context.log.info("Stopped Watcher Service");
  }

  void CheckPasswordRotation() {
    long duration = timer.GetElapsed();
    // The max time is multiplied by 1000 to compare it with elapsed milliseconds. With a value of
    // 3600, rotation is due after 3600000 ms, but it is caught only on the next poll, so it can
    // come up to one period late.
    if (duration < (Context.devicestate.GetPasswordRotateMaxTime() * 1000)) return;
    boolean isStreaming = Context.devicestate.byod.GetBYODStreamType() != DeviceState.StreamType.UNKNOWN;
    // The timer is not reset here, so rotation is retried on each poll until streaming stops.
    if (isStreaming) {
      Context.log.info("BYOD CASTING is active. Skipping Rotating wifi password...");
      return;
    }
    timer.Stop();
    RotatePassword();
    timer.Start();
  }
  

  String escapeSedCharacters(String str) {
    String ret = str;
    // Each backslash, slash, ampersand and dollar gets a backslash in front, so 'a/b&c' becomes
    // 'a\/b\&c'. Backslashes are handled first so the ones added later are not doubled.
    ret = ret.replaceAll(Pattern.quote("\\"), "\\\\\\\\");
    ret = ret.replaceAll(Pattern.quote("/"), "\\\\/");
    ret = ret.replaceAll(Pattern.quote("&"), "\\\\&");
    ret = ret.replaceAll(Pattern.quote("$"), "\\\\\\$");
    return ret;
  }
  
  void RotatePassword() {
    boolean isStreaming = Context.devicestate.byod.GetBYODStreamType() != DeviceState.StreamType.UNKNOWN;
    if (isStreaming) {
      Context.log.info("BYOD CASTING is active. Skipping Rotating wifi password...");
      return;
    }
    
    Context.log.info("Rotating wifi password...");
    
    String words[] = {"face", "fuel", "foot", "fork", "fuze", "flaw", "exam", "boss", "king", "east", "west", "door", "idea", "pest", "snow", "toll", "dock", "cook", "debt", "deck", "form", "luck", "rust", "twin", "goat", "zero", "post", "pill", "nail", "acne", "bank", "bell", "bear", "beer", "cape", "head", "lamb", "lamp", "pain", "poll", "tail", "wave", "yoyo", "hint", "nest", "milk", "idol", "moon", "soap", "step", "atom", "info", "soul", "gear", "soup", "tape", "lock", "acid", "peer", "pine", "risk", "tale", "tool", "week", "soil", "team", "tear", "visa", "vase", "typo", "home", "meal", "year", "silk", "rock", "step", "math", "pita", "plan", "land", "mail", "pool", "knot", "bulb", "card", "cake", "aqua", "camp", "crop", "pipe", "fund", "odor", "navy", "mind", "noun", "quiz", "mold", "poet", "poem", "rose", "wall", "stat", "zone", "trip", "side", "rent", "repo", "skin", "rank", "rant", "view", "knee", "claw", "chin", "nose", "boat", "cube", "city", "town", "rope", "hill", "wood", "wool", "myth", "pork", "show", "room", "roof", "taxi"};
    SecureRandom random = new SecureRandom();
    // The two words are drawn independently, so both can be the same; 'moon' and 'soap' give
    // 'moonsoap'.
    String w1 = words[random.nextInt(words.length)];
    String w2 = words[random.nextInt(words.length)];
    String pwd = w1+w2;
    
    Context.networking.ni.wifiinfo.ap_password = pwd;
    
    zProcess zproc = new zProcess();
    List<String> params = new LinkedList<String>();
    params.add("/opt/scripts/configurewifi");
    params.add("ap_pwd");
    params.add(escapeSedCharacters(Context.networking.ni.wifiinfo.ap_ssid));
    // The script gets the escaped SSID and a passphrase derived from SSID and password, not the
    // plain password, followed by the channel number.
    params.add(escapeSedCharacters(PBKDFHash.getWPAPassphrase(Context.networking.ni.wifiinfo.ap_ssid, Context.networking.ni.wifiinfo.ap_password)));
    params.add(String.format("%d", Context.networking.ni.wifiinfo.ap_channel));
    zproc.Configure("/bin/bash", "/", params);
    zproc.Start();
    zproc.WaitForExit();
    
    // The change script starts only after the configure process has been waited on, keeping the
    // two steps in this order.
    zproc = new zProcess();
    params = new LinkedList<String>();
    params.add("ap_rotate");
    zproc.ConfigureScript("/opt/scripts/changewifi", "/", params);
    zproc.Start();
    zproc.WaitForExit();
    
    // Turning off password hiding and enabling the OSD lets the new password be displayed, the
    // same state Init sets when rotation starts enabled.
    Context.devicestate.SetHidePassword(false);
    Context.devicestate.SetOSDMasterEnable(true);
    Context.devicestate.SetOSDShowState(true);
  }
}
