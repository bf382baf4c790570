/*
 * Restarts the device through Context.platform and replies in human text or as a compact JSON-RPC
 * 2.0 style object, according to the session's output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Platform_Restart implements ICommand {
	@Override
	public String getName() {
		return "Platform:Restart";
	}

	@Override
	public String getDescription() {
		return "Restarts the device";
	}

	@Override
	public String getFingerprint() {
		return "Platform:Restart";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("Platform:Restart\n");
		return sb.toString();
	}

	/**
	 * Execute the command as internal
	 * 
	 * @return boolean
	 */
	public static boolean execute(){
		// Returns true once Restart returns.
		boolean result=true;
		Context.platform.Restart();
		return result;
	}

	@Override
	public String execute(StreamContext context, String[] params){
		String result="";
		
		// A null array counts as no parameters and triggers the restart; any parameter at all
		// yields the error reply with code -2 instead.
		if(params!=null&&params.length!=0){
			if(context.mode_output==StreamContext.OutputMode.HUMAN){
				result="Incorrect number of parameters";
			}
			else{
				JSONObject jresponse=new JSONObject();
				try {
					jresponse.put("jsonrpc","2.0");
					JSONObject jerror;
					jresponse.put("error",jerror=new JSONObject());
					jerror.put("code",-2);
					jerror.put("message","Incorrect number of parameters");
				} catch (JSONException e) {
				}
				
				result=jresponse.toString();
			}
		}
		else{
			// The reply is built only after Restart returns, so success is reported whenever that
			// call returns without throwing.
			execute();
			if(context.mode_output==StreamContext.OutputMode.HUMAN){
				result=String.format("success");
			}
			else{
				// Any mode other than HUMAN takes this branch, and the pretty flag is ignored.
				JSONObject jresponse=new JSONObject();
				try {
					jresponse.put("jsonrpc","2.0");
					JSONObject jresult;
					jresponse.put("result",jresult=new JSONObject());
					jresult.put("success",true);
				} catch (JSONException e) {
				}
				
				result=jresponse.toString();
			}
		}

		return result;
	}
}
