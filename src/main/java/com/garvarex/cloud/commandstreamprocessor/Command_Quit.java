/*
 * Ends the session by closing the context's input stream and then its output stream. It returns a
 * JSON-RPC 2.0 style success object whatever the output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Quit implements ICommand {
	@Override
	public String getName() {
		return "Quit";
	}

	@Override
	public String getDescription() {
		return "End the session";
	}

	@Override
	public String getFingerprint() {
		return "Quit";
	}

	@Override
	public String getHelp(){
		String help="Quit\n";
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params){
		String result="";
		
		try {
			// If closing the input throws IOException, the output is left open and the empty
			// string is returned.
			context.in.close();
			context.out.close();
			try{
				JSONObject jretval=new JSONObject();
				JSONObject jresult=new JSONObject();
				jresult.put("success",true);
				jretval.put("result",jresult);
				jretval.put("jsonrpc","2.0");
				result=jretval.toString();
			}
			catch(JSONException e){
				
			}
		} catch (IOException e) {
		}

		return result;
	}
}
