/*
 * Installs a firmware package: it extracts a zip into a folder, then reads manifest.json for
 * versions, file names, MD5 checksums and pre- and post-install scripts. It compares those
 * versions with the ones held by Context.firmware and applies whichever parts are newer. Order
 * matters: unpackFirmware must succeed, setting isUnpacked and firmwarePackageDir, before
 * UpgradeFirmware does any installing. Otherwise UpgradeFirmware only retries extraction. A
 * verified master image is copied to a holding file and flagged in the dictionary. A verified MCU
 * image is copied to a drive that appears after an update command. The install scripts run around
 * both steps.
 */
package com.garvarex.cloud.firmware;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_Update;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUnpackager 
{

	/**
	 * Fixed destination for the master image; any earlier file there is deleted first.
	 */
	final String holderfilename = "/opt/zNode/firmware_hold.war";
	
	File firmwarePackage;
	File firmwarePackageDir;
	String masterVersion, mcuVersion;
	String masterFirmwareFileName, mcuFirmwareFileName;
	String masterChecksum, mcuChecksum;
	String preInstallScript, postInstallScript;
	
	/**
	 * Set only by UpgradeFirmware's version checks and never reset, so a second call on the same
	 * object keeps earlier decisions.
	 */
	boolean needsMCUUpdate = false,needsMasterUpdate = false;
	boolean isUnpacked = false;;
	long releaseDate = 0;
	
	public FirmwareUnpackager(String firmwarePackagePath)
	{
		firmwarePackage = new File(firmwarePackagePath);
	}
	
	public boolean unpackFirmware(String firmwareFolder)
	{
		boolean returnValue = false;
		
		try
		{	
			if(Context.log != null)
				Context.log.info("Extracting: " + firmwarePackage.getPath());
			ZipFile zipFile = new ZipFile(firmwarePackage);
			
			// Extraction errors arrive as ZipException and are caught below, leaving returnValue
			// false.
			zipFile.extractAll(firmwareFolder);
			
			if(Context.log != null)
				Context.log.info("Check if extraction was successful");
				
			File extractionFolder = new File(firmwareFolder);
				
			if(extractionFolder.exists())
			{				
				// Success is judged only by manifest.json existing in the folder, not by checking
				// the other extracted files.
				File manifest = new File(firmwareFolder + "/manifest.json");
				if(manifest.exists())
				{
					returnValue = true;
					isUnpacked = true;
					if(Context.log != null)
						Context.log.info("Extraction successful");
				}
				else
				{
					if(Context.log != null)
						Context.log.info("Extraction unsuccessful");
				}
					
				// The folder is recorded even when the manifest is missing, which lets
				// UpgradeFirmware later retry extraction into it.
				firmwarePackageDir = new File(firmwareFolder);
			}
		}
		catch (ZipException e1)
		{
			if(Context.log != null)
				Context.log.info("Error at extracting and decrypting firmware: "+e1.getMessage());
			else
				System.out.println("Error at extracting and decrypting firmware: "+e1.getMessage());
		}
		return returnValue;
	}
	
	public boolean updateMCU(String firmwareLocation)
	{
		boolean retvalue = false;
		File mcuFirmware = new File(firmwareLocation);
		if(mcuFirmware.exists())
		{
			// Stops two background services before triggering MCU update mode; nothing here
			// restarts them.
			if(Context.service_headlessreport != null)
				Context.service_headlessreport.Stop(true);
			
			if(Context.service_wifichangedetect != null)
				Context.service_wifichangedetect.Stop();
			
			Context.log.info("executing 'update mcu'");
    		Command_Update.execute("mcu");	
    		
			// Polls at most 10 times with 1000 ms sleeps, so it waits about 10 s for the update
			// drive to appear.
			int maxcycles = 10;
			File drive = new File("/media/vendor/USB UPDATE"); 
			while((maxcycles > 0) && (!drive.exists()))
			{
				Context.log.info("waiting for a second");
				zThread.zSleep(1000);
				maxcycles--;
			}
			
			Context.log.info("Attempting to Copy: "+mcuFirmware.toPath()+" to: "+ "/media/vendor/USB UPDATE/firmware.BIN");
			
			// maxcycles reaches 0 only after all 10 sleeps; the drive is treated as absent then,
			// even if it appeared during the last sleep, and false is returned.
			if(maxcycles != 0)
			{
				File filedest = new File("/media/vendor/USB UPDATE/firmware.BIN");
				try
				{
					
					Context.log.info("Starting uploading firmware");
					// append=false truncates any existing firmware.BIN before writing.
					try (FileOutputStream out = new FileOutputStream(filedest, false))
					{
						Files.copy(mcuFirmware.toPath(), out);
					}
					Context.log.info("Finished uploading firmware");
					retvalue = true;
				}
				catch (IOException e)
				{
					Context.log.info("Failed to upload firmware");
				}
			}
		}
		return retvalue;
	}

	public boolean queueOdroidFirmwareUpdate(String OdroidFirmware)
	{
		boolean retValue = false;
		
		File filedest = new File(holderfilename);
		
		try
		{
			File filesource = new File(OdroidFirmware);
			// The result of delete is ignored; opening the stream with append=false below
			// overwrites the file anyway.
			filedest.delete();
			
			Context.log.info("Copying: "+filesource.getPath()+" to: " + filedest.getPath());
			try (FileOutputStream out = new FileOutputStream(filedest, false))
			{
				Files.copy(filesource.toPath(), out);
			}
			
			retValue = true;
		}
		catch (IOException|SecurityException e)
		{
			// Also catches a SecurityException thrown by delete or by opening the stream.
			Context.log.severe(String.format("Failed to copy firmware file to holder directory: %s", holderfilename));
		}
		
		return retValue;
	}

	boolean processManifest()
	{
		boolean retval = false;
		String sconfig = "";
		
		File manifest = new File(firmwarePackageDir.getPath()+"/manifest.json");
	
		if(Context.log != null)
			Context.log.info("Processing: " + firmwarePackageDir.getPath() + "/manifest.json");
		
		if(manifest.exists())
		{
			sconfig = zFile.GetString(manifest);
			
			try
			{
				JSONObject jfile = new JSONObject(sconfig);
				
				long timestamp = jfile.optLong("releasedate") * 1000;
				
				JSONObject jfirmware = jfile.optJSONObject("firmware");
				if(jfirmware != null)
				{
					JSONObject jmaster = jfirmware.optJSONObject("master");
					if(jmaster != null)
					{
						masterVersion = jmaster.optString("version");
						masterFirmwareFileName = jmaster.optString("file");
						masterChecksum = jmaster.optString("checksum");
					}
					JSONObject jmcu = jfirmware.optJSONObject("mcu");
					if(jmcu != null)
					{
						mcuVersion = jmcu.optString("version");
						mcuFirmwareFileName = jmcu.optString("file");
						mcuChecksum = jmcu.optString("checksum");
					}
				}
				JSONObject jscripts = jfile.optJSONObject("scripts");
				if(jscripts != null)
				{
					preInstallScript = jscripts.optString("preinstall");
					postInstallScript = jscripts.optString("postinstall");
				}
				
				// The manifest counts as valid only when all eight fields are non-null.
				if((masterVersion != null)&&
				   (masterFirmwareFileName != null)&&
				   (masterChecksum != null)&&
				   (mcuVersion != null)&&
				   (mcuFirmwareFileName != null)&&
				   (mcuChecksum != null)&&
				   (preInstallScript != null)&&
				   (postInstallScript != null))
				{
					retval = true;
				}
			}
			catch (JSONException e)
			{
				Context.log.severe("Could not parse manifest file: "+e.getMessage());
			}
			return retval;
		}
		else
			return false;
	}

	public void executeScripts(boolean preInstall)
	{
		// prefix only the script about to run, so repeated calls don't prefix twice
		if(preInstall)
			preInstallScript = firmwarePackageDir.getPath()+"/"+preInstallScript;
		else
			postInstallScript = firmwarePackageDir.getPath()+"/"+postInstallScript;
		
		if(preInstall&&(new File(preInstallScript)).exists())
		{
			zProcess zproc = new zProcess();
		
			List<String> params = new LinkedList<String>();
			zproc.ConfigureScript(preInstallScript, "/", params);
			
			// The script's output is logged; its exit status is not checked here.
			String output = zproc.GetFullOutput();
			
			Context.log.info("Pre Install Script Output: "+output);
		}
		
		if(!preInstall&&(new File(postInstallScript)).exists())
		{
			zProcess zproc = new zProcess();
		
			List<String> params = new LinkedList<String>();
			zproc.ConfigureScript(postInstallScript, "/", params);
			
			String output = zproc.GetFullOutput();
			
			Context.log.info("Post Install Script Output: "+output);	
		}
	}
	public static boolean compareChecksum(String fileName,String checksum)
	{
		try 
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			try (InputStream in = Files.newInputStream(new File(fileName).toPath()))
			{
				// Hashes the file in 8192-byte chunks, so large images are never loaded into
				// memory whole.
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1)
					md5.update(buffer, 0, read);
			}
			
			// Each digest byte becomes two lowercase hex digits (32 characters in total); the
			// comparison is case-sensitive, so the manifest checksum must be lowercase.
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest())
				hex.append(String.format("%02x", b));
			String md5Value = hex.toString();
			
			Context.log.info("Checksum of "+fileName+ " is:"+md5Value);
			
			if(!md5Value.equals(checksum))
				return false;
			else
				return true;
		} 
		catch (NoSuchAlgorithmException|IOException  e) 
		{
			// A missing or unreadable file gives false, the same result as a mismatch.
			return false;
		}
	}

	/**
	 * Returns -1, 0 or 1. For "1.2.10" vs "1.2.9", i stops at 2 and the values 10 and 9 are
	 * compared numerically, giving 1. A non-numeric differing component makes Integer.valueOf
	 * throw NumberFormatException.
	 */
	public static Integer versionCompare(String str1, String str2) {
	    String[] vals1 = str1.split("\\.");
	    String[] vals2 = str2.split("\\.");
	    int i = 0;
	    // set index to first non-equal ordinal or length of shortest version string
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    // compare first non-equal ordinal number
	    if (i < vals1.length && i < vals2.length) {
	        if(vals1[i] != vals2[i])
	        {
	    	    // Numeric comparison means "1.01" vs "1.1" gives 0 even though the strings differ.
	    	    int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	            return Integer.signum(diff);
	        }
	        else
	        {
	    	    int diff = 0;
	            return Integer.signum(diff);
	        }
	    } else {
	        // the strings are equal or one string is a prefix of the other
	        // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
	        return Integer.signum(vals1.length - vals2.length);
	    }
	}
	
	public boolean UpgradeFirmware()
	{
		boolean retval = false;
		
		// Installs only after unpackFirmware has succeeded on this object.
		if(firmwarePackageDir != null && firmwarePackageDir.exists() && isUnpacked)
		{
			if(processManifest())
			{
				Context.log.info("Validating Versions");
				
				String currentMasterVersion = "0.0";
				String currentMCUVersion = "1.1.05";
				
				// Keeps only the text before the first hyphen, e.g. "2.3.1-beta" becomes "2.3.1";
				// the literals are used when Context.firmware is null.
				currentMasterVersion = Context.firmware != null ? Context.firmware.GetCurrentMaster().split("\\-")[0] : "0.0";
				currentMCUVersion = Context.firmware != null ? Context.firmware.GetCurrentMCU().split("\\-")[0] : "1.1.05";
				
				// Only the manifest's master version is stripped of its hyphen suffix; mcuVersion
				// is compared as read.
				masterVersion = masterVersion.split("\\-")[0];

				
				Context.log.info("Comparing current Master: "+currentMasterVersion+" with stored in manifest: "+masterVersion);
				
				Integer compareResult;

				compareResult = versionCompare(masterVersion,currentMasterVersion);
				
				Context.log.info("Compare Result Master: "+String.valueOf(compareResult));
				
				// The master is reinstalled when the versions are equal, unlike the MCU, which is
				// skipped when equal.
				if(compareResult == 0)
				{
					Context.log.info("Master Version is same , updating");
					needsMasterUpdate = true;
				}
				else if(compareResult > 0)
				{
					Context.log.info("Master Version is bigger, updating");
					needsMasterUpdate = true;
				}
				else if(compareResult < 0)
				{
					Context.log.info("Master Version is older can't downgrade");
				}
				
				// drop the first character of the reported MCU version before comparing
				if(Context.firmware != null)
					currentMCUVersion = currentMCUVersion.substring(1);
				
				// When Context.firmware is null, the fallback "1.1.05" is compared without any
				// character removed.
				Context.log.info("Comparing current MCU : "+currentMCUVersion+" with stored in manifest: "+mcuVersion);
				

				compareResult = versionCompare(mcuVersion,currentMCUVersion);
				
				Context.log.info("Compare Result MCU: "+String.valueOf(compareResult));
				
				if(compareResult == 0)
				{
					Context.log.info("MCU Version is same , not updating");
				}
				else if(compareResult > 0)
				{
					Context.log.info("MCU Version is bigger, updating");
					needsMCUUpdate = true;
				}
				else if(compareResult < 0)
				{
					Context.log.info("MCU Version is older can't downgrade");
				}
				
				// The pre-install script runs once if either part needs an update.
				if(needsMasterUpdate || needsMCUUpdate)
					executeScripts(true);
				else
					Context.log.info("Skipping Pre install Script");

				
				if(needsMasterUpdate)
				{
					String masterFirmware = firmwarePackageDir+File.separator+masterFirmwareFileName;
					
					// Short-circuit: the holding copy is made only after the checksum matches; a
					// successful master or MCU step alone sets retval true.
					if((compareChecksum(masterFirmware,masterChecksum))&&(queueOdroidFirmwareUpdate(masterFirmware)))
					{
						if(Context.dictionary != null)
							Context.dictionary.WriteBoolean("features/update/master", true);
						
						retval = true;
						Context.log.info("Queued Master Update: "+String.valueOf(retval));
					}
				}
				else
					Context.log.info("No need to upgrade Master Firmware or checksum didn't match");
				
				if(needsMCUUpdate)
				{
					// firmwarePackageDir is a File, so string concatenation uses its path.
					String mcuFirmware = firmwarePackageDir+File.separator+mcuFirmwareFileName;
					
					// updateMCU stops services and sends the update command only after the
					// checksum has matched.
					if((compareChecksum(mcuFirmware,mcuChecksum))&&(updateMCU(mcuFirmware)))
					{						
						if(Context.dictionary != null)
							Context.dictionary.WriteBoolean("features/update/mcu", true);
					
						retval = true;
						Context.log.info("Queued MCU Update, retval: "+String.valueOf(retval));
					}
				}
				else
					Context.log.info("No need to upgrade MCU Firmware or checksum didn't match");
				
				// The post-install script runs whenever an update was needed, even if the checksum
				// or copy step failed.
				if(needsMasterUpdate || needsMCUUpdate)
					executeScripts(false);
				else
					Context.log.info("Skipping Post install Script");

			}
			else
			{
				Context.log.info("Failed to process Manifest");
			}
		}
		else if(firmwarePackageDir != null)
		{
			// Reached when extraction has not succeeded; this only re-extracts and returns false,
			// so the caller must call UpgradeFirmware again.
			unpackFirmware(firmwarePackageDir.getPath());
		}

		return retval;
	}
	
	public static void main(String args[])
	{	
		// Test entry point with fixed paths; it logs only when Context.log has been set.
		FirmwareUnpackager fp = new FirmwareUnpackager("/home/devuser/firmware/firmware-test.zip");
		
		String unpackDir = "/tmp/unzipped";
		
		
		if(fp.unpackFirmware(unpackDir))
		{
			if(Context.log != null)
				Context.log.info("Unpacking successful");
		}
		else
		{
			if(Context.log != null)
				Context.log.info("Unpacking unsuccessful.....");
		}
			
		if(fp.UpgradeFirmware())
		{
				
			if(Context.log != null)
			{
				Context.log.info(String.format("Master firmware: version = %s , filename = %s , checksum = %s",fp.masterVersion,fp.masterFirmwareFileName,fp.masterChecksum));
				Context.log.info(String.format("MCU firmware: version = %s , filename = %s , checksum = %s",fp.mcuVersion,fp.mcuFirmwareFileName,fp.mcuChecksum));
				
				Context.log.info(String.format("Pre Install script paths: PreInstall = %s , PostInstall = %s",fp.preInstallScript,fp.postInstallScript));
				
				Context.log.info("Issuing a reboot after X seconds...");
			}
		}

	}
}
