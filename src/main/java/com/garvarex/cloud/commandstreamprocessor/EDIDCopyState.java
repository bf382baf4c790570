/*
 * Holds one response string, empty by default, that can be set at construction or later and read
 * back.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class EDIDCopyState {
    
    
    
    String respStr = "";
    
    public EDIDCopyState() {}

    public EDIDCopyState(String str) {
        respStr = str;
    }
    
    public void setResponse(String str) {
        respStr = str;
    }
    
    public String getResponse() {
        return respStr;
    }

}
