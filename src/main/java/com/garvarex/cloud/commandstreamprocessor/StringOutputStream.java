/*
 * Writes byte values into a zQueue<Integer> for the paired StringInputStream to read.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zQueue;

import java.io.IOException;
import java.io.OutputStream;

public class StringOutputStream extends OutputStream
{
    protected zQueue<Integer> buffer = null;
    
    public StringOutputStream(zQueue<Integer> buffer)
    {
    	this.buffer = buffer;
    }

    @Override
    public void write(int ch) throws IOException
    {
    	// Masking maps a byte of -1 to 255, so it never matches the -1 that read uses for end of
    	// stream.
    	buffer.Enqueue(ch & 0xFF);
    }

    public void writeString(String s)
    {
        // Encodes in the platform default charset and stops at the first failed write.
        byte[] b = s.getBytes();
        for (int i = 0; i < b.length; i++) {
            try {
                write(b[i] & 0xFF);
            } catch (IOException e) {
                Context.log.info ("IOException caught: " + e.getMessage());
                break;
            }
        }
    }
}
