/*
 * Displays an image through Context.showimage on request, defaulting to splash.jpg when no name is
 * given, and returns either a success flag or an error string.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class APIShowImage {
    public static class Show implements zAPIFunction {
        @Override
        public Result Execute(JSONObject params) {
            Result retval = new Result();
            try {
                String filename = params.optString("image","");
                boolean success = false;
                // A missing "image" key and an empty name both land here, since the default given
                // to optString is the empty string.
                if (filename.isEmpty()) {
                    filename = "splash.jpg";
                }
                success = Context.showimage.Show(filename);
                if (success) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    retval.result = result;
                } else {
                    retval.error = String.format("Image not shown");
                }
            } catch (JSONException ex) {
            }
            return retval;
        }
    }
}
