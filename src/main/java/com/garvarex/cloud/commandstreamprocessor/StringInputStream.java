/*
 * Reads byte values from a zQueue<Integer> that a StringOutputStream on the same queue fills. read
 * blocks until the queue holds data, and readLine gathers characters up to a newline.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zQueue;

import java.io.IOException;
import java.io.InputStream;

public class StringInputStream extends InputStream
{
    protected zQueue<Integer> buffer = null;
    
    public StringInputStream(zQueue<Integer> buffer)
    {
    	this.buffer = buffer;
    }

    @Override
    public int read() throws IOException
    {
    	Integer retval = null;
    	buffer.WaitForNotEmpty();	
		retval = buffer.Dequeue();
		// A null from Dequeue is reported as -1, the end-of-stream value.
		if(retval == null)
			retval = -1;
		return retval;
    }

    /**
     * Never returns null. The newline is dropped, a '\r' is kept, and each byte becomes one char,
     * so multi-byte UTF-8 text is not decoded.
     */
    public String readLine()
    {   
    	String retval = null;
    	StringBuffer sb = new StringBuffer();
    	boolean done = false;
    	boolean first = true;
    	
    	while(!done)
    	{
	    	try 
	    	{
	    		int ch = read(); 
				if (ch == -1) {
					break;
				}
				else if (ch == '\n')
		    		done= true;
		    	else
		    		sb.append((char)ch); 
	    	} 
	    	catch (IOException e) 
	    	{
	    		Context.log.info ("IOException caught: " + sb.toString());
	    		Context.log.info ("IOException caught: " + e.getMessage());
	    		break;
	    	}
    	}
    	
    	retval = sb.toString();
    	return retval;
    }
}
