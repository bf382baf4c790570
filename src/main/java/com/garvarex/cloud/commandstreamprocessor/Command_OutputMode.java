/*
 * Sets the session-wide output format stored on the StreamContext, which other commands read to
 * choose between plain text and JSON. It then reports the mode now in effect.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_OutputMode implements ICommand {
	@Override
	public String getName() {
		return "OutputMode";
	}

	@Override
	public String getDescription() {
		return "Change the output mode for all commands";
	}

	@Override
	public String getFingerprint() {
		return "OutputMode [human | json | pretty]";
	}

	@Override
	public String getHelp(){
		String help="OutputMode [mode]\n" + 
		"    mode : h = Human Readable\n" + 
		"           j = JSON (Compact)\n" + 
		"           p = JSON (Pretty)\n";
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params){
		String result="";
		
		// check input length
		if(params.length>0&&!params[0].isEmpty()){
			String first=params[0].substring(0, 1).toLowerCase();
			if(first.equals("h")){
				// Human mode leaves the pretty flag as it was.
				context.mode_output = StreamContext.OutputMode.HUMAN;
			}
			else if(first.equals("j")){
				context.mode_output = StreamContext.OutputMode.JSON;
				context.pretty = false;
			}
			else if(first.equals("p")){
				context.mode_output = StreamContext.OutputMode.JSON;
				context.pretty = true;
			}
		}

		if(context.mode_output==StreamContext.OutputMode.HUMAN){
			result="OuptutMode is Human Readable";
		}
		else if(context.mode_output==StreamContext.OutputMode.JSON){
			// The report nests mode and submode under "result". A JSONException is swallowed,
			// leaving whatever keys were already added.
			JSONObject jobj=new JSONObject();
			JSONObject jresult=new JSONObject();
			Context.log.info("Outputmode - Execute - JSON Mode");
			
			try {
				jobj.put("result",jresult);
				jresult.put("mode","JSON");
				if(context.pretty){
					jresult.put("submode","Pretty");
				}
				else{
					jresult.put("submode","Compact");
				}
			} catch (JSONException e) {
			}

			if(context.pretty){
				// Indents nested JSON by three spaces per level.
				result=jobj.toString(3);
			}
			else{
				result=jobj.toString();
			}
		}

		return result;
	}
}
