/*
 * Groups the hostname, bridged flag, WiFi settings and one or two Ethernet ports, and loads or
 * saves each through Context.dictionary according to Context.model.
 */
package com.garvarex.cloud.networking;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;

public class NetworkingInfo
{
	public String hostname = "Demo";
	public NetworkingWifiInfo wifiinfo;
	public NetworkingEthernetInfo ethernetinfo;
	/**
	 * Null unless the model is VelocityGateway; Load and Save test the same model before touching
	 * it.
	 */
	public NetworkingEthernetInfo ethernetinfo2;
	public boolean bridged;

	/*
	 * Which resources exist depends on the product model.
	 */

	public NetworkingInfo()
	{
		// A model without WiFi keeps it disabled, as the splash screen and the beta features read it
		wifiinfo = new NetworkingWifiInfo();

		ethernetinfo = new NetworkingEthernetInfo("network/ethernet");

		if (Context.model == Product.Model.VelocityGateway)
		{
			ethernetinfo2 = new NetworkingEthernetInfo("network/ethernet2");
		}

		bridged = true;
	}

	public void Load()
	{
		// Load replaces the default hostname with the stored one.
		hostname = Context.dictionary.GetNode("network/hostname");
		bridged = Context.dictionary.GetBoolean("network/bridged");

		if (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
		{
			// Other models keep the WiFi defaults set in the constructor.
			wifiinfo.Load();
		}

		ethernetinfo.Load();

		if (Context.model == Product.Model.VelocityGateway)
		{
			ethernetinfo2.Load();
		}
	}

	public void Save()
	{
		Context.dictionary.WriteNode("network/hostname", hostname);
		Context.dictionary.WriteBoolean("network/bridged", bridged);

		if (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
		{
			wifiinfo.Save();
		}

		ethernetinfo.Save();

		if (Context.model == Product.Model.VelocityGateway)
		{
			ethernetinfo2.Save();
		}
	}

}
