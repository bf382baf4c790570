/*
 * Reads and sets relay states through Context.devicestate and accepts only relay numbers 0 and 1.
 * Get answers with the state as the string "true" or "false". Set takes state 0 or 1, defaults to
 * relay 0 and state 1 when a parameter is absent, and reports an invalid parameter as an error.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class APIRelay {
    public static class Get implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            boolean valid = false;
            // An absent relay means relay 0. A value such as "2" or "x" fails the check and gives
            // the error below.
            String key = params.optString("relay","0");
            int value = 0;
            try {
                value = Integer.parseInt(key);
                if ((value >= 0) && (value <= 1)) {
                    valid = true;
                }
            } catch (NumberFormatException e) {
            }
            if (valid) {
                JSONObject result = new JSONObject();
                boolean state = Context.devicestate.GetRelayState(value);
                // The state is sent as a string, not as a JSON boolean.
                result.put("state",((state) ? "true" : "false"));
                retval.result = result;
            } else {
                retval.error = String.format("Invalid parameter: relay");
            }
            return retval;
        }
    }

    public static class Set implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            boolean validInput = false;
            boolean validState = false;
            try {
                String keyInput = params.optString("relay","0");
                String keyState = params.optString("state","1");
                int valueInput = 0;
                int valueState = 1;
                try {
                    // Relay "x" throws here before state is parsed. Relay "5" parses but fails the
                    // range check, and state is still parsed.
                    valueInput = Integer.parseInt(keyInput);
                    if ((valueInput >= 0) && (valueInput <= 1)) {
                        validInput = true;
                    }
                    valueState = Integer.parseInt(keyState);
                    if ((valueState >= 0) && (valueState <= 1)) {
                        validState = true;
                    }
                } catch (NumberFormatException e) {
                }
                if (validInput && validState) {
                    // State 1 passes true and state 0 passes false.
                    Context.devicestate.SetRelayState(valueInput,(valueState==1));
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    retval.result = result;
                } else if (!validInput) {
                    retval.error = String.format("Invalid parameter: relay");
                } else if (!validState) {
                    retval.error = String.format("Invalid parameter: state");
                }
            } catch (JSONException e) {

            }
            return retval;
        }
    }

}
