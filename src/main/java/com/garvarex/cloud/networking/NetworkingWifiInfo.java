/*
 * Plain holder for Wi‑Fi settings: client (CONNECT) or access-point mode, a firewall choice, and
 * static or dynamic addressing, kept as public fields with defaults. Load reads each field from
 * Context.dictionary under network/wifi/..., and Save writes each one back under the same key.
 * Enums are saved by name and parsed case-insensitively, so Save followed by Load round-trips
 * them. There is no locking; callers share the fields directly.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;

public class NetworkingWifiInfo
{
    public enum Mode
    {
        DISABLED,
        CONNECT,
        AP
    }
    
    public enum FirewallMode
    {
    	NONE,
    	BLOCKLAN,
    	BLOCKINTERNET,
    	BLOCKALL,
    }
    
    public enum Style
    {
        STATIC,
        DYNAMIC
    }

    public Mode mode = Mode.DISABLED;

    public FirewallMode firewallmode = FirewallMode.NONE;
    
    public String connect_ssid = "";
    public String connect_password = "";
    
    public String ap_ssid = "";
    public String ap_password = "";
    public int ap_channel = 1;
    
    public Style style = Style.DYNAMIC;
    public String connect_static_ip = "";
    public String connect_static_netmask = "";
    public String connect_static_gateway = "";
    public String connect_static_dns1 = "";
    public String connect_static_dns2 = "";
    
    public void Load()
    {
        String smode = Context.dictionary.GetNode("network/wifi/mode");
        // Only "disabled" and "connect" are matched, so any other stored text selects AP.
        if(smode.equalsIgnoreCase("disabled")) mode = Mode.DISABLED;
        else if (smode.equalsIgnoreCase("connect")) mode = Mode.CONNECT;
        else mode = Mode.AP;
        
        String sfwmode = Context.dictionary.GetNode("network/wifi/firewallmode", "none");
        // The key defaults to "none". An unrecognised value leaves firewallmode as it was before
        // Load rather than resetting it to NONE.
        if(sfwmode.equalsIgnoreCase("none")) firewallmode = FirewallMode.NONE;
        else if(sfwmode.equalsIgnoreCase("blocklan")) firewallmode = FirewallMode.BLOCKLAN;
        else if(sfwmode.equalsIgnoreCase("blockinternet")) firewallmode = FirewallMode.BLOCKINTERNET;
        else if(sfwmode.equalsIgnoreCase("blockall")) firewallmode = FirewallMode.BLOCKALL;
        
        connect_ssid = Context.dictionary.GetNode("network/wifi/connect/ssid", "");
        connect_password = Context.dictionary.GetNode("network/wifi/connect/password");
        
        ap_ssid = Context.dictionary.GetNode("network/wifi/ap/ssid");
        ap_password = Context.dictionary.GetNode("network/wifi/ap/password");
        ap_channel = Context.dictionary.GetInt("network/wifi/ap/channel");
        
        String sstyle = Context.dictionary.GetNode("network/wifi/connect/style");
        // Only "static" selects STATIC, and anything else falls back to DYNAMIC. The static
        // address fields below are loaded whatever the style.
        if(sstyle.equalsIgnoreCase("static")) style = Style.STATIC;
        else style = Style.DYNAMIC;
        
        connect_static_ip = Context.dictionary.GetNode("network/wifi/connect/staticip");
        connect_static_netmask = Context.dictionary.GetNode("network/wifi/connect/netmask");
        connect_static_gateway = Context.dictionary.GetNode("network/wifi/connect/gateway");
        connect_static_dns1 = Context.dictionary.GetNode("network/wifi/connect/dns1");
        connect_static_dns2 = Context.dictionary.GetNode("network/wifi/connect/dns2");
    }
    
    public void Save()
    {
        // toString writes the enum name, for example CONNECT, which Load's equalsIgnoreCase
        // accepts as "connect".
        Context.dictionary.WriteNode("network/wifi/mode", mode.toString());
        Context.dictionary.WriteNode("network/wifi/firewallmode", firewallmode.toString());
        Context.dictionary.WriteNode("network/wifi/connect/ssid", connect_ssid);
        Context.dictionary.WriteNode("network/wifi/connect/password", connect_password);
        
        Context.dictionary.WriteNode("network/wifi/ap/ssid", ap_ssid);
        Context.dictionary.WriteNode("network/wifi/ap/password", ap_password);
        Context.dictionary.WriteInt("network/wifi/ap/channel", ap_channel);
        
        Context.dictionary.WriteNode("network/wifi/connect/style", style.toString());
        Context.dictionary.WriteNode("network/wifi/connect/staticip", connect_static_ip);
        Context.dictionary.WriteNode("network/wifi/connect/netmask", connect_static_netmask);
        Context.dictionary.WriteNode("network/wifi/connect/gateway", connect_static_gateway);
        Context.dictionary.WriteNode("network/wifi/connect/dns1", connect_static_dns1);
        Context.dictionary.WriteNode("network/wifi/connect/dns2", connect_static_dns2);
    }
}
