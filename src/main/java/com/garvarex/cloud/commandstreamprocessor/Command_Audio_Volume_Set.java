/*
 * Implements the Audio:Volume:Set command, which sets the master volume to an absolute level
 * between -80 and 0 dB. The stream entry point requires exactly one integer parameter and passes
 * it to the static execute. That method updates the in-memory audio state, persists the value
 * under the features/audio/volume dictionary key and applies it to the volume engine. A second
 * static path, execute_internal, instead sends a SetAudioVolume text command through
 * Command_InternalCommand and judges success from the reply text; the stream entry point calls
 * only execute.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;

import org.json.JSONObject;

public class Command_Audio_Volume_Set implements ICommand {

    @Override
    public String getName() {
        return "Audio:Volume:Set";
    }

    @Override
    public String getDescription() {
        return "Set the Audio source for the output";
    }

    @Override
    public String getFingerprint() {
        return "Audio:Volume:Set <[-80, 0]>";
    }

    @Override
    public String getHelp() {
        String help = "";
        StringBuffer sb = new StringBuffer();
        sb.append("Audio:Volume:Set <volume>"); sb.append("\n");
        sb.append("    volume:"); sb.append("\n");
        sb.append("        from -80 to 0 [db]");
        help = sb.toString();
        return help;
    }

    /**
     * Returns true only when the volume is in range and the internal command gives a non-null
     * reply that, after trimming, is not "command FAILED" in any letter case. For example, a reply
     * of "  Command FAILED\n" counts as failure, while any other text, even an empty one, counts
     * as success.
     */
    public static boolean execute_internal(int volume) {
        boolean retval = false;
        String result = "";
        if (volume >= -80 && volume <= 0) {
            String newcommand = String.format("SetAudioVolume %d", volume);
            Command_InternalCommand com1 = new Command_InternalCommand(newcommand);
            result = com1.execute(null, null);
            if (result != null) {
                result = result.trim();
                if (!result.equalsIgnoreCase("command FAILED")) {
                    retval = true;
                }
            }
        }
        return retval;
    }

    /**
     * The three updates run in this order only when the volume is in -80 to 0; values such as -81
     * or 1 return false and change nothing. Unlike the increase command, this writes the audio
     * state field directly rather than going through GetAudio and SetAudio.
     */
    public static boolean execute(int volume) {
        boolean retval = false;
        String result = "";
        if (volume >= -80 && volume <= 0) {
            Context.devicestate.audio.mastervolume = volume;
            Context.dictionary.WriteInt("features/audio/volume", volume);
            Context.devicestate.volumeengine.SetMasterVolume(volume);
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
        // Only the integer parse is checked here and the range check is left to execute. So "5"
        // passes validation and is reported as Failed, while "abc" or a missing or extra parameter
        // is reported as Command FAILED.
        if (params != null && params.length == 1) {
            // get the value
            try {
                volume = Integer.parseInt(params[0]);
                valid = true;
            } catch (NumberFormatException e) {
                // invalid parameter
                valid = false;
            }
        }
        
        if (valid) {
            boolean response = execute(volume);
            if (context.mode_output == StreamContext.OutputMode.HUMAN) {
                StringBuffer sb = new StringBuffer();
                if (response) {
                    sb.append("Success");
                } else {
                    sb.append("Failed");
                }
                result = sb.toString();
            } else if (context.mode_output == StreamContext.OutputMode.JSON) {
                JSONObject jobj = new JSONObject();
                JSONObject jresult = new JSONObject();
                jobj.put("result", jresult);
                jresult.put("success", response);
                // Pretty output indents nested JSON by 3 spaces; otherwise the JSON is written on
                // one line.
                if (context.pretty) {
                    result = jobj.toString(3);
                } else {
                    result = jobj.toString();
                }
            }
        } else {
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
