/*
 * Turns API requests into platform power and factory-reset calls on Context.platform. Restart and
 * Shutdown fill in a success reply before invoking the platform. Reset maps the subsystem name to
 * Platform.SubSystem and sets an error for names it does not know.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.system.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class APISystem {
    public static class Restart implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                JSONObject result = new JSONObject();
                result.put("success", true);
                retval.result = result;
                // Runs after the success reply is set, so that reply does not depend on how the
                // restart goes.
                Context.platform.Restart();
            } catch (JSONException ex) {
            }
            return retval;
        }
    }

    public static class Shutdown implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                JSONObject result = new JSONObject();
                result.put("success", true);
                retval.result = result;
                // As in Restart, the success reply is built first and does not reflect the outcome
                // of the shutdown.
                Context.platform.Shutdown();
            } catch (JSONException ex) {
            }
            return retval;
        }
    }


    public static class Reset implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                // Matching ignores case, so "Network" selects NETWORK. An absent key means all,
                // but a present empty string matches neither branch and ends in the error.
                String sub = params.optString("subsystem", "all");
                if (sub.equalsIgnoreCase("all")) {
                    Context.platform.FactoryReset(Platform.SubSystem.ALL);
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    retval.result = result;
                } else if (sub.equalsIgnoreCase("network")) {
                    Context.platform.FactoryReset(Platform.SubSystem.NETWORK);
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    retval.result = result;
                } else {
                    retval.error = "Not valid subsystem";
                }
            } catch (JSONException ex) {
            }
            return retval;
        }
    }
}
