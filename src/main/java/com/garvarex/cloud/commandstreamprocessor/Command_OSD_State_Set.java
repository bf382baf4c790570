/*
 * Turns the OSD overlay on or off from a single 0/1 argument by writing the flag into the shared
 * device state. It checks the argument count, then the value, and only then changes state. Human
 * replies are plain text; JSON replies carry result.success or an inline jsonrpc error object.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_OSD_State_Set implements ICommand {
	@Override
	public String getName() { return "OSD:State:Set"; }

	@Override
	public String getDescription() { return "Enable / Disable the OSD Overlay"; }

	@Override
	public String getFingerprint() { return "OSD:State:Set  < 0 | 1 >"; }

	@Override
	public String getHelp() {
		StringBuffer sb = new StringBuffer();
		sb.append("OSD:State:Set <state>\n");
		sb.append("    " + "state : [0 | 1]\n");
		String help = sb.toString();
		return help;
	}

	@Override
	public String execute(StreamContext context, String[] params) {
		String result = "";
		if( null != params && 1 == params.length ) {
			int value = 0;
			boolean valid = false;
			boolean response = false;
			try { 
				// parseUnsignedInt rejects a leading minus, so "-1" lands in the catch. Values
				// above Integer.MAX_VALUE come back negative, e.g. "4294967295" gives -1, which
				// the range check rejects; "2" fails the upper bound.
				value = Integer.parseUnsignedInt(params[0]); 
				if( value < 0 || value > 1 ) { valid = false; } 
				else valid = true;				
			} catch (NumberFormatException e) { 
				// this is fine
				valid = false;
			}
			if( valid ) {
				// response is set true right after the call, so valid input reports "Success" or
				// "success": true.
				Context.devicestate.SetOSDShowState( (1==value) ? true : false );
				response = true;

				if( StreamContext.OutputMode.HUMAN == context.mode_output ) {				
					StringBuffer sb = new StringBuffer();
					if( response ) { sb.append("Success"); } 
					else {           sb.append("Failed");  }
					result = sb.toString();
				} else if( StreamContext.OutputMode.JSON == context.mode_output ) {
					JSONObject jobj = new JSONObject();
					JSONObject jresult = new JSONObject();
					jobj.put("result", jresult );
					jresult.put("success", response );		
					if( context.pretty ) { result = jobj.toString(3); }
					else {                 result = jobj.toString();   }
				}
			} else {
				if( StreamContext.OutputMode.HUMAN == context.mode_output ) {
					StringBuffer sb = new StringBuffer();
					sb.append ( "Command FAILED Invalid state");
					result = sb.toString();
				}
				else if( StreamContext.OutputMode.JSON == context.mode_output ) {
					// The invalid-value JSON reply is built inline as
					// {"jsonrpc":"2.0","error":"Command Failure Invalid state"} rather than
					// through JsonErrObject, unlike the wrong-count reply below.
					JSONObject jobj = new JSONObject();
					JSONObject jresult = new JSONObject();
					jobj.put("jsonrpc","2.0");
					jobj.put("error", "Command Failure Invalid state" );
					if( context.pretty ) { result = jobj.toString(3); }
					else {                 result = jobj.toString();   }
				}
			}
		} else {
			// A null array or any count other than one lands here before the device state is
			// touched.
			if( StreamContext.OutputMode.HUMAN == context.mode_output ) {
				result = "Incorrect number of parameters";
			}
			else {
				JsonErrObject jsonErr = new JsonErrObject();
				result = jsonErr.getResponse("Incorrect number of parameters");
			}
		}
		return result;
	}

}
