/*
 * Builds JSON-RPC 2.0 error responses with code -1 and a caller-supplied message, returned as
 * compact JSON text.
 */
package com.garvarex.cloud.commandstreamprocessor;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonErrObject {
    
    JSONObject jresponse = new JSONObject();
    JSONObject jerror;
    String message;
    
    public JsonErrObject() {
        
        
    }

    /**
     * Uses a local jresponse that hides the field, so each call starts fresh, while jerror and
     * message keep the last call's values. A JSONException is swallowed and the partly built
     * object is returned.
     */
    public String getResponse(String message) {
        
        /*
        {"jsonrpc":"2.0",
        "error":
            {"code":-1,
            "message":"Command Error"
            }
        }
        */
        
        JSONObject jresponse = new JSONObject();
        
        try {
            
            jresponse.put("jsonrpc","2.0");
            
            jresponse.put("error", jerror = new JSONObject());
            
            jerror.put("code",-1);
            
            jerror.put("message", message);

            this.message = message;
            
        } catch (JSONException e) {
            
        }
        return jresponse.toString();

    }
    
    
}
