/*
 * Shows a previously uploaded image by asking a local HTTP endpoint to display it: the filename is
 * URL-encoded into the query string and the request is made by running curl as a child process
 * through zProcess. The command waits for curl to exit and returns its captured output, so the
 * stream sees the endpoint's reply body.
 */
package com.garvarex.cloud.commandstreamprocessor;

import com.garvarex.tools.zProcess;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class Command_ShowImage implements ICommand
{
    @Override
    public String getName()
    {
        return "ShowImage";
    }

    @Override
    public String getDescription()
    {
        return "Displays an existing Image";
    }

    @Override
    public String getFingerprint()
    {
        return "SetImage <filename>";
    }

    @Override
    public String getHelp()
    {
        String help = "SetImage <filename>\n    filename - Image must already have been uploaded\n";
        return help;
    }

    @Override
    public String execute(StreamContext context, String[] params)
    {
        String result = "";

        // An empty filename returns an empty string without starting curl.
        if (params.length > 0) {    // The image is taken from the first parameter; any further ones are ignored
            try {
                String filename   = params[0];

                // Make a request to the URL
                if (filename != null && !filename.isEmpty() )
                {
                    String url = String.format(  "http://127.0.0.1:8080/API?method=Image:Show&image=%s", encodeQueryValue(filename));

                    // Try to launch it with curl
                    zProcess zproc = new zProcess();
                    zproc.CaptureOutput();
                    List<String> curlparams = new LinkedList<String>();
                    curlparams.add(url);
                    zproc.Configure("curl", "/", curlparams);
                    zproc.Start();
                    // The captured output is read only after the process has exited, so the result
                    // holds curl's complete output.
                    zproc.WaitForExit();

                    // Process the response
                    result = zproc.ConsumeOutput();
                }
            }
            catch (NumberFormatException e) {
                    // Do nothing
            }
        }

        return result;
    }

    private static String encodeQueryValue(String value)
    {
        try {
            // Encoding keeps the name a single query value, so "my pic&1.png" becomes
            // "my+pic%261.png".
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
