/*
 * Applies the device network configuration held in ni and queries live network state through
 * external commands. Load and Save delegate persistence to NetworkingInfo. Save then pushes the
 * settings to the system: on SW510W and BYOD through the configurewifi and configureethernet
 * scripts, on VelocityGateway by rewriting interfaces.d files and rebooting. The query methods run
 * hostname, hostnamectl, iw, ifconfig and route through zProcess and parse their text output into
 * small result classes.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zProcess;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Networking
{

	/**
	 * Shared state: Save reads the wifi and ethernet settings from here, so callers change it
	 * after Load and before Save.
	 */
	public NetworkingInfo ni = new NetworkingInfo();

	public void Load()
	{
		ni.Load();
	}

	public void Save()
	{
		// Settings are written to the dictionary before anything is applied, so a model matching
		// neither branch below still persists them.
		ni.Save();

		// A null or empty hostname leaves the system hostname unchanged.
		if (ni.hostname != null && !ni.hostname.isEmpty())
		{
			SetHostName(ni.hostname);
		}

		if (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
		{
			Save510andBYOD();
		}
		else if (Context.model == Product.Model.VelocityGateway)
		{
			SaveVelocity();
		}
	}

	/*
	 * @return
	 * the hostname
	 */
	public String GetHostName()
	{
		String retval = "";

		final zProcess zproc = new zProcess();
		zproc.Configure("/bin/hostname", "/");
		zproc.CaptureOutput();
		zproc.Start();
		zproc.WaitForExit();

		retval = zproc.ConsumeOutput().trim();

		// Output that is blank after trimming falls back to a fixed default name.
		if (retval == null || retval.isEmpty())
		{
			retval = "AT-200C-Wireless";
		}

		return retval;
	}

	public void SetHostName(final String name)
	{
		final zProcess zproc = new zProcess();
		final List<String> params = new LinkedList<>();

		params.add(name);

		// The name reaches the script as a single argument; the captured output is never read.
		zproc.ConfigureScript("/opt/scripts/changehostname", "/", params);
		zproc.CaptureOutput();
		zproc.Start();
		zproc.WaitForExit();
	}

	public String GetHostInfo()
	{
		String retval = "";

		final zProcess zproc = new zProcess();
		zproc.Configure("/usr/bin/hostnamectl", "/");
		zproc.CaptureOutput();
		zproc.Start();
		zproc.WaitForExit();

		// Returned untrimmed, as the full multi-line hostnamectl text.
		retval = zproc.ConsumeOutput();

		return retval;
	}

	/**
	 * Prefixes each backslash, slash, ampersand and dollar sign with a backslash. Backslashes are
	 * handled first; otherwise the backslashes added for the other characters would themselves be
	 * doubled. Example: a/b&c becomes a\/b\&c.
	 */
	String escapeSedCharacters(final String str)
	{
		String ret = str;

		ret = ret.replaceAll(Pattern.quote("\\"), "\\\\\\\\");
		ret = ret.replaceAll(Pattern.quote("/"), "\\\\/");
		ret = ret.replaceAll(Pattern.quote("&"), "\\\\&");
		ret = ret.replaceAll(Pattern.quote("$"), "\\\\\\$");

		return ret;
	}

	/**
	 * Applies ni to the system for SW510W and BYOD models: first the WiFi mode through
	 * configurewifi, then the Ethernet style through configureethernet. Each script is awaited, so
	 * they run one after another. A mode or style that matches no branch runs no script.
	 */
	void Save510andBYOD()
	{
		// Handle WiFi Mode
		if (ni.wifiinfo.mode == NetworkingWifiInfo.Mode.DISABLED)
		{
			System.out.printf("disabling wlan0\n");

			final zProcess zproc = new zProcess();

			final List<String> params = new LinkedList<>();
			params.add("/opt/scripts/configurewifi");
			params.add("disable");

			// Runs through bash with the script path as the first argument; output is not
			// captured.
			zproc.Configure("/bin/bash", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}
		else if (ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP)
		{
			System.out.printf("wlan0 in AP mode\n");

			final zProcess zproc = new zProcess();

			final List<String> params = new LinkedList<>();
			params.add("/opt/scripts/configurewifi");

			// Without a password the ap_nopwd form is used and the password argument is dropped,
			// so the script receives only the SSID and channel.
			if (Context.devicestate.GetNoPassword())
			{
				params.add("ap_nopwd");
				params.add(escapeSedCharacters(ni.wifiinfo.ap_ssid));
				// The channel is passed in decimal; for example, 6 becomes "6".
				params.add(String.format("%d", ni.wifiinfo.ap_channel));
			}
			else
			{
				params.add("ap");
				params.add(escapeSedCharacters(ni.wifiinfo.ap_ssid));
				params.add(escapeSedCharacters(ni.wifiinfo.ap_password));
				params.add(String.format("%d", ni.wifiinfo.ap_channel));
			}

			zproc.Configure("/bin/bash", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}
		else if (ni.wifiinfo.mode == NetworkingWifiInfo.Mode.CONNECT)
		{
			System.out.printf("wlan0 in connect mode\n");

			final zProcess zproc = new zProcess();

			final List<String> params = new LinkedList<>();
			params.add("/opt/scripts/configurewifi");
			params.add("connect");
			params.add(escapeSedCharacters(ni.wifiinfo.connect_ssid));
			params.add(escapeSedCharacters(ni.wifiinfo.connect_password));

			zproc.Configure("/bin/bash", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}

		// Handle the Ethernet Parameters
		if (ni.ethernetinfo.style == com.garvarex.cloud.networking.NetworkingEthernetInfo.Style.DYNAMIC)
		{
			final zProcess zproc = new zProcess();
			final List<String> params = new LinkedList<>();
			// For DHCP only the connect keyword is passed.
			params.add("connect");
			zproc.ConfigureScript("/opt/scripts/configureethernet", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}
		else if (ni.ethernetinfo.style == com.garvarex.cloud.networking.NetworkingEthernetInfo.Style.STATIC)
		{
			final zProcess zproc = new zProcess();

			final List<String> params = new LinkedList<>();
			params.add("static");
			// Static values are passed as stored, without the escaping applied to WiFi values.
			params.add(ni.ethernetinfo.connect_static_ip);
			params.add(ni.ethernetinfo.connect_static_netmask);
			params.add(ni.ethernetinfo.connect_static_gateway);
			params.add(ni.ethernetinfo.connect_static_dns1);
			params.add(ni.ethernetinfo.connect_static_dns2);

			zproc.ConfigureScript("/opt/scripts/configureethernet", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}
		else if (ni.ethernetinfo.style == com.garvarex.cloud.networking.NetworkingEthernetInfo.Style.FACTORY_STATIC)
		{
			// The factory style ignores the stored values and passes fixed address, netmask,
			// gateway and DNS values.
			final zProcess zproc = new zProcess();

			final List<String> params = new LinkedList<>();
			params.add("static");
			params.add("192.168.1.254");
			params.add("255.255.0.0");
			params.add("192.168.1.1");
			params.add("192.168.1.1");
			params.add("8.8.8.8");

			zproc.ConfigureScript("/opt/scripts/configureethernet", "/", params);
			zproc.Start();
			zproc.WaitForExit();
		}
	}

	/**
	 * Removes every line-break sequence (\R), so a stored value cannot add lines to an interfaces
	 * file. Null stays null, and String.format then prints it as the text null.
	 */
	private static String interfacesValue(final String value)
	{
		if (value == null)
		{
			return null;
		}

		return value.replaceAll("\\R", "");
	}

	/**
	 * Writes one interfaces.d stanza per port, then reboots the device. This needs ethernetinfo2,
	 * which NetworkingInfo creates only for VelocityGateway. For each port DISABLED is checked
	 * before style, so a disabled port is written as manual whatever its style. DYNAMIC writes
	 * dhcp, and any other style, FACTORY_STATIC included, writes the stored static values.
	 */
	void SaveVelocity()
	{
		final NetworkingEthernetInfo nie = ni.ethernetinfo;
		final NetworkingEthernetInfo nie2 = ni.ethernetinfo2;

		if (nie.mode == com.garvarex.cloud.networking.NetworkingEthernetInfo.Mode.DISABLED)
		{
			final File file = new File("/etc/network/interfaces.d/eth0");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth0\n");
			sb.append("iface eth0 inet manual\n");

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}
		else if (nie.style == com.garvarex.cloud.networking.NetworkingEthernetInfo.Style.DYNAMIC)
		{

			final File file = new File("/etc/network/interfaces.d/eth0");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth0\n");
			sb.append("iface eth0 inet dhcp\n");

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}
		else
		{
			final File file = new File("/etc/network/interfaces.d/eth0");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth0\n");
			sb.append("iface eth0 inet static\n");
			sb.append(String.format("address %s\n", interfacesValue(nie.connect_static_ip)));
			sb.append(String.format("netmask %s\n", interfacesValue(nie.connect_static_netmask)));
			sb.append(String.format("gateway %s\n", interfacesValue(nie.connect_static_gateway)));
			sb.append(String.format("dns-nameservers %s %s\n", interfacesValue(nie.connect_static_dns1), interfacesValue(nie.connect_static_dns2)));

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}

		if (nie2.mode == com.garvarex.cloud.networking.NetworkingEthernetInfo.Mode.DISABLED)
		{
			final File file = new File("/etc/network/interfaces.d/eth1");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth1\n");
			sb.append("iface eth1 inet manual\n");

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}
		else if (nie2.style == com.garvarex.cloud.networking.NetworkingEthernetInfo.Style.DYNAMIC)
		{

			final File file = new File("/etc/network/interfaces.d/eth1");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth1\n");
			sb.append("iface eth1 inet dhcp\n");

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}
		else
		{
			final File file = new File("/etc/network/interfaces.d/eth1");
			final StringBuffer sb = new StringBuffer();

			sb.append("auto eth1\n");
			sb.append("iface eth1 inet static\n");
			sb.append(String.format("address %s\n", interfacesValue(nie2.connect_static_ip)));
			// The second port gets only address and netmask; no gateway or DNS lines are written
			// for it.
			sb.append(String.format("netmask %s\n", interfacesValue(nie2.connect_static_netmask)));

			final String content = sb.toString();

			zFile.WriteString(file, content);
		}

		try
		{
			// A failure to start reboot is swallowed, so the method returns normally either way.
			Runtime.getRuntime().exec("reboot");
		}
		catch (final IOException e)
		{

		}
	}

	/**
	 * strength is a coarse level that WifiScan derives from strength_db; -1 means the signal text
	 * did not parse.
	 */
	public class WiFiNode
	{
		public String mac;
		public String ssid;
		public int channel;
		public float strength_db;
		public int strength;
	}

	/**
	 * list_nodes holds every BSS in scan order, map_nodes the strongest BSS for each SSID, and
	 * list_sorted the map values ordered strongest first.
	 */
	public class WiFiScanResult
	{
		public List<WiFiNode> list_nodes = new LinkedList<>();
		public Map<String, WiFiNode> map_nodes = new HashMap<>();

		public List<WiFiNode> list_sorted = new LinkedList<>();
	}

	/**
	 * Runs iw dev <device> scan and parses its output line by line. A BSS line starts a new access
	 * point and flushes the one collected so far; SSID, signal and channel lines fill in the
	 * current one. The results are then reduced to one node per SSID and sorted by signal
	 * strength.
	 */
	public WiFiScanResult WifiScan(final String device)
	{
		final WiFiScanResult retval = new WiFiScanResult();

		final zProcess zproc = new zProcess();
		final LinkedList<String> params = new LinkedList<>();

		// iw dev wlan0 scan

		params.add("dev");
		params.add(device);
		params.add("scan");

		zproc.Configure("/sbin/iw", "/", params);
		zproc.CaptureOutput();
		zproc.Start();
		zproc.WaitForExit();

		// Values for the access point being collected; they are stored only when the next BSS line
		// or the end of output flushes them.
		String bss = null;
		String ssid = null;
		int channel = 0;
		int signal = 0;
		float signal_db = 0;

		// For "BSS <mac>(on <device>)" the value is the text before "(on".
		final Pattern pbss = Pattern.compile("BSS (?<value>.*)\\(on.*");
		final Pattern pssid = Pattern.compile("SSID: (?<value>.*)");
		final Pattern pchannel = Pattern.compile("\\* primary channel: (?<value>.*)", Pattern.CASE_INSENSITIVE);
		// The greedy match keeps everything up to the last space, so "signal: -55.00 dBm" gives
		// -55.00.
		final Pattern psignal = Pattern.compile("signal: (?<value>.*) .*", Pattern.CASE_INSENSITIVE);

		Matcher m = null;

		while (zproc.MoreOutput() == true)
		{
			final String line = zproc.GetOutputLine().trim();

			m = pbss.matcher(line);

			if (m.matches())
			{
				if (bss != null)
				{
					final WiFiNode node = new WiFiNode();
					node.mac = bss;
					node.ssid = ssid;
					node.channel = channel;
					node.strength = signal;
					node.strength_db = signal_db;

					retval.list_nodes.add(node);
				}

				bss = m.group("value");
				continue;
			}

			m = pssid.matcher(line);

			if (m.matches())
			{
				ssid = m.group("value");
				continue;
			}

			m = psignal.matcher(line);

			if (m.matches())
			{
				final String sval = m.group("value");

				try
				{
					signal_db = Float.parseFloat(sval);
					// Maps dBm to a level as (dBm + 75) / 10, truncated toward zero: -55 gives 2,
					// -45 gives 3, and -80 gives -0.5, which truncates to 0.
					signal = (int) ((signal_db + 75.0) / 10.0);
				}
				catch (final NumberFormatException e)
				{
					// signal_db keeps its earlier value when parsing fails.
					signal = -1;
				}
				continue;
			}

			m = pchannel.matcher(line);

			if (m.matches())
			{
				final String schannel = m.group("value");

				try
				{
					// Channel text that is non-numeric or negative throws and is stored as -1.
					channel = Integer.parseUnsignedInt(schannel);
				}
				catch (final NumberFormatException e)
				{
					channel = -1;
				}
			}
		}

		// Flushes the last access point, since no later BSS line exists to emit it.
		if (bss != null)
		{
			final WiFiNode node = new WiFiNode();
			node.mac = bss;
			node.ssid = ssid;
			node.channel = channel;
			node.strength = signal;
			node.strength_db = signal_db;

			retval.list_nodes.add(node);
		}

		// Now process all network nodes and begin aggregation
		// by ssid, keeping the strongest node

		final Map<String, WiFiNode> map_wifi = retval.map_nodes;

		for (final WiFiNode node : retval.list_nodes)
		{
			final WiFiNode map_node = map_wifi.get(node.ssid);

			if (map_node == null)
			{
				retval.map_nodes.put(node.ssid, node);
				continue;
			}

			// Only a strictly stronger signal replaces the stored node, so on a tie the node seen
			// first is kept; a null SSID is grouped under the null key.
			if (node.strength_db > map_node.strength_db)
			{
				retval.map_nodes.put(node.ssid, node);
			}
		}

		// Now we know we have a unique list of wifi names

		final Set<String> keys = map_wifi.keySet();

		for (final String key : keys)
		{
			final WiFiNode node = map_wifi.get(key);

			retval.list_sorted.add(node);
		}

		// Sorted in descending dBm, so -40 comes before -70.
		retval.list_sorted.sort((o1, o2) -> Float.compare(o2.strength_db, o1.strength_db));

		return retval;
	}

	public class GetNetworkingValuesResult
	{
		public String mac;
		public String ip;
		public String netmask;
		public String gateway;
	};

	/**
	 * Reads the MAC, IPv4 address and netmask for iface from ifconfig output, and the default
	 * gateway from route -n; any value not found stays null.
	 */
	public GetNetworkingValuesResult GetNetworkValues(final String iface)
	{
		final GetNetworkingValuesResult retval = new GetNetworkingValuesResult();
		// These patterns expect the older ifconfig layout with HWaddr, inet addr: and Mask:
		// labels; (?m) lets $ match at each line end.
		final Pattern pattern_mac = Pattern.compile("(?m).*HWaddr (?<mac>.*)$");
		final Pattern pattern_ip = Pattern.compile("(?m).*inet addr:(?<ip>[^ ]*) .*");
		final Pattern pattern_netmask = Pattern.compile("(?m).*Mask:(?<netmask>.*)$");
		zProcess zproc = new zProcess();

		zproc.Configure("/sbin/ifconfig", "/", iface);

		String out = zproc.GetFullOutput();
		Matcher matcher_mac = pattern_mac.matcher(out);

		if (matcher_mac.find())
		{
			retval.mac = matcher_mac.group("mac");
		}

		if (retval.mac != null)
		{
			retval.mac = retval.mac.trim();
			// For example, "aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF".
			retval.mac = retval.mac.toUpperCase();
		}

		final Matcher matcher_ip = pattern_ip.matcher(out);

		if (matcher_ip.find())
		{
			retval.ip = matcher_ip.group("ip");
		}

		final Matcher matcher_netmask = pattern_netmask.matcher(out);

		if (matcher_netmask.find())
		{
			retval.netmask = matcher_netmask.group("netmask");
		}

		// For gateway info, the route -n command is executed
		// which output as follows:

		// Kernel IP routing table
		// Destination     Gateway         Genmask         Flags Metric Ref    Use Iface
		// 0.0.0.0         10.7.7.1        0.0.0.0         UG    0      0        0 wlan0
		// 10.7.7.0        0.0.0.0         255.255.255.0   U     0      0        0 wlan0

		// We need the GATEWAY for the iface and DESTINATION of 0.0.0.0

		final Pattern pattern_gateway = Pattern.compile("(?m)^(?<dest>[^\\s]*)\\s*(?<gateway>[^\\s]*).*\\s(?<iface>" + iface + ")$");
		zproc = new zProcess();

		zproc.Configure("/sbin/route", "/", "-n");

		out = zproc.GetFullOutput();
		final Matcher matcher_gateway = pattern_gateway.matcher(out);

		while (matcher_gateway.find())
		{
			final String dest = matcher_gateway.group("dest");
			final String gateway = matcher_gateway.group("gateway");
			final String ziface = matcher_gateway.group("iface");

			if (ziface != null && ziface.equalsIgnoreCase(iface) && dest.equals("0.0.0.0"))
			{
				retval.gateway = gateway;
				break;
			}
		}

		return retval;
	}

}
