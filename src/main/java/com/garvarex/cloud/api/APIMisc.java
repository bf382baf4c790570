/*
 * Handles miscellaneous device queries against the shared Context. These cover version and model
 * strings from Context.misc, key-value reads and writes on Context.dictionary, and a per-interface
 * network summary. Each handler builds a Result, setting result on success and error otherwise,
 * and the version and model lookups treat an empty string as not found. NetGetInfo picks which
 * interfaces to query from Context.model and fetches each through Command_Net_GetInfo.GetInfo. For
 * wlan0 it adds the wireless mode details held in Context.networking.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.commandstreamprocessor.Command_Net_GetInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class APIMisc 
{
	public static class GetVersion implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				// Without a system parameter the master version is looked up.
				String key = params.optString("system", "master");
				
				String version = Context.misc.GetVersion(key);

				if (!version.equals(""))
				{
					JSONObject result = new JSONObject();

					JSONObject versionobj = new JSONObject();
					// The version is nested under its system name, e.g. system master gives
					// {version: {master: <string>}}, so a caller can tell which system answered.
					versionobj.put(key, version);
					result.put("version", versionobj);
					
					retval.result = result;
				}
				else
				{
					retval.error = String.format("System '%s' not found", key);
				}				
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	public static class GetAllVersions implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			// Whatever GetAllVersions returns becomes the result as is; no error is set here.
			retval.result = Context.misc.GetAllVersions();
			return retval;
		}
	}

	public static class GetModel implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				String model = Context.misc.GetModel();

				if (!model.equals(""))
				{
					JSONObject result = new JSONObject();
					result.put("model", model);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("Model not found");
				}				
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}
	
	public static class GetDictionary implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try 
			{
				// get incoming parameters and convert received types to primitives
				String key = params.optString("key", "");

				if (!key.isEmpty())
				{
					// The key is echoed with the value, and what GetNode gives for an unknown key
					// decides the value shown.
					String value = Context.dictionary.GetNode(key, "");
					JSONObject result = new JSONObject();
					result.put("key", key);
					result.put("value", value);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("key not specified");
				}
			}
			catch (JSONException e)
			{
			}
	        return retval;
		}
	}

	public static class SetDictionary implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				// get incoming parameters and convert received types to primitives
				String key = params.optString("key", "");
				// A missing value defaults to an empty string and is written as such; only the key
				// is required.
				String value = params.optString("value", "");

				if (!key.isEmpty())
				{
					// The reply echoes the key and value as received, built after WriteNode
					// returns.
					Context.dictionary.WriteNode(key, value);
					JSONObject result = new JSONObject();
					result.put("key", key);
					result.put("value", value);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("key not specified");
				}
			} 
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	public static class NetGetInfo implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();

			Command_Net_GetInfo.ResponseGetInfo eth0 = null;
			Command_Net_GetInfo.ResponseGetInfo eth1 = null;
			Command_Net_GetInfo.ResponseGetInfo wlan0 = null;
			
			// Only each model's interfaces are queried: eth0 and eth1 for VelocityGateway, eth0
			// and wlan0 for SW510W and BYOD; for any other model none are queried and netinfo
			// stays empty.
			if (Context.model == Product.Model.VelocityGateway)
			{
				eth0 = Command_Net_GetInfo.GetInfo("eth0");
				eth1 = Command_Net_GetInfo.GetInfo("eth1");
			}
			else if (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
			{
				eth0 = Command_Net_GetInfo.GetInfo("eth0");
				wlan0 = Command_Net_GetInfo.GetInfo("wlan0");
			}
	        
			JSONObject jresult = new JSONObject();
			JSONObject jnetinfo = new JSONObject();
			JSONObject jeth0 = new JSONObject();
			JSONObject jeth1 = new JSONObject();
			JSONObject jwlan0 = new JSONObject();
			// The result tree is attached before it is filled; org.json stores object references,
			// so later puts on jnetinfo and the interface objects appear in the returned result.
			retval.result = jresult;
			jresult.put("netinfo", jnetinfo);

			if (Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
			{
				// An interface whose GetInfo returned null is left out of netinfo entirely.
				if (eth0 != null)
				{
					jnetinfo.put("eth0", jeth0);
					jeth0.put("mode", eth0.mode);
					jeth0.put("mac", eth0.mac);
					jeth0.put("ip", eth0.ip);
					jeth0.put("netmask", eth0.netmask);
					jeth0.put("txbytes", eth0.txbytes);
					jeth0.put("rxbytes", eth0.rxbytes);
					jeth0.put("txpackets", eth0.txpackets);
					jeth0.put("rxpackets", eth0.rxpackets);
				}
				if (wlan0 != null)
				{
					jnetinfo.put("wlan0", jwlan0);
					jwlan0.put("mode", wlan0.mode);
					jwlan0.put("mac", wlan0.mac);
					jwlan0.put("ip", wlan0.ip);
					jwlan0.put("netmask", wlan0.netmask);
					jwlan0.put("txbytes", wlan0.txbytes);
					jwlan0.put("rxbytes", wlan0.rxbytes);
					jwlan0.put("txpackets", wlan0.txpackets);
					jwlan0.put("rxpackets", wlan0.rxpackets);
					// AP mode adds an ap object with channel and ssid, CONNECT mode adds a connect
					// object with ssid, and in any other mode wlan0 carries just its address and
					// counters.
					if (Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.AP)
					{
						JSONObject jap = new JSONObject();
						jwlan0.put("ap", jap);
						jap.put("channel" , Context.networking.ni.wifiinfo.ap_channel);
						jap.put("ssid" , Context.networking.ni.wifiinfo.ap_ssid);
					}
					else if (Context.networking.ni.wifiinfo.mode == NetworkingWifiInfo.Mode.CONNECT)
					{
						JSONObject jap = new JSONObject();
						jwlan0.put("connect", jap);
						jap.put("ssid" , Context.networking.ni.wifiinfo.connect_ssid);
					}
				}
			}
			else if (Context.model == Product.Model.VelocityGateway)
			{
				if (eth0 != null)
				{
					jnetinfo.put("eth0", jeth0);
					jeth0.put("mode", eth0.mode);
					jeth0.put("mac", eth0.mac);
					jeth0.put("ip", eth0.ip);
					jeth0.put("netmask", eth0.netmask);
					jeth0.put("txbytes", eth0.txbytes);
					jeth0.put("rxbytes", eth0.rxbytes);
					jeth0.put("txpackets", eth0.txpackets);
					jeth0.put("rxpackets", eth0.rxpackets);
				}
				if (eth1 != null)
				{
					jnetinfo.put("eth1", jeth1);
					jeth1.put("mode", eth1.mode);
					jeth1.put("mac", eth1.mac);
					jeth1.put("ip", eth1.ip);
					jeth1.put("netmask", eth1.netmask);
					jeth1.put("txbytes", eth1.txbytes);
					jeth1.put("rxbytes", eth1.rxbytes);
					jeth1.put("txpackets", eth1.txpackets);
					jeth1.put("rxpackets", eth1.rxpackets);
				}
			}

			return retval;
		}
	}

}
