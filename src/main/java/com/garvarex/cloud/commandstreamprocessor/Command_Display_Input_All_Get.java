/*
 * Builds JSON-RPC 2.0 snapshots of the five input channels from the shared Context.devicestate.
 * execute answers the Display:Input:All:Get command. The static getEvent and getCompactEvent build
 * the event payloads that Command_Display_Input_Set queues on the telnet command server after an
 * input change. All three read device state at call time and keep nothing between calls, so an
 * event reflects whatever inputactive and matrix values were set before it was built. Channel 4 is
 * the only channel that also reports a stream type, which comes from the byod state.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONObject;

public class Command_Display_Input_All_Get implements ICommand {



    @Override
    public String getName() {
        return "Display:Input:All:Get";
    }

    @Override
    public String getDescription() {
        return "Return the active inputs";
    }

    @Override
    public String getFingerprint() {
        return "Display:Input:All:Get";
    }

    @Override
    public String getHelp() {
        StringBuffer sb = new StringBuffer();
        sb.append("Display:Input:All:Get\n");
        sb.append("    returns the active inputs\n");
        String help = sb.toString();
        return help;
    }



    @Override
    public String execute(StreamContext context, String[] params) {

        String result = "";

        // Only an empty, non-null parameter list is answered; a null array or any parameters give
        // an empty string. The reply is always JSON, whatever context.mode_output says.
        if (params != null && params.length == 0) {
            /** Normal Command Processing **/

            JSONObject jobj = new JSONObject();
            JSONObject jresult = new JSONObject();

            jobj.put("jsonrpc", "2.0");
            jobj.put("result", jresult);

            // Covers channels 0 through 4 inclusive, keyed by their decimal string, so the result
            // object holds keys "0" to "4", each with a status from GetInputState.
            for (int channel=0; channel <=4; channel++) {
                String schan = String.format("%d", channel);
                JSONObject jchan = new JSONObject();
                jchan.put("status", Context.devicestate.GetInputState(channel));
                jresult.put( schan, jchan );

                if (channel == 4) {
                    // Check and return BYOD Stream Type

                    DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();
                    // Any StreamType value not matched below leaves channel 4 with only its
                    // status. Only MIRACAST also adds a subtype string.
                    if (byodst == DeviceState.StreamType.UNKNOWN) {
                        jchan.put("type", "unknown");
                    } else if (byodst == DeviceState.StreamType.AIRPLAY) {
                        jchan.put("type", "airplay");
                    } else if (byodst == DeviceState.StreamType.GOOGLECAST) {
                        jchan.put("type", "googlecast");
                    } else if (byodst == DeviceState.StreamType.MIRACAST) {
                        String subtype = Context.devicestate.byod.GetBYODStreamSubType();
                        jchan.put("type", "miracast");
                        jchan.put("subtype",subtype);
                    }
                }

            }


            if (context.pretty == true) {
                // toString(3) indents nested objects by three spaces; otherwise the JSON is
                // written on a single line.
                result = jobj.toString(3);
            } else {
                result = jobj.toString();
            }

        } /** End of Normal Command Processing **/


        return result;
    }

    /**
     * Returns Display:Input:All:Get  Event Data
     * @return String
     */
    public static String getEvent() {
        String result = "";

        JSONObject jobj = new JSONObject();
        JSONObject jresult = new JSONObject();
        JSONObject jinput = new JSONObject();

        jobj.put("jsonrpc", "2.0");
        jobj.put("event", jresult);

        // Read once so that the output loop and the matrix_mode block below use the same mode.
        int matrixMode = Context.devicestate.GetMatrixMode();

        // Matrix Switching Outputs Support
        JSONObject joutput = new JSONObject();
        jresult.put( "output", joutput ); // Output...
        for (int outputNumber = 0; outputNumber <= 1; outputNumber++) {
            String outputString = String.format("%d", outputNumber );
            JSONObject joutputNumber = new JSONObject();
            joutput.put( outputString, joutputNumber );
            // With matrix mode 0 both outputs report the single active input. Otherwise each
            // output reports its own routed input; for example, output 1 gives GetMatrix(1).
            joutputNumber.put( "input", (matrixMode == 0) ? Context.devicestate.inputactive : Context.devicestate.GetMatrix( outputNumber ) );
            joutputNumber.put( "state", Context.devicestate.getOutputState( outputNumber ) );
        }

        // matrix_mode is added only when matrix switching is on, so its absence from the event
        // means mode 0.
        if ( matrixMode != 0 ) {
            JSONObject jmatrix = new JSONObject();
            jmatrix.put( "mode", true );
            jmatrix.put( "subtype", Context.devicestate.GetMatrixModeEnum() );
            jresult.put( "matrix_mode", jmatrix );
        }

        // Regular Input Sources
        jresult.put( "input", jinput );
        // Uses the same per-channel status and channel 4 stream type logic as execute, but places
        // it under event.input instead of result.
        for (int channel=0; channel <=4; channel++) {
            String schan = String.format("%d", channel);
            JSONObject jchan = new JSONObject();
            jchan.put("status", Context.devicestate.GetInputState(channel));
            jinput.put( schan, jchan );

            if (channel == 4) {
                // Check and return BYOD Stream Type

                DeviceState.StreamType byodst = Context.devicestate.byod.GetBYODStreamType();
                if (byodst == DeviceState.StreamType.UNKNOWN) {
                    jchan.put("type", "unknown");
                } else if (byodst == DeviceState.StreamType.AIRPLAY) {
                    jchan.put("type", "airplay");
                } else if (byodst == DeviceState.StreamType.GOOGLECAST) {
                    jchan.put("type", "googlecast");
                } else if (byodst == DeviceState.StreamType.MIRACAST) {
                    String subtype = Context.devicestate.byod.GetBYODStreamSubType();
                    jchan.put("type", "miracast");
                    jchan.put("subtype",subtype);
                }
            }

        }

        // Always return JSON for Events!
        result = jobj.toString();
        return result;
    }

    public static String getCompactEvent() {
        String result = "";

        JSONObject jobj = new JSONObject();
        JSONObject jresult = new JSONObject();
        JSONObject jinput = new JSONObject();

        jobj.put("jsonrpc", "2.0");
        jobj.put("event", jresult);
        // JSONObject.append builds an "output" array. This first element is the active input, and
        // the element added below becomes the second.
        jresult.append("output", Context.devicestate.inputactive);

        int matrixMode = Context.devicestate.GetMatrixMode();
        // The second element is the input routed to matrix output 1 when matrix mode is on. With
        // mode 0 it repeats the active input, so active input 2 gives output [2, 2].
        if (matrixMode != 0) {
            jresult.append("output", Context.devicestate.matrix.output[1]);
        } else {
            jresult.append("output", Context.devicestate.inputactive);
        }


        // Always return JSON for Events!
        result = jobj.toString();
        return result;
    }

}
