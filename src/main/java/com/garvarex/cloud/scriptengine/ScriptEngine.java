/*
 * Copies a model-specific script tree from the web application's WEB-INF folder into /opt/scripts,
 * copying only files that are missing at the destination, differ in size, or differ in
 * modification time. Init picks the source folder from Context.model and must run before Execute.
 * For any other model it marks the engine invalid and Execute does nothing. Execute walks the tree
 * recursively with paths relative to the source root, and ProcessFile copies each file, keeps its
 * timestamp and makes it executable.
 */
package com.garvarex.cloud.scriptengine;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ScriptEngine {
	/**
	 * Defaults to false, so Execute is a no-op until Init has run for a supported model.
	 */
	boolean valid;
	String path_src, path_dest;
	
	
	public void Init()
	{
		valid = true;
		//Check model
		if(Context.model == Product.Model.SW510W || Context.model == Product.Model.BYOD)
		{
			path_src = Context.servletcontext.getRealPath("/WEB-INF/Scripts/SW510W_BYOD");
			path_dest = "/opt/scripts";
		}
		else if(Context.model == Product.Model.VelocityGateway)
		{
			path_src = Context.servletcontext.getRealPath("/WEB-INF/Scripts/Velocity");
			path_dest = "/opt/scripts";
		}
		else
			valid = false;
	}
	
	public void Execute()
	{
		if(!valid)
			return;
		// An empty relative path means the walk starts at the source root itself.
		Execute("");	
	}
	
	void Execute(String relpath)
	{
		File fobj;
		
		if(relpath.isEmpty())
			fobj = new File(path_src);
		else
			fobj = new File(path_src + "/" + relpath);
		
		if(fobj.isFile())
		{
			ProcessFile(relpath);
		}
		else if(fobj.isDirectory())
		{
			// Child paths gain a leading slash, e.g. "" then "/sub" then "/sub/run.sh"; the
			// resulting double slash after path_src is collapsed by java.io.File.
			for(File f: fobj.listFiles())
    		{
    			//Process this further
    			String path = relpath + "/" + f.getName();
    			Execute(path);
    		}
		}
	}
	
	void ProcessFile(String relpath)
	{
		boolean copy = false;
		File fobj = new File(path_src + "/" + relpath);
		File fd = new File(path_dest + "/" + relpath);
		
		//If file doesn't exist at dest, copy it over
		if (!fd.exists())
			copy = true;
		
		//If size are different, copy it over
		if(!copy && fobj.length() != fd.length())
			copy = true;
		
		//If modification date is different, copy it over
		if(!copy && fobj.lastModified() != fd.lastModified())
			copy = true;
		
		if(copy)
		{
			//Do a special case for splash and splash_wait
			String abspath = fd.getAbsolutePath();
			// splash.png and splash_wait are copied only when absent; once present at the
			// destination they are never overwritten, even if the source changed.
			if((abspath.endsWith("/splash.png") || abspath.endsWith("/splash_wait")) && fd.exists())
				copy = false;
		}
		if(copy)
		{
			//copy and set time stamp
			File fparent = fd.getParentFile();
			if(!fparent.exists())
			{
				// A mkdirs failure is only logged; the copy is still tried and its IOException is
				// logged too.
				if(!fparent.mkdirs())
				{
					Context.log.severe(String.format("Could not create dirs - %s", fparent.getAbsolutePath()));
				}				
			}
			try {
				FileUtils.copyFile(fobj, fd);
				// Stamping the source's time onto the copy makes the next run's size and time
				// checks treat the pair as equal and skip it.
				fd.setLastModified(fobj.lastModified());
				// Passing false for ownerOnly makes the file executable for all users, not just
				// the owner.
				fd.setExecutable(true, false);
			} catch (IOException e) {
				Context.log.severe(String.format("Could not copy file: %s", fd.getAbsolutePath()));
			}
		}
		
		
	}
}
