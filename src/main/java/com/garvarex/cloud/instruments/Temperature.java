/*
 * Reads a temperature by running an external script and converts the reading to a chosen scale.
 * The script's output is parsed as an integer in thousandths of a degree Celsius, which is why
 * every converter divides by 1000. Get(scale) sends each call to one converter, and each converter
 * runs the script again.
 */
package com.garvarex.cloud.instruments;

import com.garvarex.tools.zProcess;

public class Temperature
{
	public static enum TemperatureScale
	{
		CELCIUS,
		FARENHEIT,
		KELVINS,
	};

	int Get()
	{
		int retval = 0;
		
		zProcess zproc = new zProcess();
		zproc.ConfigureScript( "/opt/scripts/temperature", "/", null );
		zproc.CaptureOutput();
		zproc.Start();
		zproc.WaitForExit();
		// A non-numeric output becomes an IllegalStateException that carries the raw text.
		String stemp = zproc.ConsumeOutput().trim();
		try
		{
			retval = Integer.parseInt( stemp );
		}
		catch ( NumberFormatException e )
		{
			throw new IllegalStateException( "Unparseable temperature output: " + stemp, e );
		}
		catch ( NullPointerException e )
		{
		}
		
		return retval;
	}

	public int Get( TemperatureScale scale )
	{
		int temp = 0;
		
		// A null scale falls through every branch and returns 0.
		if ( scale == TemperatureScale.CELCIUS )
		{
			temp = GetCelcius();
		}
		else if ( scale == TemperatureScale.FARENHEIT )
		{
			temp = GetFarenheight();
		}
		else if ( scale == TemperatureScale.KELVINS )
		{
			temp = GetKelvins();
		}
				
		return temp;
	}

	int GetCelcius()
	{
		int temp = 0;
		
		temp = Get();
		temp /= 1000;
		
		return temp;
	}
	
	int GetFarenheight()
	{
		int temp = 0;
		
		temp = Get();
		// Multiplying before dividing keeps precision. For example, 25000 becomes 225000, then
		// 45000, then 77000, and finally 77 °F. Integer division truncates toward zero.
		temp *= 9;
		temp /= 5;
		temp += 32000;
		temp /= 1000;
		
		return temp;
	}
	
	int GetKelvins()
	{
		int temp = 0;
		temp = Get();
		// For example, 25500 plus 273000 is 298500, which divides down to 298 K.
		temp += 273000;
		temp /= 1000;
		
		return temp;
	}
}
