/*
 * Static helpers that read or write whole files through commons-io and report failure by returning
 * null or false instead of throwing.
 */
package com.garvarex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class zFile {
	public static String GetString(File file)
	{
		String retval = null;
		
		try {
			retval = FileUtils.readFileToString(file);
		} catch (IOException e1) {
		}
		
		return (retval);
	}
	public static boolean WriteString(File file, String data)
	{
		boolean retval = false;
		
		try {
			FileUtils.writeStringToFile(file, data, "UTF-8");
			retval = true;
			// Append mode keeps the bytes just written from being truncated; retval is already
			// true here, so a failed sync still returns true.
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				out.getFD().sync(); // flush file system buffers to disk
			}
		} catch (IOException e) {
		}
		
		return (retval);
	}
	public static boolean WriteByteArray(File file, byte[] data, boolean append)
	{
		boolean retval = false;

		try {
			FileUtils.writeByteArrayToFile(file, data, append);
			retval = true;
		} catch (IOException e) {
		}
		
		return (retval);
	}
}
