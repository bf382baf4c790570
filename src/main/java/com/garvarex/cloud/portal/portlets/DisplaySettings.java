/*
 * Reads and writes the display-control settings through one shared instance. Most values live in
 * the key-value store in Context.dictionary, while matrix and power state live in
 * Context.devicestate. Each dictionary getter checks ExistNode first. It then either returns a
 * hard-coded default, or, for a few keys, writes the default so the key exists before reading it
 * back. Most dictionary setters write the value and call Updategolang; the devicestate setters and
 * two flag setters do not. Matrix source and output codes are translated between integers and
 * display names in both directions.
 */
package com.garvarex.cloud.portal.portlets;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.eventengine.EventProcessor;

/**
 * The private constructor makes INSTANCE the only object, so every caller shares the mutable zone
 * fields below.
 */
public class DisplaySettings {
    private DisplaySettings() {
    }
    // Pushes the changed settings to the Go auto-switch binary
    private void Updategolang(){
        EventProcessor.UpdateGoAutoSwitchGoBinary();
    }
    /**
     * Created eagerly when the class loads; callers reach every setting through this single
     * instance.
     */
    public static final  DisplaySettings INSTANCE=new DisplaySettings();
    /**
     * Keys are slash-separated paths into Context.dictionary. All but internalCmdEnabledKey share
     * the prefix returned by getDisplaySettingsKey. This is the only key field that is public; the
     * rest are package-private.
     */
    public final  String autoPowerOffKey="features/display/settings/pw_auto_on";
    final String powerButtonLockKey="features/display/settings/pw_button_lock";
    final String relayMomentaryKey="features/display/settings/relay_momentary_lock";
    final String triggerPwrOnKey="features/display/settings/trigger_pwrOn_lock";
    final String triggerPwrOffKey="features/display/settings/trigger_pwrOff_lock";
    final String cooldownTimeKey="features/display/settings/cool_down_time";
    final String warmupTimeKey="features/display/settings/warm_up_time";
    final String autoPowerOffTimeKey="features/display/settings/auto_pw_off_time";
    final String fallbackTimeKey="features/display/settings/fallback_time";
    final String controlTypeKey="features/display/settings/controltype";
    final String feedbackVerKey="features/display/settings/feedbackverify";
    final String displayModeKey="features/display/settings/displaymode";
    final String volumeMuteKey="features/display/settings/volume_mute";
    final String ipAddrKey="features/display/settings/ipaddr";
    final String ipPortKey="features/display/settings/ipport";
    final String rsBaudRateKey="features/display/settings/bauderate";
    final String rsParityKey="features/display/settings/parity";
    final String rsStopBitKey="features/display/settings/stopbit";
    final String rsDataBitsKey="features/display/settings/databits";
    final String rsFlowCtrlKey="features/display/settings/flowctrl";
    final String hdbtBaudRateKey="features/display/settings/hdbt_bauderate";
    final String hdbtParityKey="features/display/settings/hdbt_parity";
    final String hdbtStopBitKey="features/display/settings/hdbt_stopbit";
    final String hdbtDataBitsKey="features/display/settings/hdbt_databits";
    final String hdbtFlowCtrlKey="features/display/settings/hdbt_flowctrl";
    final String lastCmdPowerOnKey="features/display/settings/poweron_cmd";
    final String lastCmdPowerOffKey="features/display/settings/poweroff_cmd";
    final String lastCmdVolUpKey="features/display/settings/volumeup_cmd";
    final String lastCmdVolDownKey="features/display/settings/volumedown_cmd";
    final String lastCmdMuteKey="features/display/settings/mute_cmd";
    /**
     * The two zone keys end in the bare digits 1 and 2 under the settings path.
     */
    final String rs232Zone1Key="features/display/settings/1";
    final String rs232Zone2Key="features/display/settings/2";
    final String internalCmdEnabledKey="features/display/ice";
    /**
     * Defaults returned or written when a key is missing. A default is only stored when a setter
     * or one of the write-on-read getters runs.
     */
    final boolean defInternalCmdEnabled=false;
    final boolean defPowerLockState=false;
    final String defControlType="IP";
    final String defDisplayMode="DispSW AVON";
    final String defVolumeMute="IP";
    final int defCooldownTime=15;
    final int defWarmupTime=15;
    final int defAutoOffTime=15;
    final int defFallbackime=5;
    final String defIpAddr="";
    final int defPort=23;
    final int defRsBaudeRate=9600;
    final String defRsParity="none";
    final int defRsStopBit=1;
    final String defRsFlowCtrl="0";
    final int defRsDataBits=8;
    final int defHdbtBaudeRate=9600;
    final String defHdbtParity="none";
    final int defHdbtStopBit=1;
    final String defHdbtFlowCtrl="0";
    final int defHdbtDataBits=8;
    /**
     * Unlike the defaults above, these are not final. setZone1Flag and setZone2Flag overwrite the
     * two zone fields alongside the store, so they hold the last value set through this instance.
     */
    boolean defZone1Flag=false;
    boolean defZone2Flag=false;
    boolean defLastDisplayPowerState=true;
    final String defCmd="";
    public boolean getAutoPowerOffFlag(){
        // A missing key reads as false without writing anything, so the store stays unchanged and
        // no update is pushed.
        if(Context.dictionary.ExistNode(autoPowerOffKey)){
            return Context.dictionary.GetBoolean(autoPowerOffKey);
        }
        return false;
    }
    public void setAutoPowerOffFlag(boolean flag){
        Context.dictionary.WriteBoolean(autoPowerOffKey,flag);
        Updategolang();
    }
    public boolean getPowerButtonLockFlag(){
        // Write-on-read: a missing key is first stored as false through the setter, which also
        // triggers Updategolang. The first read on a fresh store therefore has a side effect;
        // later reads go straight to GetBoolean.
        if(!Context.dictionary.ExistNode(powerButtonLockKey)){
            setPowerButtonLockFlag(defPowerLockState);
        }
        return Context.dictionary.GetBoolean(powerButtonLockKey);
    }
    public void setPowerButtonLockFlag(boolean flag){
        Context.dictionary.WriteBoolean(powerButtonLockKey,flag);
        Updategolang();
    }

