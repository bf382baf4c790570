/*
 * Reports the device model string from the shared Context in two ways: through a static helper for
 * other code, and as a stream command that renders it as aligned human text or as a JSON result.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Misc_Model_Get implements ICommand {

	@Override
	public String getName()
	{
		return "Misc:Model:Get";
	}
	
	@Override
	public String getDescription()
	{
		return "Returns model number of the device";
	}
	
	@Override
	public String getFingerprint()
	{
		return "Misc:Model:Get";
	}

	@Override
	public String getHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Misc:Model:Get\n");
		sb.append("    Returns model number of the device\n");
		String help = sb.toString();
		return help;
	}
	
	// static helper that returns the model number.
	public static String execute()
	{
		String retval = Context.misc.GetModel();
		
		return retval;
	}
	
	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		
		// Any argument, or a null array, leaves the result empty. An output mode other than HUMAN
		// or JSON does the same.
		if (params != null && params.length == 0)
		{
			String smodel = Context.misc.GetModel();
			
			if (context.mode_output == StreamContext.OutputMode.HUMAN)
			{
				StringBuffer sb = new StringBuffer();
				// The label is right-aligned in 12 columns, so a model "X1" prints as "
				// Model : X1" followed by a newline.
				sb.append(String.format("%12s : %s\n", "Model", smodel));
				result = sb.toString();
			}
			else if (context.mode_output == StreamContext.OutputMode.JSON)
			{
				JSONObject jobj = new JSONObject();
				JSONObject jresult = new JSONObject();
				JSONObject jversions = new JSONObject();
				
				jobj.put("result", jresult);
				// For that model, this produces {"result":{"model":"X1"}}.
				jresult.put("model", smodel);
				
				if (context.pretty)
				{
					result = jobj.toString(3);
				}
				else
				{
					result = jobj.toString();
				}
			}
		}
		
		return result;
	}
}
