/*
 * Keeps a registry of network interfaces by name, with the services attached to them. Init asks
 * zNetworking for the interface names present on the host and logs each one. GetNetworkInterface
 * looks names up in map_interfaces and can create an entry on demand, which AddService relies on.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetworkServices
{

	public enum ResourceType
	{
		ETHERNET, WIFI, LOCAL
	}

	public enum ServiceType
	{
		STATICIP, DYNAMICIP, WIFICONNECT, WIFIAP, DHCPSERVER
	}

	class Resource
	{
		ResourceType type;
		String name;
	}

	class Service
	{
		ResourceType resourcetype;
		String resourcename;

		ServiceType servicetype;
		Object serviceobject;
	}

	class NetworkInterface
	{
		String name;
		Map<String, Service> map_services;
	}

	class ConfigStaticIP
	{
		String address;
		String netmask;
		String gateway;
	}

	class ConfigDynamicIP
	{

	}

	class ConfigWifiConnect
	{
		String ssid;
		String passphrase;
	}

	/**
	 * Filled by Init and null until Init runs.
	 */
	private Set<String> set_interfaces;

	/**
	 * A device has resources.
	 * An interface is one type of resource.
	 * There can be services attached to the interface resource.
	 */

	private Map<String, NetworkInterface> map_interfaces = new HashMap<>();

	public NetworkServices()
	{

	}

	public void Init()
	{
		final zNetworking znet = new zNetworking();
		final zNetworking.GetNetworkAddressesResponse zresp = znet.GetNetworkAddresses();

		set_interfaces = zresp.GetInterfaces();

		for (final String name : set_interfaces)
		{
			Context.log.info(String.format("name = %s", name));
		}

	}

	/**
	 * With createifnull false, a missing name returns null. With true, a new entry is stored under
	 * that name, so a second call returns the same object.
	 */
	private NetworkInterface GetNetworkInterface(final String name, final boolean createifnull)
	{
		NetworkInterface netinterface = null;

		netinterface = map_interfaces.get(name);

		if (netinterface == null && createifnull)
		{
			netinterface = new NetworkInterface();
			netinterface.name = name;
			map_interfaces.put(name, netinterface);
		}

		return netinterface;
	}

	private NetworkInterface GetNetworkInterface(final String name)
	{
		return GetNetworkInterface(name, false);
	}

	private void AddService(final String interfacename, final ServiceType type, final Service service)
	{
		// Creates the interface entry if it is absent.
		GetNetworkInterface(interfacename, true);

	}

}