    public int getMatrixModeFlag(){
        // Matrix mode is kept in Context.devicestate rather than the dictionary, and setMatrixMode
        // does not call Updategolang.
        return  Context.devicestate.GetMatrixMode();
    }
    public void setMatrixMode(int mode){
        Context.devicestate.SetMatrixMode(mode);
    }

    public boolean getRelayMomentaryFlag(){
        // Same write-on-read pattern as the power button lock, reusing defPowerLockState, so a
        // missing key is stored as false before being read.
        if(!Context.dictionary.ExistNode(relayMomentaryKey)){
            setRelayMomentaryFlag(defPowerLockState);
        }
        return Context.dictionary.GetBoolean(relayMomentaryKey);
    }
    public void setRelayMomentaryFlag(boolean flag){
        Context.dictionary.WriteBoolean(relayMomentaryKey,flag);
        Updategolang();
    }
    public int getCooldownTime(){
        // A missing key returns defCooldownTime, 15, without storing it.
        if(Context.dictionary.ExistNode(cooldownTimeKey)){
            return Context.dictionary.GetInt(cooldownTimeKey);
        }
        return defCooldownTime;
    }
    public void setCooldownTime(int value){
        // The value is stored as given with no range check, so zero or negative times are kept.
        Context.dictionary.WriteInt(cooldownTimeKey,value);
        Updategolang();
    }

    public String  getMatrixStaticSource()
    {

        // Codes 0 to 4 map to names; any other code, such as -1 or 5, leaves "None". For example,
        // a stored 2 yields "HDMI 3".
        int input=Context.devicestate.GetMatrixStaticSource();
        String inputName = "None";

        switch (input){
            case 0:
                inputName = "USB-C";
                break;
            case 1:
                inputName = "Display Port";
                break;
            case 2:
                inputName = "HDMI 3";
                break;
            case 3:
                inputName = "HDMI 4";
                break;
            case 4:
                inputName = "BYOD";
                break;
        }
        return  inputName;
    }

    // Unknown names, including "BYOD", map to source 4
    public void setMatrixStaticSource(String value){
        // Names must match exactly, case included, so "hdmi 3" falls to the default 4. Passing
        // back the getter's "None" therefore stores 4. A null value throws NullPointerException
        // from the string switch.
        int staticSource = 4;
        switch (value){
            case "USB-C":
                staticSource = 0;
                break;
            case "Display Port":
                staticSource = 1;
                break;
            case "HDMI 3":
                staticSource = 2;
                break;
            case "HDMI 4":
                staticSource = 3;
                break;
        }
        Context.devicestate.SetMatrixStaticSource(staticSource);
    }



