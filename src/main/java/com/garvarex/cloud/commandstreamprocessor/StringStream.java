package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.tools.zQueue;

/**
 * This class holds an input and output stream that presents messages in the form
 * of a string stream so that the ends of the pipe perceive the stream to be 
 * linewise. 
 *
 */
public class StringStream
{
	protected zQueue<Integer> buffer = new zQueue<Integer>();
	
	protected StringInputStream 	is = new StringInputStream(buffer);
	protected StringOutputStream 	os = new StringOutputStream(buffer);
	
	public StringInputStream GetInputStream()
	{
		return is;
	}
	
	public StringOutputStream GetOutputStream()
	{
		return os;
	}
}
