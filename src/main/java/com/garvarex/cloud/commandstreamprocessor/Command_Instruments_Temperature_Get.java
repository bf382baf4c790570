/*
 * Reads the internal temperature in the scale chosen by a one-letter argument. It returns the
 * reading as a short human string or as a JSON result object, depending on the stream context's
 * output mode. The sensor call can throw IllegalStateException, which the outer handler turns into
 * a "Temperature not available" message in the matching format. An output mode other than HUMAN or
 * JSON yields an empty string.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.instruments.Temperature;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Instruments_Temperature_Get implements ICommand {

	@Override
	public String getName()
	{
		return "Instruments:Temperature:Get";
	}
	
	@Override
	public String getDescription()
	{
		return "Get the Internal Temperature";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Instruments:Temperature:Get [f|c|k]";
	}

	@Override
	public String getHelp()
	{
		String help = "Instruments:Temperature:Get [scale]\n" +
		 		"    scale : f = Farenheit\n" +
		 		"            c = Celcius\n" +
		 		"            k = Kelvins\n";
		 		
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		// Stays empty for an unrecognised output mode, or when building the JSON throws
		// JSONException.
		String result = "";
		int temp = 0;
		
		// An unreadable sensor answers with an error, not a reading
		try
		{
		if (context.mode_output == StreamContext.OutputMode.HUMAN)
		{
			// No argument, or any letter other than f, c or k, falls back to Celsius. Letters
			// match in either case, so "F" selects the FARENHEIT scale.
			if (params.length == 0)
			{
				temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
				result = String.format("%d%cC", temp, 176);
			}
			else if (params[0].equalsIgnoreCase("f"))
			{
				temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.FARENHEIT);
				result = String.format("%d%cF", temp, 176);
			}
			else if (params[0].equalsIgnoreCase("c"))
			{
				temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
				result = String.format("%d%cC", temp, 176);
			}
			else if (params[0].equalsIgnoreCase("k"))
			{
				temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.KELVINS);
				result = String.format("%d degrees K", temp, 176);
			}
			else
			{
				temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
				result = String.format("%d%cC", temp, 176);
			}
		}
		else if (context.mode_output == StreamContext.OutputMode.JSON)
		{
			JSONObject jobj = new JSONObject();
			JSONObject jresult = new JSONObject();
			
			try {
				// jresult is attached before it is filled, and the later puts still appear in jobj
				// because jobj holds that same object.
				jobj.put("result", jresult);
				
				// With no argument and a reading of 21, this builds
				// {"result":{"value":21,"scale":"Celcius"}}. The scale names are emitted exactly
				// as spelled in these strings.
				if (params.length == 0)
				{
					temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
					jresult.put("value", temp);
					jresult.put("scale", "Celcius");
				}
				else if (params[0].equalsIgnoreCase("f"))
				{
					temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.FARENHEIT);
					jresult.put("value", temp);
					jresult.put("scale", "Farenheit");
				}
				else if (params[0].equalsIgnoreCase("c"))
				{
					temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
					jresult.put("value", temp);	
					jresult.put("scale", "Celcius");
				}
				else if (params[0].equalsIgnoreCase("k"))
				{
					temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.KELVINS);
					jresult.put("value", temp);	
					jresult.put("scale", "Kelvins");
				}
				else
				{
					temp = Context.instruments.temperature.Get(Temperature.TemperatureScale.CELCIUS);
					jresult.put("value", temp);
					jresult.put("scale", "Celcius");
				}

				
				// The pretty flag indents nested keys by three spaces per level; otherwise the
				// JSON stays on one line.
				if (context.pretty)
				{
					result = jobj.toString(3);
				}
				else
				{
					result = jobj.toString();
				}
			}
			catch (JSONException e)
			{
				// do nothing, just return an empty string
			}
		}
		}
		catch (IllegalStateException e)
		{
			// The message is wrapped by JsonErrObject only in JSON mode, so each output mode gets
			// a failure in its own format.
			result = (context.mode_output == StreamContext.OutputMode.JSON) ? new JsonErrObject().getResponse("Temperature not available") : "Temperature not available";
		}
		
		return result;
	}
}
