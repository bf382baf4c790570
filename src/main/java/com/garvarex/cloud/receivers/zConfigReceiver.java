/*
 * Receives an uploaded configuration archive through a Vaadin Upload, applies its settings to
 * Context.dictionary, and restarts the servlet container. receiveUpload streams the upload to a
 * fixed temp zip. The listeners that Bind registers keep the uploadsuccess flag, which is set when
 * an upload starts and cleared on failure or a missing stream. On finish,
 * ProcessConfigurationArchive extracts a password-protected outer zip and its inner zip to the
 * ramdisk. ProcessConfiguration then flattens the configuration JSON into slash paths with
 * MakeTreeJSON and stores each path.
 */
package com.garvarex.cloud.receivers;

import com.vaadin.ui.Component;
import com.vaadin.ui.Upload;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.security.RelativelySecureHider;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONException;
import org.json.JSONObject;

public class zConfigReceiver implements Upload.Receiver
{
    /**
     * Shared by the listeners registered in Bind; it is true only between a start event and any
     * failure or no-stream event.
     */
    boolean uploadsuccess = false;
    public OutputStream receiveUpload(String filename, String mimeType)
    {
        // This fixed path is also read back by the finished listener.
        File file = new File("/tmp/config.zip");
        // Clears any archive left over from an earlier upload before writing the new one.
        file.delete();
        
        FileOutputStream fos = null; // Stream to write to
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (final FileNotFoundException e)
        {
        }
        // Stays null if the file cannot be opened, which Vaadin reports as a NoOutputStreamEvent
        // handled in Bind.
        return fos; // Return the output stream to write to
    }
        
    public void Bind(Upload comp)
    {   
        // Immediate mode starts the upload as soon as a file is chosen.
        comp.setImmediate(true);
        
        comp.addStartedListener(new Upload.StartedListener()
        {
            @Override
            public void uploadStarted(Upload.StartedEvent event) 
            {
                event.getMIMEType();              // This is the content type of the file
                event.getFilename();           // This is the file name
                event.getContentLength();
                
                uploadsuccess = true;
            }
        });
        
        comp.addFinishedListener(new Upload.FinishedListener()
        {
            @Override
            public void uploadFinished(Upload.FinishedEvent event) 
            {
                // These paths must match receiveUpload's target and the ramdisk directory that
                // ProcessConfigurationArchive extracts into.
                String filepath = "/tmp/config.zip";
                String configpath = "/media/ramdisk/config.json";
                
                File file = new File(filepath);
                
                if (uploadsuccess)
                {
                    // Settings are applied only when both archives were extracted without a
                    // ZipException.
                    if (ProcessConfigurationArchive(filepath))
                    {
                        ProcessConfiguration(configpath);
                    }
                }
                
                // The temp archive is removed in every case, including failed uploads.
                file.delete();
            }
        });

        comp.addFailedListener(new Upload.FailedListener()
        {
            @Override
            public void uploadFailed(Upload.FailedEvent event)
            {
                uploadsuccess = false;
                Context.log.info("File upload failed");
            }
        });
        
        // Catches NoOutputStreamEvent, which Vaadin raises when receiveUpload returned null.
        comp.addListener(new Component.Listener()
        {
            @Override
            public void componentEvent(Component.Event event)
            {
                if (event instanceof Upload.NoOutputStreamEvent)
                {
                    uploadsuccess = false;
                    Context.log.info("No OutputStream");
                }
            }
        });
        
    }// bind

