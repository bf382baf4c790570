package com.garvarex.cloud.displaycontrol;

// Message container holding a single int value.
public class AutoOffMessage
{
	/**
	 * The value is stored as given, with no range check.
	 */
	private int msg;
	
	public AutoOffMessage(int v) { msg = v; }
	
	public int getMsg() { return msg; }
	
	public void setMsg(int v) { msg = v; }
}
