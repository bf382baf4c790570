/*
 * Gathers network interface data for this host and checks IPv4 settings. GetNetworkAddresses walks
 * the JVM's interface list, skips loopback interfaces and addresses containing a colon, and
 * records name, address and a colon-separated hex MAC for each remaining address in a response
 * object that offers lookups by interface name. The static helpers run shell pipelines through
 * zProcess to read a MAC or an address, read the carrier flag under /sys/class/net to tell whether
 * a link is present, and validate addresses with a regular expression or netmask arithmetic.
 */
package com.garvarex.tools;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class zNetworking
{
    /**
     * Result of one scan; id holds the MAC of an interface named eth0 if it had an IPv4 address,
     * and stays null otherwise.
     */
    public class GetNetworkAddressesResponse
    {
        public String                       id; 
        /**
         * One entry per interface and address pair, so an interface with two IPv4 addresses
         * appears twice under the same name.
         */
        public List<zNetworkAddress>        list_addresses;
        
        public GetNetworkAddressesResponse()
        {
            list_addresses = new LinkedList<zNetworkAddress>();
        }
        
        public String FindAddressByName(String name)
        {
            return FindAddressByName(name, null);
        }
        
        public String FindAddressByName(String name, Set<String> set_ignoreaddress)
        {
            String retval;
            
            retval = null;
            
            if(set_ignoreaddress != null)
            {
                for(zNetworkAddress node : list_addresses)
                {
                    if((node.name.equalsIgnoreCase(name)) && 
                       (set_ignoreaddress.contains(node.address) == false))
                    {
                        retval = node.address;
                        break;
                    }                   
                }
            }
            else
            {
                for(zNetworkAddress node : list_addresses)
                {
                    if(node.name.equalsIgnoreCase(name))
                    {
                        retval = node.address;
                        break;
                    }                   
                }
            }

            return retval;
        }
        
        /**
         * Returns the MAC of the first entry with that name, or null; all entries of one interface
         * carry the same MAC.
         */
        public String FindMACByName(String name)
        {
            String retval;
            
            retval = null;
            
            for(zNetworkAddress node : list_addresses)
            {
                if(node.name.equalsIgnoreCase(name))
                {
                    retval = node.mac;
                    break;
                }
            }
            
            return retval;
        }
        
        /**
         * Each interface name appears once; being a HashSet, the result does not keep scan order.
         */
        public Set<String> GetInterfaces()
        {
            Set<String> retval;
            
            retval = new HashSet<String>();
            
            for(zNetworkAddress node : list_addresses)
            {
                retval.add(node.name);
            }
            
            return retval;
        }
    }
    
    public class zNetworkAddress
    {
        public String name;
        public String address;
        public String mac;
    }
    
    public GetNetworkAddressesResponse GetNetworkAddresses()
    {
        Enumeration<NetworkInterface>   e;
        Enumeration<InetAddress>        ee;       
        byte[]                          bmac;
        String                          smac;
        String                          address;
        GetNetworkAddressesResponse     retval;
        zNetworkAddress                 node;
        
        retval = new GetNetworkAddressesResponse();
        
        try 
        {
            e = NetworkInterface.getNetworkInterfaces();

            while (e.hasMoreElements()) 
            {
                NetworkInterface n = (NetworkInterface) e.nextElement();

                if(n.isLoopback() == false)
                {
                    ee = n.getInetAddresses();

                    while (ee.hasMoreElements()) 
                    {
                        InetAddress i = (InetAddress) ee.nextElement();
                                                
                        address = i.getHostAddress();
                        
                        // skip IPv6 addresses
                        if(address.contains(":") == false)
                        {
                            smac = "";
                            bmac = n.getHardwareAddress();
                            // An interface without a hardware address gets six zero bytes, so its
                            // MAC string is six pairs of zeros rather than null.
                            if(bmac == null)
                            {
                                bmac = new byte[6];
                            }
                            for(int index = 0; index < bmac.length; index ++)
                            {
                                if(index != 0)
                                {
                                    smac = smac + ":";
                                }
                                // %02X gives two upper-case hex digits per byte, so bytes 0x0A and
                                // 0x1B become "0A:1B".
                                smac = smac + String.format("%02X", bmac[index]);
                            }

                            node = new zNetworkAddress();
                            node.name = n.getName();
                            node.address = address;
                            node.mac = smac;

                            retval.list_addresses.add(node);

                            // With several eth0 IPv4 addresses the last one sets id, but all of
                            // them carry the same MAC.
                            if(node.name.equalsIgnoreCase("eth0"))
                            {
                                retval.id = smac;
                            }
                        }
                    }
                }    
            }                            

        } 
        catch (SocketException e1) 
        {
        }

        // The catch is empty, so after a SocketException the entries gathered so far are returned.
        return retval;
    }
    
     /**
      * Only the first output line of the pipeline is returned, trimmed, or null when the pipeline
      * prints nothing.
      */
     public static String GetDeviceMacAddress(String name)
     {
          String mac = null;
          zProcess proc = new zProcess();
          List<String> args = new LinkedList<String>();
          args.add("-c");
          // the interface name is passed as a positional parameter, not spliced into the script
          args.add("ip addr show | grep -A1 \"$1\": | grep link/ether | awk '/link/{getline; print $2}'");
          args.add("sh");
          // String.valueOf turns a null name into the text "null", so the script still receives
          // one argument.
          args.add(String.valueOf(name));
          proc.Configure("/bin/sh", "/", args);
          proc.CaptureOutput();
          proc.Start();
          // Because output is captured, WaitForExit joins the reader thread, so every output line
          // is queued before GetOutputLine reads.
          proc.WaitForExit();
          String val = proc.GetOutputLine();
          if(val != null)
          {
              val = val.trim();
          }              
          mac = val;
          
          return mac;
     }
     
     public static boolean ValidateIPV4Address(String address)              
    {
        boolean     retval;
        String      ip;
        String      pattern;        
        
        retval = false;
        
        if(address != null)
        {
            ip = address.trim();
            pattern = "^((0\\d?\\d?|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0\\d?\\d?|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
            retval = ip.matches(pattern);
        }

        return retval;
    }
      
     /**
      * Returns false when the address is the network or broadcast address of its subnet, and true
      * otherwise, including when either argument is null. Each string needs at least four
      * dot-separated integers, or an ArrayIndexOutOfBoundsException or NumberFormatException is
      * thrown.
      */
     public static boolean ValidateIPandNetMask(String ip, String netmask)              
    {
        boolean     retval;
        int         ipo[];
        int         nmo[];
        String[]    ipp;
        String[]    nmp;
        boolean     check_network;
        int         count_network;
        boolean     check_broadcast;
        int         count_broadcast;        
        
        retval = true;
        
        if((ip != null) && (netmask != null))  
        {
            ipo = new int[4];
            nmo = new int[4];

            ipp = ip.split("\\.");
            nmp = netmask.split("\\.");

            for(int i = 0; i < 4; i ++)
            {
                ipo[i] = Integer.parseInt(ipp[i]);
                nmo[i] = Integer.parseInt(nmp[i]);
            }

            check_network = false;
            count_network = 0;

            for(int i = 0; i < 4; i ++)
            {
                if((ipo[i] & nmo[i]) == ipo[i])
                {
                    count_network += 1;
                }            
            }

            check_network = (count_network == 4);

            check_broadcast = true;
            count_broadcast = 0;

            for(int i = 0; i < 4; i ++)
            {
                // this is a shortcut way to check that the bits are the same as per the netmask,
                // but just the bits of the ipaddress that dont match the subnetmask, so no need
                // to convert to binary.
                if(ipo[i] == (ipo[i] | (255 - nmo[i])))
                {
                    count_broadcast += 1;
                }
            }
            
            check_broadcast = (count_broadcast == 4);
            
            if((check_network == true) || (check_broadcast == true))
            {
                retval = false;                
            }
        }
        
        return retval;
    }
      
    public static String GetAddress(String iface)
    {
        String      retval;
        zProcess    zproc;
    
        retval = "";
        zproc = new zProcess();
        // the interface name is passed as a positional parameter, not spliced into the script
        zproc.Configure("/bin/bash", "/", "-c", "ifconfig \"$1\" | grep 'inet addr:' | cut -d: -f2 | cut -d\\  -f1", "bash", String.valueOf(iface));
        // The pipeline keeps the text after "inet addr:" up to the first space, so an interface
        // with no such line gives an empty string.
        retval = zproc.GetFullOutput().trim();
        
        
        return retval;
    } 

    public static boolean GetInterfaceMedia(String iface)
    {
        boolean     retval;
        String      path;
        String      value;
        
        retval = false;
        
        if(iface != null)
        {
            // The interface name is put into the path exactly as given.
            path = String.format("/sys/class/net/%s/carrier", iface);
            value = zFile.GetString(new File(path));
            // A link is reported only when the carrier file reads exactly 1 after trimming; a null
            // read or any other content gives false.
            if((value != null) && (value.trim().equals("1") == true))
            {
                retval = true;
            }
        }
        
        return retval;
    }
  
    /**
     * wlan0 (any case) skips the carrier check and returns its address directly. Other interfaces
     * return "Not Connected" when no carrier is seen, and a null name gives "".
     */
    public static String GetInterfaceAddressHuman(String iface)
    {
        String      retval;
        
        retval = "";
        
        if(iface != null)
        {
            if(iface.equalsIgnoreCase("wlan0") == false)
            {
                if(zNetworking.GetInterfaceMedia(iface) == true)
                {
                    retval = zNetworking.GetAddress(iface);
                }
                else
                {
                    retval = "Not Connected";
                }
            }
            else
            {
                retval = zNetworking.GetAddress(iface);
            }
        }
 
        return retval;
    }
}