    /**
     * Flattens nested JSON objects depth first into map entries keyed by slash-joined paths.
     * Example: {"a":{"b":1},"c":"x"} with an empty base yields a/b -> 1 and c -> x. Arrays and
     * scalars are leaves stored as strings through optString, and an empty object adds nothing.
     */
    void MakeTreeJSON(JSONObject jobj, String base, Map<String, String> map)
    {
        String[] _names = JSONObject.getNames(jobj);

        if (_names == null)
        {
            return;
        }

        for (String key : _names)
        {
            JSONObject innerobj = null;
            String value = "";
            String index = "";
            String level = "";

            try
            {
                // Throws for any non-object value, which leaves innerobj null so the key is stored
                // as a leaf below.
                innerobj = jobj.getJSONObject(key);

                if (base.isEmpty())
                {
                    level = key;
                }
                else
                {
                    level = base + "/" + key;
                }

                MakeTreeJSON(innerobj, level, map);
            }
            catch (JSONException e)
            {}

            // leaf values are stored under their slash-separated path
            if (innerobj == null)
            {
                if (base.isEmpty())
                {
                    index = key;
                }
                else
                {
                    index = base + "/" + key;
                }

                value = jobj.optString(key);

                map.put(index, value);
            }
        }

    }

    
    /**
     * Unpacks the upload in two stages: the password-protected outer zip must contain
     * configuration.zip, and that file's config.json is extracted to /media/ramdisk. Returns true
     * only if every extraction succeeds; on success the inner zip and the uploaded file are
     * deleted.
     */
    boolean ProcessConfigurationArchive(String filepath)
    {
        boolean retval = false;
        
        String password = "".trim();
        
        String part1 = "NiceTry";
        part1 = part1.trim();

        // Replaces the earlier value, so only the three literal parts form the password.
        part1 = "PASSWORD_PART1";
        
        String part2 = "PASSWORD_PART2";
        String part3 = "PASSWORD_PART3";
        
        password = part1 + part2 + part3;

        // the first character of the joined parts is not part of the password
        password = password.substring(1);
        
        try
        {
            ZipFile zf = new ZipFile(filepath);
            zf.setPassword(password);

            zf.extractFile("configuration.zip", "/media/ramdisk");

            // The inner archive is opened without a password.
            ZipFile zfinner = new ZipFile("/media/ramdisk/configuration.zip");

            zfinner.extractFile("config.json", "/media/ramdisk");
            // After this, only config.json from the archives remains on the ramdisk.
            new File("/media/ramdisk/configuration.zip").delete();
            
            File f = new File(filepath);
            f.delete();
            
            
            retval = true;
        }
        catch (ZipException e)
        {
            // Returns false and leaves the upload in place; the finished listener deletes it
            // afterwards.
            Context.log.severe(String.format("Could not open configuration file : %s", filepath));
        }
        
        return retval;
    }
    
    /**
     * Stores every leaf under configuration into Context.dictionary, sets calculatenames, shows a
     * notice, and launches a tomcat restart after a two-second pause. Returns true only once the
     * restart command is launched; the config file is deleted after a JSON or IO failure too.
     */
    boolean ProcessConfiguration(String filepath)
    {
        boolean retval = false;
        
        File file = new File(filepath);
        
        String sconfig = zFile.GetString(file);
        
        try
        {
            JSONObject jfile = new JSONObject(sconfig);
            
            // Only the configuration subtree is flattened, so stored keys carry no configuration/
            // prefix.
            JSONObject jconfig = jfile.getJSONObject("configuration");
            
            Map<String, String> map = new HashMap<String, String>();
            MakeTreeJSON(jconfig, "", map);

            Set<String> keys =  map.keySet();
            
            for (String key : keys)
            {
                String value = map.get(key);
                
                // The wifi password is not stored as given: it goes through
                // RelativelySecureHider.hideIt with the usbnet0 address bytes and the eth0 MAC.
                if (key.equals("features/network/security/wifi/password"))
                {
                    String mac = zNetworking.GetDeviceMacAddress("eth0");
                    String usb = zNetworking.GetInterfaceAddressHuman("usbnet0");
                    
                    String r = RelativelySecureHider.hideIt(usb.getBytes(), mac, value);
                    
                    Context.dictionary.WriteNode(key, r);
                }
                else
                {
                    Context.dictionary.WriteNode(key, value);
                }
            }
            // Set once, after every node has been written.
            Context.dictionary.WriteBoolean("calculatenames", true);
            
            Context.splashscreen.osd.ShowMessage("Configuration Updated, Restarting...", 10000);
            // Gives the on-screen message time to show before the container restart is launched.
            zThread.zSleep(2000);

            // exec launches the command without waiting for it to finish.
            Runtime.getRuntime().exec("systemctl restart tomcat");
            retval = true;
        }
        catch (JSONException | IOException e)
        {
            Context.log.severe("Could not fully update the configuration settings");
        }
        
        
        file.delete();
        return retval;
    }
    
}
