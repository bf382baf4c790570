/*
 * Validates and applies new serial settings (baud rate, data bits, parity, stop bit) for zone 1 or
 * zone 2. The static execute checks the values, stores them in the shared
 * Context.devicestate.displaySettings and triggers EventProcessor.UpdateGoAutoSwitchGoBinary. It
 * then sends a CSpara or HDBTCSpara internal command to the device. The instance execute parses
 * five string arguments, runs the same validation, and reports success or failure in HUMAN or JSON
 * form.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Command_Zone_PortSetup implements ICommand {

    /**
     * The only accepted baud rates; validateIntParams rejects anything not listed, such as 4800 or
     * 230400.
     */
    final static int[] baudRateArray = {9600,14400,19200,38400,57600,115200};
    /**
     * Indexed by the numeric parity argument: 0 maps to "none", 1 to "odd" and 2 to "even". The
     * text form is what displaySettings stores.
     */
    final static String[] parityArray = {"none","odd","even"};
    
    public Command_Zone_PortSetup() { 
    }
    
    @Override
    public String getName() {
        return "Zone:PortSetup";
    }

    @Override
    public String getDescription() {
        return "Set up a port for Zone1 or Zone2";
    }
    
    @Override
    public String getFingerprint() {
        return "Zone:PortSetup <zone> <baudrate> <databits> <parity> <stopbit>";
    }

    @Override
    public String getHelp() {
        
        StringBuffer sb = new StringBuffer();

        sb.append("Zone:PortSetup <zone - 1 or 2>\n");
        sb.append("               <baudrate - 9600 up>\n");
        sb.append("               <databits - 7 or 8>\n");
        sb.append("               <parity   - 0 (none)>\n");
        sb.append("                           1 (odd)>\n");
        sb.append("                           2 (even)>\n");
        sb.append("               <stopbit -  1 or 0>\n");
        sb.append("\n");
        
        return sb.toString();
    }


    /**
     * Validation must come first because updatePortParams indexes parityArray with parity, which
     * would throw for values outside 0 to 2. Example: zone 2, 115200, 8, 0, 1 stores parity "none"
     * and sends "HDBTCSpara 115200,8,0,1".
     */
    public static boolean execute(int zone, int baudRate, int dataBits, int parity, int stopBit) {
        
        boolean retVal = false;
        
        if (validateIntParams(zone,baudRate, dataBits, parity,stopBit) == false)
            return false;
        
        // Device state is updated before the command is sent. The reply in resp does not affect
        // what is stored or returned.
        updatePortParams(zone,baudRate, dataBits, parity,stopBit);
        
        String strPort = "";
	    
                
        switch (zone) {

            case 1: {
                
                strPort = String.format("CSpara %d,%d,%d,%d", 
                
	                   baudRate,
	                   dataBits, 
	                   parity, 
	                   stopBit
	            );
	            
                break;
            }
            case 2: {
                
                strPort = String.format("HDBTCSpara %d,%d,%d,%d", 
	                
	                   baudRate,
	                   dataBits, 
	                   parity, 
	                   stopBit
	            );
	            break;
            }
        }
        
        // Send external command ...
        
        Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
        String resp = cmdPort.execute(null,null).trim();
	   
	
	
	    return retVal;
    }
    
    
    public String execute(StreamContext context, String[] params) {
	    String result = ""; 
        boolean retval = true;
        
        // A wrong count sets the error text and falls through; the five-argument block is then
        // skipped. Null params returns an empty string.
        if ((params != null) && (params.length != 5) ) {

            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = "Incorrect number of parameters";
            }
            else {

                JsonErrObject jsonErr = new JsonErrObject();
                result = jsonErr.getResponse("Incorrect number of parameters");
            }
        }
    
        if ((params != null) && (params.length == 5) ) {
    	    int value = 1;
    	    
            try {
                int zone = Integer.parseInt(params[0]);
                int baudRate = Integer.parseInt(params[1]);
                int dataBits = Integer.parseInt(params[2]);
                int parity = Integer.parseInt(params[3]);
                int stopBit = Integer.parseInt(params[4]);
                
                // Validation runs here and again inside the static execute. retval reflects only
                // parsing and validation, not the static call's return value or the device reply.
                if (validateIntParams(zone,baudRate, dataBits, parity,stopBit))
                    execute(zone,baudRate, dataBits, parity,stopBit);

                else
                    retval = false;
            	
	        } catch (NumberFormatException e) {
	            // Any non-numeric argument, such as "fast" for the baud rate, fails the whole
	            // command before anything is changed.
	            retval = false;
	        }


            if ( context.mode_output == StreamContext.OutputMode.HUMAN) {
                result = retval?"Success":"Command Failed";
            }
            else if ( context.mode_output == StreamContext.OutputMode.JSON) {
                               
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                
                jobj.put("result", jresult);

                // JSON output is {"result":{"success":true}} or false. Output modes other than
                // HUMAN and JSON leave result empty.
                jresult.put("success", retval);
                
                if (context.pretty)
                    result = jobj.toString(3);
                else
                    result = jobj.toString();
		    }
        }
        
        return result;
    }
    
    
    /**
     * Accepts only zone 1 or 2, a baud rate listed in baudRateArray, data bits 7 or 8, parity 0 to
     * 2 and stop bit 0 or 1. For example, stop bit 2 or data bits 9 fails.
     */
    private static boolean validateIntParams(int zone, int baudRate, int dataBits, int parity, int stopBit) { 
        
        if ((zone !=1) && (zone !=2))
            return false;
            
        // The array is copied into a list so that indexOf can test membership; -1 means the rate
        // is not listed.
        List<Integer> bauds = new ArrayList<Integer>();

        for (int i=0; i<baudRateArray.length; i++ )
            bauds.add(baudRateArray[i]);
        
        if (-1 == bauds.indexOf(baudRate))
            return false;
        
        if ((dataBits !=7) && (dataBits !=8))
            return false;

        if ((parity < 0) || (parity > 2))
            return false;

        if ((stopBit !=0) && (stopBit !=1))
            return false;
        
        return true;
    }

    /**
     * Zone 1 writes the Rs fields and any other zone writes the Hdbt fields of the shared
     * displaySettings; callers pass only validated values. Both branches trigger
     * EventProcessor.UpdateGoAutoSwitchGoBinary after the writes, then log the values read back,
     * for example "HDBT Port settings 115200 8 none 1".
     */
    private static void updatePortParams(int zone, int baudRate, int dataBits, int parity, int stopBit) {
        
    	String parityStr = Command_Zone_PortSetup.parityArray[parity];
    	
    	String logStr = "";
        
        if (zone == 1) {
            
            Context.devicestate.displaySettings.setRsBaudRate(baudRate);
            Context.devicestate.displaySettings.setRsDataBits(dataBits);
            Context.devicestate.displaySettings.setRsParity(Command_Zone_PortSetup.parityArray[parity]);
            Context.devicestate.displaySettings.setRsStopBit(stopBit);
            
            com.garvarex.cloud.eventengine.EventProcessor.UpdateGoAutoSwitchGoBinary();
            
            logStr = String.format("Local RS232 Port settings %d %d %s %d", 
                    Context.devicestate.displaySettings.getRsBaudRate(),
                    
                    Context.devicestate.displaySettings.getRsDataBits(),
                    Context.devicestate.displaySettings.getRsParity(),
                    Context.devicestate.displaySettings.getRsStopBit());
                    
        }
        else {
            
            Context.devicestate.displaySettings.setHdbtBaudRate(baudRate);
            Context.devicestate.displaySettings.setHdbtDataBits(dataBits);
            Context.devicestate.displaySettings.setHdbtParity(Command_Zone_PortSetup.parityArray[parity]); 
            Context.devicestate.displaySettings.setHdbtStopBit(stopBit);
            
            com.garvarex.cloud.eventengine.EventProcessor.UpdateGoAutoSwitchGoBinary();
            
            logStr = String.format("HDBT Port settings %d %d %s %d", 
                    Context.devicestate.displaySettings.getHdbtBaudRate(),
                    
                    Context.devicestate.displaySettings.getHdbtDataBits(),
                    Context.devicestate.displaySettings.getHdbtParity(),
                    Context.devicestate.displaySettings.getHdbtStopBit());
        }
        
        Context.log.info(logStr);
        
    }


    
    
}
