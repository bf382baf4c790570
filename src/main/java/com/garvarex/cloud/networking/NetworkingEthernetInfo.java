/*
 * Holds one Ethernet port's mode, addressing style and static settings, and moves them to and from
 * Context.dictionary under the key prefix in base. Both constructors reset the fields to connect
 * mode with DHCP and empty static values, and Load then overwrites them from the dictionary.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;

public class NetworkingEthernetInfo
{

	public static enum Style
	{
		FACTORY_STATIC, STATIC, DYNAMIC
	};

	public static enum Mode
	{
		DISABLED, CONNECT
	};

	public Mode mode;
	public Style style;

	public String connect_static_ip;
	public String connect_static_netmask;
	public String connect_static_gateway;
	public String connect_static_dns1;
	public String connect_static_dns2;

	/**
	 * Dictionary key prefix; for example, network/ethernet gives keys such as
	 * network/ethernet/connect/staticip.
	 */
	public String base;

	/* Mode can be disabled or connect
	 * Style can be factory static, static or dynamic
	 * Note, that mode 'connect' is technically static or dynamic
	 */

	public NetworkingEthernetInfo(final String base)
	{
		this.base = base;
		Init();
	}

	public NetworkingEthernetInfo()
	{
		this.base = "network/ethernet";
		Init();
	}

	void Init()
	{
		mode = Mode.CONNECT;
		style = Style.DYNAMIC;

		connect_static_ip = "";
		connect_static_netmask = "";
		connect_static_gateway = "";
		connect_static_dns1 = "";
		connect_static_dns2 = "";
	}

	public void Load()
	{
		// Only "disabled", in any case, selects DISABLED; any other stored text means CONNECT.
		String smode = Context.dictionary.GetNode(base + "/mode");

		if (smode.equalsIgnoreCase("disabled"))
		{
			mode = Mode.DISABLED;
		}
		else
		{
			mode = Mode.CONNECT;
		}

		String sstyle = Context.dictionary.GetNode(base + "/style");

		// Unrecognised style text falls back to DYNAMIC.
		if (sstyle.equalsIgnoreCase("static"))
		{
			style = Style.STATIC;
		}
		else if (sstyle.equalsIgnoreCase("factory_static"))
		{
			style = Style.FACTORY_STATIC;
		}
		else
		{
			style = Style.DYNAMIC;
		}

		connect_static_ip = Context.dictionary.GetNode(base + "/connect/staticip");
		connect_static_netmask = Context.dictionary.GetNode(base + "/connect/netmask");
		connect_static_gateway = Context.dictionary.GetNode(base + "/connect/gateway");
		connect_static_dns1 = Context.dictionary.GetNode(base + "/connect/dns1");
		connect_static_dns2 = Context.dictionary.GetNode(base + "/connect/dns2");

	}

	public void Save()
	{
		// Enum names such as FACTORY_STATIC are written, and Load matches them case-insensitively,
		// so a Save followed by a Load keeps the same mode and style.
		Context.dictionary.WriteNode(base + "/mode", mode.toString());
		Context.dictionary.WriteNode(base + "/style", style.toString());

		Context.dictionary.WriteNode(base + "/connect/staticip", connect_static_ip);
		Context.dictionary.WriteNode(base + "/connect/netmask", connect_static_netmask);
		Context.dictionary.WriteNode(base + "/connect/gateway", connect_static_gateway);
		Context.dictionary.WriteNode(base + "/connect/dns1", connect_static_dns1);
		Context.dictionary.WriteNode(base + "/connect/dns2", connect_static_dns2);
	}
}
