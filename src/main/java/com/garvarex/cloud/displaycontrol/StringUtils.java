package com.garvarex.cloud.displaycontrol;

import com.garvarex.tools.zStrUtils;

/**
 * Conversions between the escaped text that settings and events carry and the raw characters
 * sent to or received from a serial port.
 */
public class StringUtils
{
	/**
	 * Perl-style escapes (\r \n \t \\ \xHH) in a stored display command become their characters.
	 */
	public static String unescapePerlString(String str)
	{
		String retval = "";

		if (str != null)
		{
			retval = zStrUtils.unescapeCString(str);
		}

		return retval;
	}

	/**
	 * The payload of an rs232 event carries the received bytes in escaped form; this gives the
	 * characters themselves.
	 */
	public static String convertToString(String payload)
	{
		return unescapePerlString(payload);
	}
}
