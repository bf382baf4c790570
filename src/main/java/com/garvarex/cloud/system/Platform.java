/*
 * Controls the device's power and its resets by running shell commands through Runtime.exec.
 * Shutdown first sends LED commands through Command_InternalCommand. FactoryReset either backs up
 * and removes the node database and then reboots, or it writes fixed defaults into the shared
 * network settings in Context.networking, saves them and reboots. Errors from launching commands
 * are caught and ignored, except in the database reset, where they make the result false.
 */
package com.garvarex.cloud.system;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
public class Platform
{
    /**
     * Selects what FactoryReset restores: ALL replaces the database, and NETWORK resets only the
     * network settings.
     */
    public enum SubSystem
    {
    	ALL,
    	NETWORK
    };
    
    public void Restart()
    {
    	try
    	{
        	// The reboot command is launched without waiting for it to finish, and an IOException
        	// from the launch is swallowed, so the caller gets no sign of whether it started.
        	Runtime.getRuntime().exec("reboot");
    	}
    	catch(IOException e)
    	{
    		
    	}
    }
    
    public void Shutdown()
    {
    	try
    	{
        	Command_InternalCommand comm;

        	// Both LED commands are issued before the shutdown command, while the process is still
        	// running; execute is given null for both arguments.
        	comm = new Command_InternalCommand("SetPowerLED red");
        	comm.execute(null, null);
        	comm.setWaitForResponse(false);

        	comm = new Command_InternalCommand("SetLED 5 off");
        	comm.execute(null, null);
        	comm.setWaitForResponse(false);

    		Context.log.info("Shutting down");
        	Runtime.getRuntime().exec("shutdown -h now");
    	}
    	catch(IOException e)
    	{
    		
    	}
    }
    
    public boolean SetPower(boolean state)
    {
    	boolean retval = false;
    	
    	
    	return(retval);
    }
    
    public boolean GetPower()
    {
    	boolean retval = false;
    	
    	
    	return(retval);
    }
    
    public boolean FactoryReset(SubSystem sub)
    {
    	boolean retval = true;
    	
    	// A null or any other value matches neither branch, so nothing is reset and true is
    	// returned.
    	if (sub == SubSystem.ALL)
    	{
            // Each waitFor blocks until its command exits, so the copy finishes before the
            // database is removed and both finish before the reboot; only a launch error or an
            // interrupt counts as failure.
            try
            {
            	// Backup current database
            	Runtime.getRuntime().exec("cp -f /opt/zNode/znode.db /opt/zNode/backup.db").waitFor();
            	// Remove file
            	Runtime.getRuntime().exec("rm -f /opt/zNode/znode.db").waitFor();
            	// Reboot the system, restarting the service
            	Runtime.getRuntime().exec("reboot");
            }
            catch (InterruptedException | IOException e)
            {
            	retval = false;
            }
    	}
    	else if (sub == SubSystem.NETWORK)
    	{
    		// ni refers to the shared object in Context.networking, so other readers see these
    		// defaults as soon as they are written, before Save runs.
    		NetworkingInfo ni = Context.networking.ni;
    		// default settings
			ni.wifiinfo.mode                      = NetworkingWifiInfo.Mode.DISABLED;
			ni.wifiinfo.firewallmode              = NetworkingWifiInfo.FirewallMode.NONE;
			ni.wifiinfo.ap_ssid                   = "{id}";
			ni.wifiinfo.ap_password               = "password";
			ni.wifiinfo.ap_channel                = 6;
			ni.wifiinfo.connect_ssid              = "";
			ni.wifiinfo.connect_password          = "";
			ni.wifiinfo.style                     = NetworkingWifiInfo.Style.DYNAMIC;
			ni.ethernetinfo.style                 = NetworkingEthernetInfo.Style.DYNAMIC;
			ni.ethernetinfo.connect_static_ip     = "192.168.1.254";
			ni.ethernetinfo.connect_static_netmask = "255.255.255.0";
			ni.ethernetinfo.connect_static_gateway = "192.168.1.1";
    		ni.ethernetinfo.connect_static_dns1   = "";
    		ni.ethernetinfo.connect_static_dns2   = "";
    		//
    		// saving settings to database
			Context.networking.Save();
			//
			// Reboot the system, restarting the service
            try
            {
				// A launch failure is ignored here, so this branch returns true whether or not the
				// reboot began.
				Runtime.getRuntime().exec("sudo reboot");
			}
            catch (IOException e)
			{
			}
    	}
    	
    	return(retval);
    }
}
////////////////////////////////////////////////////////////////////////////////
