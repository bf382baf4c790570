/*
 * Keeps the installed and cloud-advertised version strings for two components, master and MCU,
 * behind one lock so that other threads read consistent values. ProcessCloudAMSVersion fetches a
 * version document over HTTP, sending the current master version as a query parameter. It then
 * hands that document to ProcessAMSVersionDocument, which stores the cloud master version and URL
 * only when the document's model matches the hardcoded one. No code here assigns the cloud MCU
 * fields; they are only read.
 */
package com.garvarex.cloud.firmware;

import com.garvarex.cloud.Context;
import com.garvarex.tools.zHTTP;

import org.json.JSONException;
import org.json.JSONObject;

public class Firmware 
{
	
	/**
	 * Single lock guarding all six version fields; every getter and setter synchronizes on it.
	 */
	Object mutex = new Object();

	String current_master;
	String cloud_master;
	String cloud_masterurl;

	String current_mcu;
	String cloud_mcu;
	String cloud_mcuurl;

	public Firmware()
	{
		
	}
	
	public void SetCurrentMaster(String master)
	{
		synchronized(mutex)
		{
			current_master = master;
		}
	}

	public String GetCurrentMaster()
	{
		String version = null;
		synchronized(mutex)
		{
			version = current_master;
		}
		return(version);
	}

	public String GetCloudMaster()
	{
		String version = null;
		synchronized(mutex)
		{
			version = cloud_master;
		}
		return(version);
	}

	public String GetCloudMasterURL()
	{
		String version = null;
		synchronized(mutex)
		{
			version = cloud_masterurl;
		}
		return(version);
	}
	
	public void SetCurrentMCU(String mcu)
	{
		synchronized(mutex)
		{
			current_mcu = mcu;
		}
	}

	public String GetCurrentMCU()
	{
		String version = null;
		synchronized(mutex)
		{
			version = current_mcu;
		}
		return(version);
	}

	public String GetCloudMCU()
	{
		String version = null;
		synchronized(mutex)
		{
			version = cloud_mcu;
		}
		return(version);
	}

	public String GetCloudMCUURL()
	{
		String version = null;
		synchronized(mutex)
		{
			version = cloud_mcuurl;
		}
		return(version);
	}

	public boolean ProcessAMSVersionDocument(String sdoc)
	{
		boolean retval = false;
		if( (sdoc != null) && (!sdoc.isEmpty()) )
		{
			String masterversion = null;
			String masterurl = null;
			String mcuversion = null;
			String mcuurl = null;
			
	      	try 
	    	{
	      		JSONObject jmodel = new JSONObject(sdoc);

	    		// optString gives an empty string when "model" is absent, so a missing model
	    		// reaches the else branch instead of throwing.
	    		if(jmodel.optString("model").equalsIgnoreCase("AT-UHD-SW-510W"))
	    		{
					JSONObject jfirmware = jmodel.optJSONObject("firmware");
					if(jfirmware != null)
					{
	      				masterversion = jfirmware.optString("master");
		      			masterurl = jfirmware.optString("masterURL");
					}
					else
					{
						Context.log.info(String.format("Cloud Version: Could not parse firmware"));
					}
					
					// Also reached when "firmware" is missing: both cloud fields are then
					// overwritten with null and the method still returns true.
					synchronized(mutex)
					{
						cloud_master = masterversion;
						cloud_masterurl = masterurl;
						Context.log.info(String.format("Cloud Version master = %s", masterversion));
						Context.log.info(String.format("Cloud Version master url = %s", masterurl));
						retval = true;
					}
				}
	    		else
				{
					Context.log.info(String.format("Cloud Version: Could not find model"));
				}
	      	} 
	      	catch (JSONException e) 
	      	{
	      		// A parse failure leaves the stored cloud fields untouched.
	      		retval = false;
	      	}

		}
		
		
		
		return(retval);
	}

	public String FetchCloudAMSVersionDocument()
	{
		String doc = null;
		
		String model = "AT-UHD-SW-510W";
		
		// current_master is read without taking the mutex; if it was never set, the query carries
		// the text "null".
		String url =  "https://update.vendor.example/SW510_Dual_Firmware.JSON?model=" + model + "&master=" + current_master;

		// The timeout argument is 10 * 1000 = 10000.
		doc = zHTTP.GetText(url, 10 * 1000);
		Context.log.info(String.format("Cloud Version Doc = %s", doc));
		
		return(doc);
	}

	public boolean ProcessCloudAMSVersion()
	{
		boolean retval = false;
		String doc = FetchCloudAMSVersionDocument();
		// A null or empty fetch result makes ProcessAMSVersionDocument return false without
		// changing any state.
		retval = ProcessAMSVersionDocument(doc);
		return(retval);
	}

}
