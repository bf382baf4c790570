/*
 * Exposes the device's audio settings as API functions, each taking a JSON request and returning a
 * Result that holds either a result object or an error string. Every handler first checks that
 * Context.model is SW510W and otherwise fills only the error. The setters read, modify and write
 * back: they fetch the current Audio from Context.devicestate, change the fields named in params,
 * write the whole object back with SetAudio and report its boolean as "success".
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

public class APIAudio
{
	public static class GetVolume implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					int volume = audio.mastervolume;
					
					JSONObject result = new JSONObject();
					result.put("volume", volume);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}
	
	public static class SetVolume implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					// A missing "volume" keeps the current level, so SetAudio then writes back
					// unchanged state; the given value is stored as is, with no range check in
					// this handler.
					int vol = params.optInt("volume", audio.mastervolume);
					audio.mastervolume = vol;
					
					boolean ret = Context.devicestate.SetAudio(audio);

					JSONObject result = new JSONObject();
					result.put("success", ret);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}

	public static class GetMute implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					
					JSONObject result = new JSONObject();
					result.put("mutehdmi", audio.mutehdmi);
					result.put("muteanalog", audio.muteanalog);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}
	
	public static class SetMute implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					// The input keys are "hdmi" and "analog", not the "mutehdmi" and "muteanalog"
					// names GetMute returns; an absent key leaves that flag as it was, so each
					// flag can be changed alone.
					audio.mutehdmi = params.optBoolean("hdmi", audio.mutehdmi);
					audio.muteanalog = params.optBoolean("analog", audio.muteanalog);
					
					boolean ret = Context.devicestate.SetAudio(audio);
					
					JSONObject result = new JSONObject();
					result.put("success", ret);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}

	public static class IncreaseVolume implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					// The step is 1 when "increment" is absent.
					int inc = params.optInt("increment", 1);
					// Math.min caps the level at 0: at -3 with increment 5, the sum 2 becomes 0.
					audio.mastervolume = Math.min(0, audio.mastervolume + inc);
					
					boolean ret = Context.devicestate.SetAudio(audio);
					
					JSONObject result = new JSONObject();
					result.put("success", ret);
					// Reports the capped level that was passed to SetAudio, even when ret is
					// false.
					result.put("volume", audio.mastervolume);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}

	public static class DecreaseVolume implements zAPIFunction
	{
		@Override
		public zAPIFunction.Result Execute(JSONObject params)
		{
			zAPIFunction.Result retval = new zAPIFunction.Result();
			
			if (Context.model == Product.Model.SW510W)
			{
				try
				{
					DeviceState.Audio audio = Context.devicestate.GetAudio();
					int inc = params.optInt("increment", 1);
					// Math.max floors the level at -80: at -78 with increment 5, the result is
					// -80, not -83.
					audio.mastervolume =  Math.max(-80, audio.mastervolume - inc);
					
					boolean ret = Context.devicestate.SetAudio(audio);
					
					JSONObject result = new JSONObject();
					result.put("success", ret);
					result.put("volume", audio.mastervolume);
					retval.result = result;
				}
				catch(JSONException ex) {}
			}
			else
			{
				retval.error = "Only valid for SW510W";
			}
			
			return retval;
		}
	}
}
