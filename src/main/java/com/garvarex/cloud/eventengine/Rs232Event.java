/*
 * Holds one serial event as a size, a payload string and a timestamp. Helpers unescape a payload
 * through StringUtils and strip line endings and surrounding whitespace.
 */
package com.garvarex.cloud.eventengine;

import com.garvarex.cloud.displaycontrol.StringUtils;

public class Rs232Event
{
	int size=0;
	String payload="";
	long timestamp = 0;
	public Rs232Event(int size, String payload, long time)
	{
		this.size = size;
		this.payload = payload;
		this.timestamp = time;
	}
	
	public String getPayload()
	{
		return payload;
	}
	public int getSize()
	{
		return size;
	}
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public Rs232Event getEvent()
	{
		return this;
	}
	
	public String unescapePayload(String inStr)
	{
		return StringUtils.unescapePerlString(inStr);
	}
	
	/**
	 * Drops one leading carriage return and one trailing newline, then trims, so "\rON\n" becomes
	 * "ON"; an empty input stays empty.
	 */
	public String stripPayload(String inStr)
	{
		String strOut="";
		if(!inStr.isEmpty() && inStr.charAt(0) =='\r')
			inStr = inStr.substring(1);
		int last = inStr.length()-1;
		if(last >= 0 && inStr.charAt(last) =='\n')
			inStr = inStr.substring(0, last);
		strOut=inStr.trim();
		return strOut;
	}
}
