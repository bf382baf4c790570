/*
 * Sends a raw command string over UDP to the slave device for zone 1 or zone 2. The instance
 * execute checks that two arguments were given and that the zone is 1 or 2. The static execute
 * then unescapes the command text, converts it to bytes and hands them to a zUDPSocketClient
 * addressed to the slave IP, on a port chosen by zone.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.eventengine.EventProcessor;
import com.garvarex.tools.zStrUtils;
import com.garvarex.tools.zUDPSocketClient;

import java.net.UnknownHostException;

import org.json.JSONObject;

public class Command_Zone_SendCmd implements ICommand {

    static final int delay = 100;
    
    public Command_Zone_SendCmd() { 
    }
    
    @Override
    public String getName() {
        return "Zone:SendCmd";
    }

    @Override
    public String getDescription() {
        return "Send a command over Zone1 or Zone2";
    }
    
    @Override
    public String getFingerprint() {
        return "Zone:SendCmd <zone> <command>";
    }

    @Override
    public String getHelp() {
        
        StringBuffer sb = new StringBuffer();

        sb.append("Zone:SendCmd <zone - 1 or 2>\n");
        sb.append("             <command>\n");
        sb.append("\n");
        
        return sb.toString();
    }


    /**
     * Returns true once the socket client is started, and false when an UnknownHostException is
     * caught. No reply is awaited.
     */
    public static boolean execute(int zone, String command) {
        
        boolean retVal = false;

		byte[] commandBytes;
	    int port = 0;

        EventProcessor.rs232LogOut("Original command = " + command);
		
		String unescCommand = zStrUtils.unescapeCString(command);
		
		commandBytes = new byte[unescCommand.length()];
		
		// Each char is cast to a byte, keeping only its low 8 bits, so there is one byte per char.
		// For example, U+00E9 becomes 0xE9 and U+20AC becomes 0xAC.
		for (int i=0; i<unescCommand.length(); i++) {
			
			commandBytes[i] = (byte)unescCommand.charAt(i);
		}

		
		EventProcessor.rs232LogOut("Unescaped command = " + unescCommand);
		
		// Zone 1 uses UDP port 9001 and any other value uses 9002, so the zone must already be
		// validated.
		port = zone==1?9001:9002;
		
	    zUDPSocketClient udpSocket = null;
	    
		try {
			udpSocket = new zUDPSocketClient(Context.devicestate.GetSlaveIPAddress(),port,commandBytes);
		} 
		catch (UnknownHostException e) {
			Context.log.info(e.getMessage());
			return retVal;
		}
	     
	    udpSocket.Start();

	    Context.log.info("Command sent: "+unescCommand);

	    retVal = true;
	    
    	return retVal;
	}
    
    
    
    
    
    
    public String execute(StreamContext context, String[] params) {
	    String result = ""; 
        boolean retval = true;

        // A wrong count sets the error text and falls through; the two-argument block below is
        // then skipped. Null params returns an empty string.
        if ((params != null) && (params.length != 2) ) {

            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            }
            else {

                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }
    
        
        if ((params != null) && (params.length == 2) ) {

            try {
                
                int zone = Integer.parseInt(params[0]);

                // retval here is the static execute's own result, so an unresolvable slave address
                // reports failure.
                if (validateIntParams(zone))
                    retval = execute(zone,params[1]);
                else
                    retval = false;
            	
	        } catch (NumberFormatException e) {
	            retval = false;
	        }

            
            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = retval?"Success":"Command Failed";
            }
            else if ( context.mode_output == StreamContext.OutputMode.JSON) {
                               
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                
                jobj.put("result", jresult);

                jresult.put("success", retval);
                
                if (context.pretty)
                    result = jobj.toString(3);
                else
                    result = jobj.toString();
		    }
        }
        
        return result;
    }
    
    
    private static boolean validateIntParams(int zone) { 
        
        if ((zone !=1) && (zone !=2))
            return false;
        
        
        return true;
    }


    
    
}
