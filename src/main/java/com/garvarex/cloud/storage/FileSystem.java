/*
 * Maps pathnames onto a local directory by joining each one straight onto a base root, so callers
 * pass paths that begin with "/". Setup replaces the root and Mount makes sure that root exists,
 * so Setup has to run before Mount. The directory calls return a boolean for success instead of
 * throwing.
 */
package com.garvarex.cloud.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class FileSystem
{
	/**
	 * Nothing is added between root and pathname, so "/a" resolves to "/opt/Storage/a", and "a"
	 * resolves to "/opt/Storageа".
	 */
	String base = "/opt/Storage";
	
	public FileSystem()
	{
		
	}
	
	/**
	 * A null or empty argument keeps the current root and returns false.
	 */
	public boolean Setup(String base)
	{
		boolean retval = false;
		if ((base != null) && (!base.isEmpty()))
		{
			this.base = base;
			retval = true;
		}
		return retval;
	}
	
	/**
	 * "/" resolves to the root itself, so this returns true when the root already exists or can be
	 * created.
	 */
	public boolean Mount()
	{
		boolean retval = this.Exists("/");
		if (!retval)
		{
			retval = CreateDirectory("/");
		}
		return retval;
	}
	
	public boolean Unmount()
	{
		boolean retval = false;
		return retval;
	}
	
	public boolean Exists(String pathname)
	{
		boolean retval = false;
		retval = Files.exists(Paths.get(base + pathname));
		return retval;
	}
	
	public boolean CreateDirectory(String pathname)
	{
		boolean retval = false;
		try {
			// Files.createDirectory creates no parents and throws if the path already exists; both
			// cases return false.
			Files.createDirectory(Paths.get(base + pathname));
			retval = true;
		} catch (IOException e) {
		}
		return retval;
	}
	
	public boolean DeleteDirectory(String pathname, boolean recursive)
	{
		boolean retval = false;
		try {
			// A recursive delete empties the directory first, since Files.delete fails on a
			// non-empty one; any IOException gives false.
			if (recursive && Files.isDirectory(Paths.get(base + pathname))) FileUtils.cleanDirectory(new File(base + pathname));
			Files.delete(Paths.get(base + pathname));
			retval = true;
		} catch (IOException e) {
		}
		return retval;
	}
	
	public void GetDirectoryListing(String pathname)
	{
		
	}
	
	public void GetMetaData(String pathname)
	{
		
	}

	public void Rename(String oldname, String newname)
	{
		
	}

	public void Copy(String oldname, String newname)
	{
		
	}

	public void PutFile(String pathname, byte[] buffer)
	{
		
	}
	public void GetFile(String pathname)
	{
		
	}
	public void DeleteFile(String pathnmae)
	{
		
	}
}
