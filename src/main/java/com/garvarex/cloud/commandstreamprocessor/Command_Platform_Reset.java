/*
 * Factory-resets the platform through Context.platform, either every subsystem or only the
 * network. It replies with plain "success" or a JSON-RPC 2.0 style object, depending on the
 * session's output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.system.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class Command_Platform_Reset implements ICommand {
	@Override
	public String getName() {
		return "Platform:Reset";
	}

	@Override
	public String getDescription() {
		return "Factory Resets the device or certain subsystems";
	}

	@Override
	public String getFingerprint() {
		return "Platform:Reset";
	}

	@Override
	public String getHelp() {
		StringBuffer sb=new StringBuffer();
		sb.append("Platform:Reset\n");
		return sb.toString();
	}

	/**
	 * Execute the command as internal
	 * 
	 * @return boolean
	 */
	public static boolean execute(Platform.SubSystem sub){
		// Returns true whenever FactoryReset returns; nothing about the reset's outcome is
		// reflected in the value.
		boolean result=true;
		Context.platform.FactoryReset(sub);
		return result;
	}

	@Override
	public String execute(StreamContext context, String[] params){
		String result="";

		boolean validparam=true;
		// No parameters, or a null array, means a reset of every subsystem.
		Platform.SubSystem sub=Platform.SubSystem.ALL;

		if(params!=null&&params.length>1){
			validparam=false;
		}
		else if(params!=null&&params.length==1){
			// Only "network", matched case-insensitively, is accepted as a single parameter; any
			// other word, or more than one parameter, is rejected.
			if(params[0].equalsIgnoreCase("network")){
				sub=Platform.SubSystem.NETWORK;
			}
			else{
				validparam=false;
			}
			
		}
		
		if(!validparam){
			if(context.mode_output==StreamContext.OutputMode.HUMAN){
				// This same message is used for an unknown subsystem name as for too many
				// parameters.
				result="Incorrect number of parameters";
			}
			else{
				// Every mode other than HUMAN gets this compact JSON error with code -2; the
				// pretty flag is not consulted.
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
			execute(sub);
			if(context.mode_output==StreamContext.OutputMode.HUMAN){
				result=String.format("success");
			}
			else{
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
