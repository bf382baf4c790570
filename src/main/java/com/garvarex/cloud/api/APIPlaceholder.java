/*
 * Provides a no-op API function that ignores its params and always answers with success set to
 * true and no error.
 */
package com.garvarex.cloud.api;

import org.json.JSONException;
import org.json.JSONObject;

public class APIPlaceholder {
    public static class Empty implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                JSONObject result = new JSONObject();
                result.put("success",true);
                retval.result = result;
            } catch (JSONException e) {
                // can never happen
            }
            return retval;
        }
    }
}
