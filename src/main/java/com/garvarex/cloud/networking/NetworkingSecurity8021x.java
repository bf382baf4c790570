/*
 * Holds the 802.1X and WPA settings for eth0 and wlan0, keeps every change mirrored in
 * Context.dictionary, and turns the settings into wpa_supplicant configuration text and running
 * processes. Load fills the fields from the dictionary, and each setter updates both the field and
 * the dictionary, so the two stay in step after Load. For the LAN, GenerateLanConfiguration builds
 * the text and CreateLanConfiguration writes it to the ramdisk file that LaunchLanSecurity passes
 * to wpa_supplicant, so Create must run before Launch. The Wi‑Fi side can write a config file the
 * same way, but LaunchWifiSecurity hands the SSID and passphrase to a Python script instead. All
 * fields and both process handles are read and changed under one mutex.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.security.RelativelySecureHider;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zProcess;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkingSecurity8021x
{
    /**
     * Single lock guarding every settings field and both Process handles. LaunchLanSecurity and
     * LaunchWifiSecurity call their Stop methods while already holding it, which works because
     * Java monitors are reentrant.
     */
    Object mutex = new Object();
    /**
     * Handle of the last wpa_supplicant launcher for eth0. Null means nothing was started or it
     * was stopped; Launch checks for non-null to stop the old run first.
     */
    Process process_lan_wpasupplicant = null;
    /**
     * Handle of the Python script process started for wlan0, with the same null convention as the
     * LAN handle.
     */
    Process process_wifi_wpasupplicant = null;
    
    boolean lan_enable;
    String lan_identity;
    String lan_password;
    
    boolean wifi_enable;
    String wifi_ssid;
    String wifi_passphrase;
    String wifi_identity;
    String wifi_password;
    String wifi_ca_cert;
    String wifi_client_cert;
    String wifi_private_key;
    String wifi_private_key_passwd;
    
    /**
     * Directory for the generated configs and the LAN pid file. It is created with mkdir -p before
     * each write, so a missing directory is not an error.
     */
    final String path_config = "/media/ramdisk/network/802.1x";
    
    final String filename_lan_config = "eth0.conf";
    final String filename_wifi_config = "wlan0.conf";
    /**
     * Pid file that wpa_supplicant writes through -P. StopLanSecurity reads it to kill the
     * backgrounded daemon.
     */
    final String filename_lan_pid = "eth0.pid";
    
    /**
     * Dictionary paths for the persisted settings, each built from key_base; for example
     * key_lan_enable becomes features/network/security/lan/enableenterprise.
     */
    final String key_base                   = "features/network/security";
    final String key_lan_enable             = key_base + "/lan/enableenterprise";
    final String key_lan_identity           = key_base + "/lan/identity";
    final String key_lan_password           = key_base + "/lan/password";
    final String key_wifi_enable            = key_base + "/wifi/enableenterprise";
    final String key_wifi_ssid              = key_base + "/wifi/ssid";
    final String key_wifi_passphrase        = key_base + "/wifi/passphrase";
    final String key_wifi_identity          = key_base + "/wifi/identity";
    final String key_wifi_password          = key_base + "/wifi/password";
       
    /**
     * Replaces each persisted field from the dictionary in one locked step, so readers never see a
     * half-loaded set. Absent keys give false for the enable flags and empty strings for the text
     * values. Call it before generating or launching, because the string fields start out null.
     */
    public void Load()
    {
        synchronized(mutex)
        {
            lan_enable = Context.dictionary.GetBoolean(key_lan_enable, false);
            lan_identity = Context.dictionary.GetNode(key_lan_identity, "");
            lan_password = Context.dictionary.GetNode(key_lan_password, "");

            wifi_enable = Context.dictionary.GetBoolean(key_wifi_enable, false);
            wifi_ssid = Context.dictionary.GetNode(key_wifi_ssid, "");
            wifi_passphrase = Context.dictionary.GetNode(key_wifi_passphrase, "");
            wifi_identity = Context.dictionary.GetNode(key_wifi_identity, "");
            wifi_password = Context.dictionary.GetNode(key_wifi_password, "");
        }
    }
    
    //------------------------------------------------------------------------------------------
    // LAN Functions
    //------------------------------------------------------------------------------------------
    public boolean GetLanEnable()
    {
        // Read under the mutex, so a value set through the setter on another thread is seen.
        boolean retval = false;
        synchronized(mutex)
        {
            retval = lan_enable;
        }
        return retval;
    }
    
    public void SetLanEnable(boolean value)
    {
        synchronized(mutex)
        {
            // Field and dictionary are updated together under the lock, so a concurrent Load
            // cannot read the old dictionary value between the two writes.
            lan_enable = value;
            Context.dictionary.WriteBoolean(key_lan_enable, lan_enable);
        }
    }
    
    public String GetLanIdentity()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = lan_identity;
        }
        return retval;
    }

    public void SetLanIdentity(String identity)
    {
        synchronized(mutex)
        {
            lan_identity = identity;
            Context.dictionary.WriteNode(key_lan_identity, lan_identity);
        }
    }
    
    public String GetLanPassword()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = lan_password;
        }
        return retval;
    }
    
    public void SetLanPassword(String password)
    {
        synchronized(mutex)
        {
            // The value is stored as given. GenerateLanConfiguration feeds it to recoverIt, so
            // this expects the hidden form rather than plain text.
            lan_password = password;
            
            Context.dictionary.WriteNode(key_lan_password, lan_password);
        }
    }
    
    /**
     * Returns wpa_supplicant text for wired 802.1X on eth0, or null when LAN enterprise is
     * disabled. The eth0 MAC and usbnet0 address are fetched before taking the lock because they
     * do not touch the fields. Recovery runs on every call, even when lan_enable is false and the
     * text is not built.
     */
    public String GenerateLanConfiguration()
    {
        String retval = null;
        String mac = zNetworking.GetDeviceMacAddress("eth0");
        String usb = zNetworking.GetInterfaceAddressHuman("usbnet0");
        
        synchronized(mutex)
        {
            String h = this.lan_password;
            // The stored password is hidden; recover it using device-specific values
            String r = RelativelySecureHider.recoverIt(usb.getBytes(), mac, h);
            // A disabled LAN yields null, which CreateLanConfiguration treats as nothing to write.
            if(lan_enable)
            {
                String s = "";
                // ap_scan=0 tells wpa_supplicant not to scan or select access points, as suits a
                // wired link. The ctrl_interface line is commented out, so no control socket is
                // configured.
                s += "#ctrl_interface=DIR=/var/run/wpa_supplicant GROUP=wheel\n";
                s += "ap_scan=0\n";
                s += "network={\n";
                s += "    key_mgmt=IEEE8021X\n";
                s += "    pairwise=CCMP TKIP\n";
                s += "    group=CCMP TKIP\n";
                // The one identity and password pair below serves all four listed EAP methods.
                s += "    eap=MD5 TTLS PEAP TLS\n";
                s += "    identity=\"" + lan_identity + "\"\n";
                // r is the recovered password, not the stored hidden value.
                s += "    password=\"" + r + "\"\n";
                s += "    eapol_flags=0\n";
                s += "    client_cert=\"/opt/zNode/lan_cert.pem\"\n";
                s += "}\n";
                
                retval = s;
            }
        }
        return retval;
    }
    
    public boolean CreateLanConfiguration()
    {
        boolean retval = false;
        // Generate takes the mutex itself, so this method runs unlocked. A null result (disabled)
        // or empty text skips the write and returns false.
        String sconfig = GenerateLanConfiguration();
        if(sconfig != null && !sconfig.isEmpty())
        {
            try
            {
                Context.log.severe("CreateLanConfiguration: Started");
                // exec with a single string splits on spaces, so path_config must contain none.
                // waitFor makes sure the directory exists before the write.
                Runtime.getRuntime().exec("mkdir -p " + path_config).waitFor();

                String filepath_conf = path_config + "/" + filename_lan_config;
                File file_conf = new File(filepath_conf);
                
                // Removes any previous file first. If none exists, rm just exits nonzero; exec
                // does not throw for that, and the status is not checked.
                Runtime.getRuntime().exec("rm " + filepath_conf).waitFor();
                
                // The success of the write becomes the method's result.
                retval = zFile.WriteString(file_conf, sconfig);
                
                Context.log.severe("CreateLanConfiguration: Complete");
            }
            catch (IOException | InterruptedException ex)
            {
                Context.log.severe("Error: Could not Create 802.1x Ethernet configuration file");
            }
        }
        return retval;
    }
    
    /**
     * Starts wpa_supplicant on eth0 with the wired driver, reading the file from
     * CreateLanConfiguration, after stopping any recorded run. With -B the command backgrounds the
     * daemon and the launcher exits, so waitFor returns that exit status, and 0 counts as success.
     */
    public boolean LaunchLanSecurity()
    {
        boolean retval = false;
        synchronized(mutex)
        {
            if(process_lan_wpasupplicant != null) StopLanSecurity();
            
            try
            {
                String fullpath = path_config + "/" + filename_lan_config;
                // The pid path and config path are attached directly to -P and -c with no space, a
                // form wpa_supplicant accepts.
                process_lan_wpasupplicant = Runtime.getRuntime().exec("wpa_supplicant -B -P" + path_config + "/" + filename_lan_pid + " -Dwired -ieth0 -c" + fullpath);
                retval = process_lan_wpasupplicant.waitFor() == 0;
            }
            catch (IOException | InterruptedException ex)
            {
                Context.log.severe("Error: Could not launch LAN wpa_supplicant");
            }
        }
        return retval;
    }
    
    /**
     * Acts only when a launch was recorded. It returns false when the handle is null or a step
     * throws, and in the throw case the handle stays set.
     */
    public boolean StopLanSecurity()
    {
        boolean retval = false;
        synchronized(mutex)
        {
            if(process_lan_wpasupplicant != null)
            {
                try
                {
                    // Destroying the handle only ends the launcher process, not the daemon it
                    // backgrounded.
                    process_lan_wpasupplicant.destroyForcibly().waitFor();
                    // Runs through sh -c so that $(cat ...) expands to the pid from the -P file
                    // and kill reaches the running daemon.
                    Runtime.getRuntime().exec(new String[] { "sh", "-c", "kill $(cat " + path_config + "/" + filename_lan_pid + ")" }).waitFor();
                    process_lan_wpasupplicant = null;
                    retval = true;
                }
                catch (IOException | InterruptedException ex)
                {
                    Context.log.severe("Error: Could not stop LAN wpa_supplicant");
                }
            }
        }
        return retval;
    }
    
    //------------------------------------------------------------------------------------------
    // WiFi Functions
    //------------------------------------------------------------------------------------------
    public boolean GetWifiEnable()
    {
        boolean retval = false;
        synchronized(mutex)
        {
            retval = wifi_enable;
        }
        return retval;
    }
    
    public void SetWifiEnable(boolean value)
    {
        synchronized(mutex)
        {
            wifi_enable = value;
            Context.dictionary.WriteBoolean(key_wifi_enable, wifi_enable);
        }
    }
    
    public String GetWifiSSID()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = wifi_ssid;
        }
        return retval;
    }
    
    public void SetWifiSSID(String ssid)
    {
        synchronized(mutex)
        {
            wifi_ssid = ssid;
            Context.dictionary.WriteNode(key_wifi_ssid, wifi_ssid);
        }
    }
    
    public String GetWifiPassphrase()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = wifi_passphrase;
        }
        return retval;
    }
    
    public void SetWifiPassphrase(String passphrase)
    {
        synchronized(mutex)
        {
            wifi_passphrase = passphrase;
            Context.dictionary.WriteNode(key_wifi_passphrase, wifi_passphrase);
        }
    }
    
    public String GetWifiIdentity()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = wifi_identity;
        }
        return retval;
    }
    
    public void SetWifiIdentity(String identity)
    {
        synchronized(mutex)
        {
            wifi_identity = identity;
            Context.dictionary.WriteNode(key_wifi_identity, wifi_identity);
        }
    }
    
    public String GetWifiPassword()
    {
        String retval = "";
        synchronized(mutex)
        {
            retval = wifi_password;
        }
        return retval;
    }
    
    public void SetWifiPassword(String password)
    {
        synchronized(mutex)
        {
            wifi_password = password;
            Context.dictionary.WriteNode(key_wifi_password, wifi_password);
        }
    }
    
    /**
     * Never returns null. When Wi‑Fi enterprise is enabled it builds a PEAP network block with
     * wifi_password written as stored; otherwise it builds a WPA-PSK block whose psk is the hex
     * key from GenerateWifiPSK.
     */
    public String GenerateWifiConfiguration()
    {
        String retval = null;
        synchronized(mutex)
        {
            if(wifi_enable)
            {
                String s = "";
                s += "network={\n";
                s += "    ssid=\"" + wifi_ssid + "\"\n";
                s += "    key_mgmt=WPA-EAP\n";
                
                // Enterprise Mode: 802.1x EAP PEAP
                s += "    eap=PEAP\n";
                s += "    identity=\"" + wifi_identity + "\"\n";
                s += "    password=\"" + wifi_password + "\"\n";
                s += "    eapol_flags=0\n";
                s += "}\n";
                
                retval = s;
            }
            else
            {
                // Normal Mode: WPA PSK
                String s = "";
                s += "network={\n";
                s += "    ssid=\"" + wifi_ssid + "\"\n";
                // A passphrase outside 8 to 63 characters gives an empty key here, producing the
                // line psk= with no value.
                s += "    psk=" + GenerateWifiPSK(wifi_ssid, wifi_passphrase) + "\n";
                s += "}\n";
                
                retval = s;
            }
        }
        return retval;
    }
    
    /**
     * Same steps as CreateLanConfiguration, but uses rm -f so a missing old file is silent.
     * Because generation never returns null, a file is written whether or not enterprise mode is
     * on.
     */
    public boolean CreateWifiConfiguration()
    {
        boolean retval = false;
        
        String sconfig = GenerateWifiConfiguration();
        if(sconfig != null && !sconfig.isEmpty())
        {
            try
            {
                Context.log.severe("CreateWifiConfiguration: Started");
                Runtime.getRuntime().exec("mkdir -p " + path_config).waitFor();

                String filepath_conf = path_config + "/" + filename_wifi_config;
                File file_conf = new File(filepath_conf);
                
                Runtime.getRuntime().exec("rm -f " + filepath_conf).waitFor();
                
                retval = zFile.WriteString(file_conf, sconfig);
                
                Context.log.severe("CreateWifiConfiguration: Complete");
            }
            catch (IOException | InterruptedException ex)
            {
                Context.log.severe("Error: Could not Create 802.1x Wifi configuration file");
            }
        }
        return retval;
    }
    
    /**
     * Runs /opt/scripts/DBUS-Network.py with wlan0, the SSID and the passphrase as separate
     * arguments, so spaces in them need no quoting. The file from CreateWifiConfiguration and the
     * enterprise identity and password are not used here. An exit status of 0 means success.
     */
    public boolean LaunchWifiSecurity()
    {
        boolean retval = false;
        synchronized(mutex)
        {
            if(process_wifi_wpasupplicant != null) StopWifiSecurity();
            
            try
            {
            	String[] command = { "/usr/bin/python", "/opt/scripts/DBUS-Network.py", "wlan0", wifi_ssid, wifi_passphrase };
            	// The logged command line leaves out the passphrase argument.
            	Context.log.info("Network Command: /usr/bin/python /opt/scripts/DBUS-Network.py wlan0 " + wifi_ssid);
                process_wifi_wpasupplicant = Runtime.getRuntime().exec(command);
                retval = process_wifi_wpasupplicant.waitFor() == 0;
            }
            catch (IOException | InterruptedException ex)
            {
                Context.log.severe("Error: Could not launch Wifi wpa_supplicant");
            }
        }
        return retval;
    }
    
    /**
     * Forcibly ends the recorded script process and waits for it. Unlike the LAN side, there is no
     * pid file to kill. Returns false when nothing was recorded.
     */
    public boolean StopWifiSecurity()
    {
        boolean retval = false;
        
        synchronized(mutex)
        {
            if(process_wifi_wpasupplicant != null)
            {
                try
                {
                    process_wifi_wpasupplicant.destroyForcibly().waitFor();
                    process_wifi_wpasupplicant = null;
                    retval = true;
                }
                catch (InterruptedException ex)
                {
                    Context.log.severe("Error: Could not stop Wifi wpa_supplicant");
                }
            }
        }
        
        return retval;
    }
    
    /**
     * Gets the hex WPA key by running wpa_passphrase with the SSID and passphrase. A null
     * passphrase, or one outside 8 to 63 characters, returns an empty string without running
     * anything; a 7-character passphrase, for example, gives "". It is static and touches no
     * fields or lock.
     */
    public static String GenerateWifiPSK(String ssid, String passphrase)
    {
        String retval = "";
        if(passphrase != null && passphrase.length() >= 8 && passphrase.length() <= 63)
        {
            zProcess zproc = new zProcess();
            zproc.Configure("/usr/bin/wpa_passphrase", "/", ssid, passphrase);
            String out = zproc.GetFullOutput();

            // Skip the commented-out plain-text "#psk=" line
            Pattern p = Pattern.compile("[^#]psk=(?<psk>[a-f0-9]*)");
            Matcher m = p.matcher(out);
            // The group captures only lowercase hex. If no line matches, the empty default is
            // returned.
            if(m.find()) retval = m.group("psk");
        }
        return retval;
    }
    
}
