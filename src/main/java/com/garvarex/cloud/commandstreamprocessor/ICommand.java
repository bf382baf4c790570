/*
 * Contract for stream commands: name, description, fingerprint and help text, plus execute
 * returning the formatted response.
 */
package com.garvarex.cloud.commandstreamprocessor;

public interface ICommand {
    
    public String getName();
    
    public String getDescription();
    
    public String getFingerprint();
    
    public String getHelp();
    
    public String execute(StreamContext context, String[] params);
    

}
