/*
 * Displays an image by running a shell script under /bin/bash from the root directory, passing the
 * filename as the script's only argument and blocking until the script exits; Off reuses Show with
 * the argument "off".
 */
package com.garvarex.cloud.showimage;

import com.garvarex.tools.zProcess;

import java.util.LinkedList;
import java.util.List;

public class ShowImage
{
	public boolean Show(String filename)
	{
		boolean retval = false;
		
		zProcess zproc = new zProcess();
		List<String> params = new LinkedList<String>();
		params.add("/opt/scripts/showimage");
		params.add(filename);
		
		zproc.Configure("/bin/bash", "/", params);
		zproc.Start();
		zproc.WaitForExit();
		
		// Set once WaitForExit returns, so each method reports true whatever the script did.
		retval = true;
		

		return retval;
	}
	
	public boolean ShowRamDrive(String filename)
	{
		boolean retval = false;
		
		zProcess zproc = new zProcess();
		List<String> params = new LinkedList<String>();
		params.add("/opt/scripts/showimageramdrive");
		params.add(filename);
		
		zproc.Configure("/bin/bash", "/", params);
		zproc.Start();
		zproc.WaitForExit();
		
		retval = true;
		

		return retval;
	}
	
	public boolean Off()
	{
		boolean retval = false;
		
		retval = Show("off");
		
		return retval;
	}
	
	
}
