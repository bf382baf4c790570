/*
 * Implements the Audio:Volume:Increase command, which raises the device master volume by a step of
 * 1 to 80 dB. The stream entry point parses an optional step, defaulting to 1, and hands it to the
 * static execute. That method reads the audio state from the shared device state, adds the step,
 * clamps the sum at 0 and writes the state back. The entry point then reads the master volume
 * again and reports it as plain text or JSON, depending on the stream's output mode.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

public class Command_Audio_Volume_Increase implements ICommand {

    @Override
    public String getName() {
        return "Audio:Volume:Increase";
    }

    @Override
    public String getDescription() {
        return "Increase audio volume by specified increment";
    }

    @Override
    public String getFingerprint() {
        return "Audio:Volume:Increase <[1 - 80]>";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Audio:Volume:Increase <increment>"); sb.append("\n");
        sb.append("    increment:"); sb.append("\n");
        sb.append("        from 1 to 80 [db]");
        help = sb.toString();
        return help;
    }
    
    /**
     * Returns false without touching device state when the step is outside 1 to 80, and true
     * otherwise. The step is added to the current master volume: with a volume of -10 and a step
     * of 5 the new volume is -5, while a step of 15 gives -10+15=5, which the cap turns into 0.
     */
    public static boolean execute(int increment) {
        boolean retval = false;
        String result = "";
        if (increment >= 1 && increment <= 80) {
            int inc = increment;
            DeviceState.Audio audio = Context.devicestate.GetAudio();
            // volume is capped at 0 dB
            audio.mastervolume = Math.min(0, audio.mastervolume + inc);
            // SetAudio is called with the edited audio object so that the device state receives
            // the new master volume.
            Context.devicestate.SetAudio(audio);
            retval = true;
        }
        return retval;
    }

    @Override
    public String execute(StreamContext context, String[] params) {
        String result = "";
        boolean valid = false;
        // validate parameters
        int volume = 0;
        int inc = 1;
        // A null array or more than one parameter leaves valid false. Zero parameters use the
        // default step of 1. One parameter must parse to an integer from 1 to 80, so "0", "81" or
        // "abc" all fail validation.
        if (params != null && params.length <= 1) {
            if (params.length == 1) {
                // get the increase value
                try {
                    inc = Integer.parseInt(params[0]);
                    if (inc >=1 && inc <= 80) {
                        valid = true;
                    }
                } catch (NumberFormatException e) {
                    // invalid parameter
                    valid = false;
                }
            } else {
                valid = true;
            }
        }
        
        if (valid) {
            boolean response = execute(inc);
            // The volume is read back from device state after the change, so the reply shows the
            // clamped value, for example 0 rather than 5.
            volume = Context.devicestate.GetAudio().mastervolume;
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                StringBuffer sb = new StringBuffer();
                if (response) {
                    sb.append("Success"); sb.append("\n");
                    sb.append(String.format("Volume = %d", volume));
                } else {
                    sb.append("Failed");
                }
                result = sb.toString();
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("result", jresult);
                jresult.put("success", response);
                jresult.put("volume", volume);
                // Pretty output indents nested JSON by 3 spaces; otherwise the JSON is written on
                // one line.
                if (context.pretty) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }
            }
        } else {
            // Invalid input yields "Command FAILED" in human mode or an error object with success
            // false in JSON mode; any other output mode leaves the result empty.
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                StringBuffer sb = new StringBuffer();
                sb.append("Command FAILED");
                result = sb.toString();
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jerror = new JSONObject();
                jobj.put("error", jerror);
                jerror.put("success", false);
                if (context.pretty) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }
            }
        }
        return result;
    }

}