    public String getMatrixStaticOutput()
    {
        // 0 gives "HDBaseT", 1 gives "HDMI", and any other code gives "None".
        int output=Context.devicestate.GetMatrixStaticOutput();
        String outputName = "None";
        switch (output){
            case 0:
                outputName = "HDBaseT";
                break;
            case 1:
                outputName = "HDMI";
                break;
        }
        return outputName;
    }


    public void setMatrixStaticOutput(String value){
        // Unmatched names, including the getter's "None", store 0, the same code as "HDBaseT". A
        // null value throws NullPointerException from the string switch.
        int output = 0;
        switch (value) {
            case "HDBaseT":
                output = 0;
                break;
            case "HDMI":
                output = 1;
                break;
        }
        Context.devicestate.SetMatrixStaticOutput(output);
    }



    /**
     * Returns a boxed Boolean; when the key is missing, the literal false is autoboxed.
     */
    public Boolean getTriggerPwrOn(){
        if(Context.dictionary.ExistNode(triggerPwrOnKey)){
            return Context.dictionary.GetBoolean(triggerPwrOnKey);
        }
        return false;
    }
    public void setTriggerPwrOn(Boolean value){
        Context.dictionary.WriteBoolean(triggerPwrOnKey,value);
        Updategolang();
    }

    public Boolean getTriggerPwrOff(){
        if(Context.dictionary.ExistNode(triggerPwrOffKey)){
            return Context.dictionary.GetBoolean(triggerPwrOffKey);
        }
        return false;
    }
    public void setTriggerPwrOff(Boolean value){
        Context.dictionary.WriteBoolean(triggerPwrOffKey,value);
        Updategolang();
    }

    public int getWarmupTime(){
        // A missing key returns defWarmupTime, 15, without storing it.
        if(Context.dictionary.ExistNode(warmupTimeKey)){
            return Context.dictionary.GetInt(warmupTimeKey);
        }
        return defWarmupTime;
    }
    public void setWarmupTime(int value){
        Context.dictionary.WriteInt(warmupTimeKey,value);
        Updategolang();
    }

    public int getAutoPowerOffTime(){
        // A missing key returns defAutoOffTime, 15, independently of whether the auto power off
        // flag is set.
        if(Context.dictionary.ExistNode(autoPowerOffTimeKey)){
            return Context.dictionary.GetInt(autoPowerOffTimeKey);
        }
        return defAutoOffTime;
    }
    public void setAutoPowerOffTime(int value){
        Context.dictionary.WriteInt(autoPowerOffTimeKey,value);
        Updategolang();
    }
    public int getFallbackTime(){
        // A missing key returns defFallbackime, 5.
        if(Context.dictionary.ExistNode(fallbackTimeKey)){
            return Context.dictionary.GetInt(fallbackTimeKey);
        }
        return defFallbackime;
    }
    public void setFallbackTime(int value){
        Context.dictionary.WriteInt(fallbackTimeKey,value);
        Updategolang();
    }
    public String getControlType(){
        // The stored string is returned as is, with no check against known control types; the
        // default is "IP".
        if(Context.dictionary.ExistNode(controlTypeKey)){
            return Context.dictionary.GetNode(controlTypeKey);
        }
        return defControlType;
    }
    public void setControlType(String value){
        // Any string is accepted and stored, and getControlType returns it unchanged.
        Context.dictionary.WriteNode(controlTypeKey,value);
        Updategolang();
    }
    public boolean getFeedbackVerFlag(){
        if(Context.dictionary.ExistNode(feedbackVerKey)){
            return Context.dictionary.GetBoolean(feedbackVerKey);
        }
        return false;
    }
    public void setFeedbackVerFlag(boolean flag){
        // Writes without calling Updategolang, so this setter does not push the change to the Go
        // binary.
        Context.dictionary.WriteBoolean(feedbackVerKey,flag);
    }
    public String getDisplayMode(){
        // A missing key returns "DispSW AVON" without storing it.
        if(Context.dictionary.ExistNode(displayModeKey)){
            return Context.dictionary.GetNode(displayModeKey);
        }
        return defDisplayMode;
    }
    public void setDisplayMode(String value){
        Context.dictionary.WriteNode(displayModeKey,value);
        Updategolang();
    }
    public String getVolumeMute(){
        // Write-on-read: a missing key is stored as "IP" and pushed through setVolumeMute before
        // GetNode reads it back.
        if(!Context.dictionary.ExistNode(volumeMuteKey)){
            setVolumeMute(defVolumeMute);
        }
        return Context.dictionary.GetNode(volumeMuteKey);
    }
    public void setVolumeMute(String value){
        Context.dictionary.WriteNode(volumeMuteKey,value);
        Updategolang();
    }
    public String getIpAddr(){
        // A missing key yields defIpAddr, an empty string rather than null.
        if(Context.dictionary.ExistNode(ipAddrKey)){
            return Context.dictionary.GetNode(ipAddrKey);
        }
        return defIpAddr;
    }
    public void setIpAddr(String value){
        Context.dictionary.WriteNode(ipAddrKey,value);
        Updategolang();
    }
    public int getIpPort(){
        // A missing key returns defPort, 23.
        if(Context.dictionary.ExistNode(ipPortKey)){
            return Context.dictionary.GetInt(ipPortKey);
        }
        return defPort;
    }
    public boolean setIpPort(int value){
        // Here Updategolang runs before the write. The method returns WriteInt's boolean result,
        // which makes it the only setter in this class that reports one.
        Updategolang();
        return Context.dictionary.WriteInt(ipPortKey,value);
    }
    public int getRsBaudRate(){
        // Serial defaults are 9600 baud, 8 data bits, parity "none", 1 stop bit and flow control
        // "0". Each is returned without being stored.
        if(Context.dictionary.ExistNode(rsBaudRateKey)){
            return Context.dictionary.GetInt(rsBaudRateKey);
        }
        return defRsBaudeRate;
    }
    public void setRsBaudRate(int value){
        Context.dictionary.WriteInt(rsBaudRateKey,value);
        Updategolang();
    }
    public String getRsParity(){
        if(Context.dictionary.ExistNode(rsParityKey)){
            return Context.dictionary.GetNode(rsParityKey);
        }
        return defRsParity;
    }
    public void setRsParity(String value){
        Context.dictionary.WriteNode(rsParityKey,value);
        Updategolang();
    }

