/*
 * Answers version and model queries from the shared Context values; GetAllVersions builds its JSON
 * object by calling GetVersion once for each of the two known keys.
 */
package com.garvarex.cloud.misc;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;

import org.json.JSONObject;

public class Misc
{
	public String GetVersion(final String key)
	{
		String retval = "";

		// Keys match case-insensitively; any other key yields an empty string.
		if (key.equalsIgnoreCase("master"))
		{
			retval = Context.version;
		}
		else if (key.equalsIgnoreCase("mcu"))
		{
			retval = Context.version_mcu;
		}

		return retval;
	}

	public JSONObject GetAllVersions()
	{
		final JSONObject retval = new JSONObject();

		retval.put("master", GetVersion("master"));
		retval.put("mcu", GetVersion("mcu"));

		return retval;
	}

	public String GetModel()
	{
		return Product.GetModelString(Context.model);
	}

}
