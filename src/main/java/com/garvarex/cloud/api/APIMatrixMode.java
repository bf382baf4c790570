/*
 * Handles JSON requests that read and change the device's matrix routing through the shared
 * Context.devicestate. SetMode and GetMode select and report the matrix mode, while Set and Get
 * route an input to an output and read that routing back. Numeric parameters arrive as strings,
 * are parsed with Integer.parseInt and range-checked before any device state is touched. Each
 * handler answers with a Result holding a result object on success or an error text on a rejected
 * parameter. Set changes routing only in one of the two matrix modes, while Get reads the routing
 * whatever the mode.
 */
package com.garvarex.cloud.api;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

public class APIMatrixMode
{
    public static class SetMode implements zAPIFunction
    {
        @Override
        public Result Execute(JSONObject params)
        {
            Result retval = new Result();
            try
            {
                // convert from string (incoming from JSON) to int
                String key = params.optString("mode");
                int value = 0;
                boolean valid = false;
                try
                {
                    if (key != null)
                    {
                        // A missing mode comes from optString as an empty string, which parseInt
                        // rejects with NumberFormatException, so valid stays false and the error
                        // branch answers.
                        value = Integer.parseInt(key);
                        // Example: "2" passes, "3" parses but fails the range, and "x" throws
                        // inside the try; the last two both end in the error reply.
                        if (value >= 0 && value <= 2)
                        {
                            valid = true;
                        }
                    }
                } catch (NumberFormatException e)
                {
                }

                if (valid)
                {
                    Context.devicestate.SetMatrixMode(value);

                    JSONObject result = new JSONObject();
                    result.put("success", true);

                    retval.result = result;
                }
                else
                {
                    retval.error = String.format("Invalid parameter: mode");
                }
            } catch (JSONException e)
            {
            }
            return retval;
        }
    }

    public static class GetMode implements zAPIFunction
    {
        @Override
        public Result Execute(JSONObject params)
        {
            Result retval = new Result();
            try
            {
                DeviceState.MatrixMode mode = Context.devicestate.GetMatrixModeEnum();
                JSONObject result = new JSONObject();
                // mode is false only for NONE and true for either matrix mode; subtype carries the
                // enum value itself so callers can tell the two matrix modes apart.
                if (mode == DeviceState.MatrixMode.NONE)
                {
                    result.put("mode", false);
                }
                else
                {
                    result.put("mode", true);
                }
                result.put("subtype", mode);
                retval.result = result;
            }
            catch (JSONException e)
            {
            }
            return retval;
        }
    }

    public static class Set implements zAPIFunction
    {
        @Override
        public Result Execute(JSONObject params)
        {
            Result retval = new Result();
            try
            {
                // convert from string (incoming from JSON) to int
                String keyInput = params.optString("input");
                String keyOutput = params.optString("output");
                int valueInput = 0;
                // valueOutput starts at 1, but it is used only once validOutput is set, and that
                // needs a successful parse.
                int valueOutput = 1;
                boolean validInput = false;
                boolean validOutput = false;
                // Both values are parsed in one try, so if input fails to parse, output is never
                // parsed and the reply names input.
                try
                {
                    if (keyInput != null)
                    {
                        valueInput = Integer.parseInt(keyInput);
                        // Five input values (0 to 4) and two output values (0 or 1) are accepted.
                        if(valueInput >=0 && valueInput <= 4)
                        {
                            validInput = true;
                        }
                    }

                    if (keyOutput != null)
                    {
                        valueOutput = Integer.parseInt(keyOutput);
                        if(valueOutput >=0 && valueOutput <= 1)
                        {
                            validOutput = true;
                        }
                    }
                } catch (NumberFormatException e)
                {
                }

                if (validInput && validOutput)
                {
                    // Any mode other than the two matrix modes returns early with the error and no
                    // success object.
                    switch (Context.devicestate.GetMatrixModeEnum())
                    {
                        case MATRIX_MODE:
                            Context.devicestate.SetMatrix(valueOutput, valueInput);
                            break;
                        case MATRIX_MODE_STATIC:
                            // If the request shares the stored static output or the stored static
                            // source, both stored values take the request's values; otherwise
                            // SetMatrix routes it. Example: stored output 0, source 2; output 0,
                            // input 3 matches on output and stores 0 and 3, while output 1, input
                            // 1 matches neither and calls SetMatrix(1, 1).
                            if (Context.devicestate.GetMatrixStaticOutput() == valueOutput || Context.devicestate.GetMatrixStaticSource() == valueInput)
                            {
                                Context.devicestate.SetMatrixStaticOutput(valueOutput);
                                Context.devicestate.SetMatrixStaticSource(valueInput);
                            }
                            else
                            {
                                Context.devicestate.SetMatrix(valueOutput, valueInput);
                            }
                            break;
                        default:
                            retval.error = String.format("Not in Matrix Mode");
                            return retval;
                    }

                    JSONObject result = new JSONObject();
                    result.put("success", true);

                    retval.result = result;
                }
                else if (!validInput)
                {
                    // An invalid input is reported even when output is also invalid, because input
                    // is checked first.
                    retval.error = String.format("Invalid parameter: input");
                }
                else if (!validOutput)
                {
                    retval.error = String.format("Invalid parameter: output");
                }
            } catch (JSONException e)
            {
            }
            return retval;
        }
    }

    public static class Get implements zAPIFunction
    {

        @Override
        public Result Execute(JSONObject params)
        {
            Result retval = new Result();

            boolean valid = false;
            String keyOutput = params.optString("output");
            int value = 0;
            try
            {
                if (keyOutput != null)
                {
                    value = Integer.parseInt(keyOutput);
                    // Only outputs 0 and 1 can be read, the same range Set accepts.
                    if (value >=0 && value <=1)
                    {
                        valid = true;
                    }
                }
            } catch (NumberFormatException e)
            {
            }

            if (valid)
            {
                JSONObject result = new JSONObject();
                // Reads the input routed to this output without checking the current matrix mode.
                int input = Context.devicestate.GetMatrix(value);
                result.put("input", input);
                retval.result = result;
            }
            else
            {
                retval.error = String.format("Invalid parameter: output");
            }



            return retval;
        }
    }

}
