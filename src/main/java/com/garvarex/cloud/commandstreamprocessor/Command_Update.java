/*
 * Validates a single "mcu" argument and turns it into an internal "update <value>" command that is
 * fired without waiting for a reply. The static execute does the same for callers that already
 * hold the value.
 */
package com.garvarex.cloud.commandstreamprocessor;

public class Command_Update implements ICommand {
    
    public Command_Update() {}
    
    public String getName() {
        return "Update";
    }

    public String getDescription() {
        return "Put system in a state so it can update the MCU firmware";
    }
    
    @Override
    public String getFingerprint() {
        return "Update <mcu>";
    }

    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Update <system>\n");
        sb.append("    system = mcu");
        String help = sb.toString();
        return help;
    }

    /**
     * Does nothing unless value equals "mcu", ignoring case. The value keeps its own case, so
     * "MCU" becomes "update MCU".
     */
    public static void execute(String value) {
        if ((value != null) && (value.equalsIgnoreCase("mcu"))) {
            String newcommand = String.format("update %s", value);
            Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
            com1.setWaitForResponse(false);
            com1.execute(null,null); 
        }
    }
    
    /**
     * Returns an empty string on success, and also when params is null or does not hold exactly
     * one entry. Only a single wrong argument yields "Command FAILED".
     */
    public String execute(StreamContext context, String[] params) {
        
        String result = "";
        
        if ((params != null) && (params.length == 1)) {
            
            String value = "";
            boolean valid = true;
            
            try {
                
                if (valid) {
                    value = params[0];
                    if ((value!=null) && (value.equalsIgnoreCase("mcu"))) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                }
                
                if (valid) {
                    String newcommand = String.format("update %s", value);
                    Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
                    // The text returned by com1.execute is ignored, so success here means only
                    // that the command was issued.
                    com1.setWaitForResponse(false);
                    com1.execute(null,null); 
                    
                } else {
                    result = "Command FAILED";
                }

            } catch (NumberFormatException e) {
                result = String.format("Invalid Parameter");
            }
        } 
        
        return result;
    }

}
