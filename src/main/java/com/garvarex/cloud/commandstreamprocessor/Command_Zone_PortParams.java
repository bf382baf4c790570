/*
 * Reads the current serial port settings of zone 1 or zone 2 by sending a status query as an
 * internal command, and returns the device reply. The instance execute parses the zone argument
 * and calls the static execute. For HUMAN output it prefixes the raw reply; for JSON output it
 * extracts the bracketed list through parseResponse and wraps it in a result object.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.eventengine.EventProcessor;

import org.json.JSONObject;

public class Command_Zone_PortParams implements ICommand {

    public Command_Zone_PortParams() { 
    }
    
    @Override
    public String getName() {
        return "Zone:PortParams";
    }

    @Override
    public String getDescription() {
        return "Return port settings for Zone1 or Zone2";
    }
    
    @Override
    public String getFingerprint() {
        return "Zone:PortParams <zone>";
    }

    @Override
    public String getHelp() {
        
        StringBuffer sb = new StringBuffer();

        sb.append("Zone:PortSetup <zone - 1 or 2>\n");
        sb.append("\n");
        sb.append("    returns:\n");
        sb.append("        Port params as [<baudrate>,<databits>,<parity>,<stopbit>]");
        sb.append("\n");
        
        return sb.toString();
    }

    
    
    /**
     * Zone 1 sends "CSpara sta" and zone 2 sends "HDBTCSpara sta"; any other zone returns an empty
     * string before any command is built. A trimmed reply ending in "Failed" also becomes an empty
     * string, so callers see empty text in both cases.
     */
    public static String execute(int zone) {
        
        boolean retVal = false;
        
        
        String strPort = "";
	    
                
        switch (zone) {

            case 1: {
                
                strPort = String.format("CSpara sta");
                              
                EventProcessor.rs232LogOut("RS232 Port settings "+strPort);
                
                break;
            }
            default: {
                return "";
            }
            case 2: {
                
                strPort = String.format("HDBTCSpara sta");
                
                EventProcessor.rs232LogOut("HDBT-RS232 Port settings "+strPort);
                
                break;
            }
        }
        
        // Send external command ...
        Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
        String resp = cmdPort.execute(null,null).trim();
	   	
	   	EventProcessor.rs232LogOut("response = " + resp);
	   	
	   	if (resp.endsWith("Failed")) {
	   	
	   	    resp = "";
	   	}

	   	return resp;
    }
    
    
    
    
    
    
    
    public String execute(StreamContext context, String[] params) {
	String result = ""; 
        boolean retval = true;

        
        // Overwritten by the parse before any output reads it, because a failed parse returns
        // early.
        int zone = 2;
        
        
        // A wrong count sets the error text but does not return; the next block is then skipped
        // because its length test fails, so this text is the result. A null params array gives an
        // empty string.
        if ((params != null) && (params.length != 1) ) {

            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            }
            else {

                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }
    
        if ((params != null) && (params.length == 1) ) {

            try {
                
                zone = Integer.parseInt(params[0]);    
            
                result = execute(zone);
                                
            } catch (NumberFormatException e) {
                retval = false;
                if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                    return "Invalid zone parameter";
                }
                return new JsonErrObject().getResponse("Invalid zone parameter");
            }

            // Set the response
            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                
                StringBuffer sb = new StringBuffer();
                
                sb.append("Port<baud rate, data bits, parity, stopbit> = ");
                sb.append(result);
                result = sb.toString();
            }
            else if ( context.mode_output == StreamContext.OutputMode.JSON) {
                               
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                JSONObject jparams = new JSONObject();
                JSONObject jaspect = new JSONObject();
                
                // Example: a reply such as "CSpara [9600,8,0,1]" yields {"9600","8","0","1"},
                // which is rebuilt as the string "[9600,8,0,1]" under result.params next to
                // result.zone.
                String[] portParams = parseResponse(result); 
                				
                // jresult is added before it is filled, but the JSON object keeps the reference,
                // so the zone and params put afterwards still appear in the output.
                jobj.put("result", jresult);
		    			
                if (portParams == null) {
                    return new JsonErrObject().getResponse("Invalid port settings response");
                }
                jresult.put("zone", zone);
                
                String str = String.format("[%s,%s,%s,%s]", 
                        portParams[0],
                        portParams[1],
                        portParams[2],
                        portParams[3]
                    );

                jresult.put("params", str); 
                
                // pretty selects an indent of three spaces per nesting level.
                if (context.pretty)
                    result = jobj.toString(3);
                else
                    result = jobj.toString();
		    }
            
        }
        
        return result;
    }
    
    /**
     * Returns the text between the first '[' and the first ']', split on commas; for example
     * "[115200,8,2,1]" gives four strings. The JSON branch reads indexes 0 to 3 of the result.
     */
    private String[] parseResponse(String in) { 
        int first,last;
                
        first = (int)in.indexOf('[')+1;
        last = (int)in.indexOf(']');
        
        if ((first > -1) && (last > -1)) {
            in = in.substring(first, last);
            
            EventProcessor.rs232LogOut("Parsed RS232 Port settings: response = " + in);
            return in.split(",");
        }
        return null;

    }
   
    
}
