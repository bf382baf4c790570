package com.garvarex.cloud.services;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.firmware.FirmwareUnpackager;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Polls dirsearch every period_ms. Each new entry other than DISK_IMG gets a Unix and a Windows
 * report file written into it, and its firmware package installed. Entries that disappear are
 * forgotten, so reconnecting one writes fresh reports.
 */
public class HeadlessReport
{
	public enum ReportStyle
	{
		UnixText,
		WindowsText,
	}
	
	Object mutex = new Object();
	ThreadService thread_service = null;
	String dirsearch;
	int period_ms;
	final String firmwarefolder = "/tmp/firmware";
	
	public HeadlessReport()
	{
	}

	public void Initialize()
	{
		dirsearch = "/media/atlona";
		period_ms = 1000;
	}

	public void Start()
	{
		synchronized (mutex)
		{
			if (thread_service == null)
			{
				thread_service = new ThreadService();
				// Initialize runs before Start so dirsearch and period_ms are set before Work
				// reads them.
				Initialize();
				thread_service.Start();
			} // end if
		} // end synchronized
	}

	public void Stop()
	{
		Stop(false);
	}

	public void Stop(boolean block)
	{
		synchronized (mutex)
		{
			if (thread_service != null)
			{
				thread_service.Stop(block);
				thread_service = null;
			} 
		}   
	}
	
	class ThreadService extends zThread
	{
		@Override
		public void Work()
		{
			super.Work();

			File dirwatch = new File(dirsearch);
			Set<String> set_dirs = new HashSet<String>();
			Set<String> set_device = new HashSet<String>();
			
			while (!ShouldStop())
			{

				File[] files = dirwatch.listFiles();
				// set_dirs holds only this pass's listing, while set_device keeps every name seen
				// across passes.
				set_dirs.clear();
				
				// listFiles gives null when the directory is missing or unreadable. That pass then
				// does nothing, and set_device is kept, so no removals are logged for it.
				if (files != null)
				{
					for (File fdev : files)
					{
						String name = fdev.getName();
						set_dirs.add(name);
						if (!set_device.contains(name))
						{
							// The name is recorded before the DISK_IMG test, so that entry is
							// skipped silently for as long as it stays present.
							set_device.add(name);
							if (!name.equals("DISK_IMG"))
							{
								Context.log.info(String.format("New Device: %s", name));
								
								String reportbody_unix = GenerateReport_510BYOD(ReportStyle.UnixText);
								String reportbody_windows = GenerateReport_510BYOD(ReportStyle.WindowsText);

								String path = String.format("%s/%s", dirsearch, name);

								boolean success;
								
								// Wait 2 seconds before writing out the network info
								zSleep(2000);
																
								success = CreateReportFile(path, "AtlonaReport-Unix", reportbody_unix);
								success &= CreateReportFile(path, "AtlonaReport-Win", reportbody_windows);
								
								if (success) Context.log.info(String.format("Headless Report Created on: %s", name));
								else Context.log.severe(String.format("Failed to create Headless Report on: %s", name));

								// A firmware package on the device is installed
								CheckFirmware(path);
							}
						}
					}

					// Check which ones exist, then detect disconnects
					List<String> list = new ArrayList<String>(set_device);
					// This iterates over a copy because removing from set_device while iterating
					// it directly would throw ConcurrentModificationException.
					for (String name : list)
					{
						if (!set_dirs.contains(name))
						{
							set_device.remove(name);
							Context.log.info(String.format("Removed Device: %s", name));
						} // end if
					} // end for

				}
				
				zSleep(period_ms);
			}
		}
	}


	/**
	 * A firmware package (firmware*.zip) at the top of a new device is unpacked into
	 * firmwarefolder and installed. That runs on a thread of its own, because an MCU update stops
	 * this service and waits for its thread to end.
	 */
	void CheckFirmware(String path)
	{
		File[] packages = new File(path).listFiles(new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name)
			{
				String lower = name.toLowerCase();
				return lower.startsWith("firmware") && lower.endsWith(".zip");
			}
		});

		if ((packages != null) && (packages.length > 0))
		{
			Context.log.info(String.format("Firmware Package: %s", packages[0].getPath()));
			final FirmwareUnpackager unpackager = new FirmwareUnpackager(packages[0].getPath());
			new Thread()
			{
				@Override
				public void run()
				{
					if (unpackager.unpackFirmware(firmwarefolder)) unpackager.UpgradeFirmware();
				}
			}.start();
		}
	}

	boolean CreateReportFile(String path, String basefilename, String body)
	{
		boolean retval = false;

		// Write out a timestamp into the filename so that each file written is unique
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		// Try to get the displayname
		String device = Context.devicestate.GetDisplayname();
		
		// The 14-digit stamp has one-second resolution; a time of 09:05:03 ends the name in
		// 090503. A second write in the same second reuses the name and replaces the first file,
		// because of the delete below.
		String filename = String.format("%s-%s-%s.txt", basefilename, device, sdf.format(timestamp));
		
		// Path/Filename
		File file = new File(String.format("%s/%s", path, filename));
		
		// Remove if exists
		file.delete();

		// Now write it out
		try
		{
			file.createNewFile();
			
			if (zFile.WriteString(file, body)) retval = true;
			
			// Wait until the file has been written via the SYNC command
			Process p = Runtime.getRuntime().exec("sync");
			// This blocks until sync exits, so the data reaches the device before the next entry
			// is handled.
			p.waitFor();
		}
		catch (IOException | InterruptedException e)
		{
			Context.log.severe(String.format("Unable to write report: %s", filename));
		}

		return retval;
	}

	/**
	 * The body is empty for models other than BYOD and SW510W, and the files are still written.
	 */
	String GenerateReport_510BYOD(ReportStyle style)
	{
		String retval = "";

		StringBuffer sb = new StringBuffer();
		
		String eth0_ip = GetAddress("eth0");
		String eth0_mac = zNetworking.GetDeviceMacAddress("eth0");
		String wlan0_ip = GetAddress("wlan0");
		String wlan0_mac = zNetworking.GetDeviceMacAddress("wlan0");

		String eol = "";
		
		if (style == ReportStyle.UnixText) eol = "\n";
		else if (style == ReportStyle.WindowsText) eol = "\r\n";

		if ((Context.model == Product.Model.BYOD) || (Context.model == Product.Model.SW510W))
		{
			sb.append(String.format("Ethernet%s", eol));
			// %10s right-aligns the label in 10 columns, so "IP" gets 8 leading spaces before " :
			// ".
			sb.append(String.format("%10s : %s%s", "IP", eth0_ip, eol));
			sb.append(String.format("%10s : %s%s", "MAC", eth0_mac, eol));
			sb.append(eol);
			sb.append(String.format("Wifi%s", eol));
			sb.append(String.format("%10s : %s%s", "IP", wlan0_ip, eol));
			sb.append(String.format("%10s : %s%s", "MAC", wlan0_mac, eol));
			sb.append(eol);
		}
	
		retval = sb.toString();

		return retval;
	}
	
	/**
	 * Parses the "inet addr:" line of ifconfig output. The result is empty when the interface has
	 * no such line.
	 */
	private String GetAddress(String iface)
	{
		String retval = "";
		zProcess zproc = new zProcess();
		zproc.Configure("/bin/bash", "/", "-c", String.format("ifconfig %s | grep 'inet addr:' | cut -d: -f2 | cut -d\\  -f1", iface));
		retval = zproc.GetFullOutput();
		return retval;
	}
}
