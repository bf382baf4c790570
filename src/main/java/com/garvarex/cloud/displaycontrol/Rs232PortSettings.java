/*
 * Holds RS232 serial settings (baud rate, data bits, parity code, stop bits) and sends them to the
 * controller as a "CSpara" internal command. Values come from the persisted display settings, from
 * constructor arguments or from a string array. getPortParamsMCU reads the current settings back
 * from the controller and splits them into fields. The savePortParams overloads write values into
 * the display settings and then call UpdateGoAutoSwitchGoBinary; they do not send anything to the
 * port.
 */
package com.garvarex.cloud.displaycontrol;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.eventengine.EventProcessor;

public class Rs232PortSettings 
{
    /**
     * Serial line values sent by setPort; parityVal holds the code from convertParity (0 none, 1
     * odd, 2 even, -1 unrecognised).
     */
    int baudRate;
    int dataBits;
    int parityVal;
    int stopBit;
    
    /**
     * Trimmed reply from the last setPort call; empty until one runs.
     */
    String response = "";
    
    /**
     * Indexed by parity code in savePortParams(int...), so indexes 0, 1 and 2 map back to the
     * names convertParity accepts.
     */
    static final String[] parityArray = {"none","odd","even"};
    
    /**
     * Loads all four values from the persisted display settings and converts the stored parity
     * name to its code; no command is sent.
     */
    public Rs232PortSettings()
    {
            this.baudRate = Context.devicestate.displaySettings.getRsBaudRate();
            this.dataBits = Context.devicestate.displaySettings.getRsDataBits();
            this.parityVal = convertParity(Context.devicestate.displaySettings.getRsParity());
            this.stopBit = Context.devicestate.displaySettings.getRsStopBit();
    }
    
    public Rs232PortSettings(int baudRate, int dataBits, String parity_str, int stopBit)
    {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parityVal = convertParity(parity_str);
        this.stopBit = stopBit;
        this.response = "";
    }
    
     public String setPort()
    {
         // Example: 9600 baud, 8 data bits, parity "none" and 1 stop bit give "CSpara 9600,8,0,1".
         String strPort = String.format("CSpara %d,%d,%d,%d",this.baudRate,this.dataBits,this.parityVal,this.stopBit);
         Context.log.info("RS232 Port settings "+strPort);
         Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
         // Runs the command and keeps the trimmed reply in the response field as well as returning
         // it.
         response = cmdPort.execute(null, null).trim();
         Context.log.info("response = "+response);
         return response;
    }
     
    /**
     * Expects baud, data bits, parity name and stop bits at indexes 0 to 3. A non-numeric count
     * throws NumberFormatException, and fewer than four elements throw
     * ArrayIndexOutOfBoundsException, before any command is sent.
     */
    public String setPort(String[] params)
    {
        this.baudRate = Integer.parseInt(params[0]);
        this.dataBits = Integer.parseInt(params[1]);
        this.parityVal = convertParity(params[2]);
        this.stopBit = Integer.parseInt(params[3]);
        this.response = "";
                
        String strPort = String.format("CSpara %d,%d,%d,%d",this.baudRate,this.dataBits,this.parityVal,this.stopBit);
        Context.log.info("RS232 Port settings "+strPort);
        Command_InternalCommand cmdPort = new Command_InternalCommand(strPort);
        response = cmdPort.execute(null, null).trim();
        Context.log.info("response = "+response);
        return response;
    }
    
    /**
     * Matches none, odd or even in any letter case, giving 0, 1 or 2. Any other text yields -1,
     * and a null argument throws NullPointerException.
     */
    int convertParity(String parity_str)
    {
        int val = -1;
        if(parity_str.equalsIgnoreCase("none"))
        {
            val = 0;
        }
        else if(parity_str.equalsIgnoreCase("odd"))
        {
             val = 1;
        }
        else if(parity_str.equalsIgnoreCase("even"))
        {
            val = 2;
        }
        
        
        return val;
    }
    
    /**
     * @return the baudRate
     */
    public int getBaudRate() {
        return baudRate;
    }

    /**
     * @param baudRate the baudRate to set
     */
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    /**
     * @return the dataBits
     */
    public int getDataBits() {
        return dataBits;
    }

    /**
     * @param dataBits the dataBits to set
     */
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    /**
     * @return the stopBit
     */
    public int getStopBit() {
        return stopBit;
    }

    /**
     * @param stopBit the stopBit to set
     */
    public void setStopBit(int stopBit) {
        this.stopBit = stopBit;
    }

    /**
     * @return the parityVal
     */
    public int getParityVal() {
        return parityVal;
    }

    /**
     * @param parityVal the parityVal to set
     */
    public void setParityVal(int parityVal) {
        this.parityVal = parityVal;
    }

    /**
     * Queries the controller with "CSpara sta" and returns the comma-separated fields between '['
     * and ']'. For a reply like "ok [9600,8,0,1]", the result is {"9600","8","0","1"}.
     */
    public String[] getPortParamsMCU() 
    {
        Command_InternalCommand cmdPort = new Command_InternalCommand("CSpara sta");
        String response = cmdPort.execute(null, null).trim();
        EventProcessor.rs232LogOut("Current RS232 Port settings: response = "+response);
        // first is never below 0, because a missing '[' makes it 0. Only a missing ']' skips the
        // substring, and then the whole trimmed reply is split.
        int first = response.indexOf('[') + 1;
        int last = response.indexOf(']'); 

        if(first > -1 && last > -1)
        {
            response = response.substring(first, last);
        }
        
        EventProcessor.rs232LogOut("Parsed RS232 Port settings: response = "+response);
        String params[] = response.split(",");
        
        return params;
    }

    /**
     * Stores parity as a name, then pushes the stored settings out with
     * UpdateGoAutoSwitchGoBinary.
     */
    public void savePortParams(int baudRate, int dataBits, String parityStr, int stopBit) 
    {
        Context.devicestate.displaySettings.setRsBaudRate(baudRate);
        Context.devicestate.displaySettings.setRsDataBits(dataBits);
        Context.devicestate.displaySettings.setRsParity(parityStr);
        Context.devicestate.displaySettings.setRsStopBit(stopBit);
        
        // Write values into Go Binary
        EventProcessor.UpdateGoAutoSwitchGoBinary();
        
    }
    
    public void savePortParams(int baudRate, int dataBits, int parity, int stopBit) 
    {
        Context.devicestate.displaySettings.setRsBaudRate(baudRate);
        Context.devicestate.displaySettings.setRsDataBits(dataBits);
        // A parity outside 0 to 2 throws ArrayIndexOutOfBoundsException. By then the baud rate and
        // data bits are already stored, and the binary is not updated.
        Context.devicestate.displaySettings.setRsParity(parityArray[parity]);
        Context.devicestate.displaySettings.setRsStopBit(stopBit);
        
        // Write values into Go Binary
        EventProcessor.UpdateGoAutoSwitchGoBinary();
        
    }
        
}