    public int getRsStopBit(){
        if(Context.dictionary.ExistNode(rsStopBitKey)){
            return Context.dictionary.GetInt(rsStopBitKey);
        }
        return defRsStopBit;
    }
    public void setRsStopBit(int value){
        Context.dictionary.WriteInt(rsStopBitKey,value);
        Updategolang();
    }
    public String getRsFlowCtrl(){
        if(Context.dictionary.ExistNode(rsFlowCtrlKey)){
            return Context.dictionary.GetNode(rsFlowCtrlKey);
        }
        return defRsFlowCtrl;
    }
    public void setRsFlowCtrl(String value){
        Context.dictionary.WriteNode(rsFlowCtrlKey,value);
        Updategolang();
    }
    public int getRsDataBits(){
        if(Context.dictionary.ExistNode(rsDataBitsKey)){
            return Context.dictionary.GetInt(rsDataBitsKey);
        }
        return defRsDataBits;
    }
    public void setRsDataBits(int value){
        Context.dictionary.WriteInt(rsDataBitsKey,value);
        Updategolang();
    }
    public String getCmdPowerOn(){
        // All five command getters fall back to the same empty defCmd, so a missing command and an
        // empty stored command read alike.
        if(Context.dictionary.ExistNode(lastCmdPowerOnKey)){
            return Context.dictionary.GetNode(lastCmdPowerOnKey);
        }
        return defCmd;
    }
    public void setCmdPowerOn(String value){
        Context.dictionary.WriteNode(lastCmdPowerOnKey,value);
        Updategolang();
    }
    public String getCmdPowerOff(){
        if(Context.dictionary.ExistNode(lastCmdPowerOffKey)){
            return Context.dictionary.GetNode(lastCmdPowerOffKey);
        }
        return defCmd;
    }
    public void setCmdPowerOff(String value){
        Context.dictionary.WriteNode(lastCmdPowerOffKey,value);
        Updategolang();
    }
    public String getCmdVolumePlus(){
        if(Context.dictionary.ExistNode(lastCmdVolUpKey)){
            return Context.dictionary.GetNode(lastCmdVolUpKey);
        }
        return defCmd;
    }
    public void setCmdVolumePlus(String value){
        Context.dictionary.WriteNode(lastCmdVolUpKey,value);
        Updategolang();
    }
    public String getCmdVolumeMinus(){
        if(Context.dictionary.ExistNode(lastCmdVolDownKey)){
            return Context.dictionary.GetNode(lastCmdVolDownKey);
        }
        return defCmd;
    }
    public void setCmdVolumeMinus(String value){
        Context.dictionary.WriteNode(lastCmdVolDownKey,value);
        Updategolang();
    }
    public String getCmdMute(){
        if(Context.dictionary.ExistNode(lastCmdMuteKey)){
            return Context.dictionary.GetNode(lastCmdMuteKey);
        }
        return defCmd;
    }
    public void setCmdMute(String value){
        Context.dictionary.WriteNode(lastCmdMuteKey,value);
        Updategolang();
    }

