/*
 * Lets a client read and set moderator mode on the shared device state, and ask the reflector to
 * show or kick a client by its numeric id. The setter and the client actions parse string
 * parameters. On an invalid value they log parse failures through Context.log and answer with an
 * error instead of acting.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class APIModeratorMode
{	
	public static class EnableGet implements zAPIFunction
	{
		@Override
        public Result Execute(JSONObject params) 
		{
			Result retval = new Result();
			JSONObject result = new JSONObject();
			boolean state = Context.devicestate.GetModeratorMode();
			// The state is sent as the string true or false, not as a JSON boolean.
			result.put("state", state ? "true" : "false");
			retval.result = result;
			return retval;			
		}		
	}	
	
	public static class EnableSet implements zAPIFunction
	{
		@Override
        public Result Execute(JSONObject params) 
		{
			Result retval = new Result();
			boolean validState = false;

			String keyState = params.optString("state");
			int valueState = 0;
			try 
			{
				valueState = Integer.parseInt(keyState);
				// Only 0 and 1 are accepted; 1 enables moderator mode and 0 disables it.
				if (valueState >= 0 && valueState <= 1)
				{
					validState = true;
				}
		    } catch (NumberFormatException e) {
		    	Context.log.info("Error while parsing the argument");
		    }
				
			if (validState)
			{
				Context.devicestate.SetModeratorMode((valueState == 1));

				JSONObject result = new JSONObject();
				result.put("success", true);

				retval.result = result;		
			}
			else
			{
				retval.error = String.format("Invalid parameter: state");
			}
			return retval;
		}		
	}	
	
	public static class StatusGet implements zAPIFunction
	{
		@Override
        public Result Execute(JSONObject params) 
		{
			Result retval = new Result();
			JSONObject result = new JSONObject();
			// The status string from the device state is passed through unchanged under moderator.
			String status = Context.devicestate.GetModeratorModeStatus();
			result.put("moderator", status);
			retval.result = result;
			return retval;			
		}		
	}	
	
	public static class Show implements zAPIFunction
	{
		@Override
        public Result Execute(JSONObject params) 
		{
			Result retval = new Result();
			boolean valid = false;

			Context.log.info("params:"+params);
			// Check for parameter existence
			int clientId=-1;
			try {
				String keyClientId = params.optString("clientId");
				if (keyClientId == null) 
				{
					retval.error = String.format("Parameter missing: clientId");
				}
			    // parseUnsignedInt rejects an empty string and a leading minus sign, and values
			    // above Integer.MAX_VALUE wrap negative, e.g. 4294967295 becomes -1.
			    clientId = Integer.parseUnsignedInt(keyClientId);
			    valid = true;

		    } catch (NumberFormatException e) {
		    	Context.log.info("Error while parsing the argument");
		    }
				
			if (valid)
			{
				// The reflector is called only after clientId parsed successfully.
				Context.reflector.ModeratorShow(clientId);

				JSONObject result = new JSONObject();
				result.put("success", true);
				retval.result = result;		
			}
			else
			{
				retval.error = String.format("Invalid or missing parameter: clientId");
			}
			return retval;			
		}		
	}	
	
	public static class Kick implements zAPIFunction
	{
		@Override
        public Result Execute(JSONObject params) 
		{
			Result retval = new Result();
			boolean valid = false;

			// Check for validity
			int clientId=-1;
			try 
			{
				String keyClientId = params.optString("clientId");
			    // Parsed the same way as in Show, so a missing clientId fails here as an empty
			    // string and ends in the invalid-parameter error.
			    clientId = Integer.parseUnsignedInt(keyClientId);
				if (keyClientId == null) 
				{
					retval.error = String.format("Parameter missing: clientId");
				}
			    valid = true;

		    } catch (NumberFormatException e) {
		    	Context.log.info("Error while parsing the argument");
		    }
				
			if (valid)
			{
				Context.reflector.ModeratorKick(clientId);

				JSONObject result = new JSONObject();
				result.put("success", true);
				retval.result = result;		
			}
			else
			{
				retval.error = String.format("Invalid parameter: clientId");
			}
			return retval;			
		}		
	}	
	
}
