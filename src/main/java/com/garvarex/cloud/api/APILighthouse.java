/*
 * Exposes the Lighthouse rendezvous as API functions. Each Execute reads string parameters from
 * the request JSON and passes them to a new Lighthouse instance. It wraps the outcome in a Result
 * whose result object carries success and, where values come back, a return object. A null answer
 * from Lighthouse becomes a Result.error string instead of a result. No function keeps fields, so
 * calls share nothing at this level and may come in any order.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.lighthouse.Lighthouse;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Lighthouse rendezvous, as its clients (zTunnel, ConnectToLightHouse) call it: each reply is
 * {"success":b} and, where the client reads values, {"return":{…}}.
 */
public class APILighthouse
{
	/**
	 * Replies with whatever srcip the params carry, or an empty string if it is absent; it never
	 * sets an error.
	 */
	public static class WhatIsMyIPAddress implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				// The caller's address as this server sees it
				JSONObject jreturn = new JSONObject();
				jreturn.put("ipaddress", params.optString("srcip", ""));

				JSONObject result = new JSONObject();
				result.put("success", true);
				result.put("return", jreturn);
				retval.result = result;
			}
			catch (JSONException e)
			{
			}
			// If a put throws, the Result goes back with neither result nor error set.
			return retval;
		}
	}

	/**
	 * Only identifier is required. Role and displayname default to empty strings and are passed on
	 * as they are, and success is the boolean Lighthouse.RegisterNode returns.
	 */
	public static class RegisterNode implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				String identifier = params.optString("identifier", "");
				String role = params.optString("role", "");
				String displayname = params.optString("displayname", "");

				if (!identifier.isEmpty())
				{
					JSONObject result = new JSONObject();
					result.put("success", new Lighthouse().RegisterNode(identifier, role, displayname));
					retval.result = result;
				}
				else
				{
					retval.error = String.format("Invalid parameter: identifier");
				}
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	/**
	 * The group arrives as a JSON string, not a nested array, so it is parsed here. An unparsable
	 * string or a non-object element throws JSONException, which becomes the 'Invalid parameter:
	 * group' error.
	 */
	public static class RegisterGroup implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			String identifier = params.optString("identifier", "");
			try
			{
				// The group is a JSON array of {identifier, displayname}
				Set<Lighthouse.GroupNode> set_nodes = new HashSet<Lighthouse.GroupNode>();
				// A missing group parses as [], so an empty set is registered.
				JSONArray jgroup = new JSONArray(params.optString("group", "[]"));
				for (int i = 0; i < jgroup.length(); i++)
				{
					Lighthouse.GroupNode node = new Lighthouse.GroupNode();
					node.identifier = jgroup.getJSONObject(i).optString("identifier", "");
					node.displayname = jgroup.getJSONObject(i).optString("displayname", "");
					// Whether two equal entries collapse into one depends on GroupNode's equals
					// and hashCode, since the nodes go into a HashSet.
					set_nodes.add(node);
				}

				// The group is parsed before identifier is checked. With a bad group and an empty
				// identifier, the reply is the group error, not the identifier error.
				if (!identifier.isEmpty())
				{
					JSONObject result = new JSONObject();
					result.put("success", new Lighthouse().RegisterGroup(identifier, set_nodes));
					retval.result = result;
				}
				else
				{
					retval.error = String.format("Invalid parameter: identifier");
				}
			}
			catch (JSONException e)
			{
				retval.error = String.format("Invalid parameter: group");
			}
			return retval;
		}
	}

	/**
	 * A null home id from Lighthouse becomes 'Home not found'. An absent identifier is still
	 * passed on, as an empty string.
	 */
	public static class FindHome implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				String id_home = new Lighthouse().FindHome(params.optString("identifier", ""));

				if (id_home != null)
				{
					JSONObject jreturn = new JSONObject();
					jreturn.put("id_home", id_home);

					JSONObject result = new JSONObject();
					result.put("success", true);
					result.put("return", jreturn);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("Home not found");
				}
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	/**
	 * Copies each field of the Lighthouse response into return unchanged, and turns a null
	 * response into an error. Both identifier and id_target default to empty strings.
	 */
	public static class RequestConnection implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				Lighthouse.RequestConnectionResponse response = new Lighthouse().RequestConnection(params.optString("identifier", ""), params.optString("id_target", ""));

				if (response != null)
				{
					// The exchange as far as it has come
					JSONObject jreturn = new JSONObject();
					// With org.json, putting a null value removes the key, so any null field of
					// the response is left out of return.
					jreturn.put("targetready", response.targetready);
					jreturn.put("targetinfo", response.targetinfo);
					jreturn.put("selfinfo", response.selfinfo);
					jreturn.put("udpserver", response.udpserver);
					jreturn.put("udpport", response.udpport);
					jreturn.put("targetudpaddress", response.targetudpaddress);
					jreturn.put("targetudpport", response.targetudpport);

					JSONObject result = new JSONObject();
					result.put("success", true);
					result.put("return", jreturn);
					retval.result = result;
				}
				else
				{
					retval.error = String.format("Connection request failed");
				}
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}

	/**
	 * Never sets an error: success carries Lighthouse's boolean, even when both identifiers are
	 * empty.
	 */
	public static class RequestConnectionClear implements zAPIFunction
	{
		public Result Execute(JSONObject params)
		{
			Result retval = new Result();
			try
			{
				JSONObject result = new JSONObject();
				result.put("success", new Lighthouse().RequestConnectionClear(params.optString("identifier", ""), params.optString("id_target", "")));
				retval.result = result;
			}
			catch (JSONException e)
			{
			}
			return retval;
		}
	}
}