    public boolean getZone1Flag(){
        // A missing zone 1 key reads as false.
        if(Context.dictionary.ExistNode(rs232Zone1Key)){
            return Context.dictionary.GetBoolean(rs232Zone1Key);
        }
        return false;
    }
    public void setZone1Flag(boolean flag){
        // Keeps defZone1Flag in step with the value written, then writes the key and pushes the
        // update.
        defZone1Flag=flag;
        Context.dictionary.WriteBoolean(rs232Zone1Key,flag);
        Updategolang();
    }
    public void setZone2Flag(boolean flag){
        // Mirrors setZone1Flag for zone 2, updating defZone2Flag before writing.
        defZone2Flag=flag;
        Context.dictionary.WriteBoolean(rs232Zone2Key,flag);
        Updategolang();
    }
    public boolean getZone2Flag(){
        // A missing zone 2 key reads as true, not defZone2Flag. A fresh store therefore reports
        // zone 1 off and zone 2 on.
        if(Context.dictionary.ExistNode(rs232Zone2Key)){
            return Context.dictionary.GetBoolean(rs232Zone2Key);
        }
        return true;
    }
    public boolean getLastDispalayPowerState(){
      // Power state is held by Context.devicestate. Neither accessor calls Updategolang, and
      // defLastDisplayPowerState is not consulted.
      return  Context.devicestate.GetDisplayState();
    }
    public void setLastDispalayPowerState(boolean state){
		Context.devicestate.SetDisplayState(state);
    }
    public int getHdbtBaudRate(){
        // HDBaseT link defaults mirror the serial ones: 9600 baud, 8 data bits, parity "none", 1
        // stop bit and flow control "0".
        if(Context.dictionary.ExistNode(hdbtBaudRateKey)){
            return Context.dictionary.GetInt(hdbtBaudRateKey);
        }
        return defHdbtBaudeRate;
    }
    public void setHdbtBaudRate(int value){
        Context.dictionary.WriteInt(hdbtBaudRateKey,value);
        Updategolang();
    }
    public String getHdbtParity(){
        if(Context.dictionary.ExistNode(hdbtParityKey)){
            return Context.dictionary.GetNode(hdbtParityKey);
        }
        return defHdbtParity;
    }
    public void setHdbtParity(String value){
        Context.dictionary.WriteNode(hdbtParityKey,value);
        Updategolang();
    }

    public int getHdbtStopBit(){
        if(Context.dictionary.ExistNode(hdbtStopBitKey)){
            return Context.dictionary.GetInt(hdbtStopBitKey);
        }
        return defHdbtStopBit;
    }
    public void setHdbtStopBit(int value){
        Context.dictionary.WriteInt(hdbtStopBitKey,value);
        Updategolang();
    }
    public String getHdbtFlowCtrl(){
        if(Context.dictionary.ExistNode(hdbtFlowCtrlKey)){
            return Context.dictionary.GetNode(hdbtFlowCtrlKey);
        }
        return defHdbtFlowCtrl;
    }
    public void setHdbtFlowCtrl(String value){
        Context.dictionary.WriteNode(hdbtFlowCtrlKey,value);
        Updategolang();
    }
    public int getHdbtDataBits(){
        if(Context.dictionary.ExistNode(hdbtDataBitsKey)){
            return Context.dictionary.GetInt(hdbtDataBitsKey);
        }
        return defHdbtDataBits;
    }
    public void setHdbtDataBits(int value){
        Context.dictionary.WriteInt(hdbtDataBitsKey,value);
        Updategolang();
    }

    public String getDisplaySettingsKey(){
        // Returns the shared prefix as a literal rather than deriving it from the key fields, so
        // editing those fields does not change this value.
        return "features/display/settings";
    }


    public boolean getInternalCmdFlag(){
        // This key sits outside the settings prefix; a missing key returns defInternalCmdEnabled,
        // false.
        if(Context.dictionary.ExistNode(internalCmdEnabledKey)){
            return Context.dictionary.GetBoolean(internalCmdEnabledKey);
        }
        return defInternalCmdEnabled;
    }
    public void setInternalCmdFlag(boolean flag){
        // Like setFeedbackVerFlag, this writes the store without calling Updategolang.
        Context.dictionary.WriteBoolean(internalCmdEnabledKey,flag);
    }




}
