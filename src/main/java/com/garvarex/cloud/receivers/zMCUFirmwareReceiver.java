/*
 * Accepts an MCU firmware upload, checks its name and size, installs it through an update USB
 * drive, and reboots the device. The started listener requires a .bin extension and a size from
 * 750000 to 2000000 bytes; otherwise it clears uploadsuccess and interrupts the upload. When the
 * flag is still set at finish, the finished listener stops headless reporting, pauses wifi
 * detection and issues the mcu update command. It then waits for the update drive, copies the
 * image there, polls the MCU for its version, records that version and reboots.
 */
package com.garvarex.cloud.receivers;

import com.vaadin.ui.Component;
import com.vaadin.ui.Upload;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.commandstreamprocessor.Command_InternalCommand;
import com.garvarex.cloud.commandstreamprocessor.Command_Update;
import com.garvarex.tools.zThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.logging.Level;

public class zMCUFirmwareReceiver implements Upload.Receiver
{
    /**
     * Shared by the listeners; cleared by a failed check, a failed upload or a missing stream.
     */
    boolean uploadsuccess = false;
    public OutputStream receiveUpload(String filename, String mimeType)
    {
        // This fixed temp path is also read by the finished listener.
        File file = new File("/tmp/mcufirmware.BIN");
        file.delete();
        
        FileOutputStream fos = null; // Stream to write to
        try
        {
            fos = new FileOutputStream(file);
        }
        catch (final FileNotFoundException e)
        {
        }
        // Stays null if the file cannot be opened, which Vaadin reports as a NoOutputStreamEvent.
        return fos; // Return the output stream to write to
    }
        
    public void Bind(Upload comp)
    {   
        comp.setImmediate(true);
        
        comp.addStartedListener(new Upload.StartedListener()
        {
            @Override
            public void uploadStarted(Upload.StartedEvent event) 
            {
                uploadsuccess = true;
                Context.log.info(String.format("Upload MCUFirmware file"));
                
                Context.log.info(String.format("  filename = %s", event.getFilename()));
                Context.log.info(String.format("  length = %d", event.getContentLength()));
                
                String filename = event.getFilename();
                // Names of four characters or fewer are rejected outright. Example: fw.BIN yields
                // .BIN and passes because case is ignored, while fw.hex fails.
                if (filename.length() > 4)
                {
                    String extwithdot = filename.substring(filename.length() - 4 );
                    Context.log.info(String.format("  extension = %s", extwithdot));
                    
                    if (extwithdot.equalsIgnoreCase(".bin") == false)
                    {
                        uploadsuccess = false;
                    }
                }
                else
                {
                    uploadsuccess = false;
                }
                long filesize = event.getContentLength();
                
                // Both bounds are inclusive, so 750000 and 2000000 pass; an unknown length of -1
                // falls below the minimum and fails.
                if (filesize < 750000 || filesize > 2000000)
                {
                    uploadsuccess = false;
                }
                
                
                if (uploadsuccess == false)
                {
                    Context.log.info(String.format("Aborting Upload"));
                    // With the flag false, the finished listener only deletes the temp file.
                    event.getUpload().interruptUpload();
                }
            }
        });
        
        comp.addFinishedListener(new Upload.FinishedListener()
        {
            @Override
            public void uploadFinished(Upload.FinishedEvent event) 
            {
                File file = new File("/tmp/mcufirmware.BIN");
                if (uploadsuccess)
                {
                    
                    // Headless reporting is stopped before the update command and is not restarted
                    // within this method.
                    Context.service_headlessreport.Stop(true);
                    
                    Context.log.info("Wifi request: Temporarily Stopping Wifi Detect Service while mcu is being updated");
                    Context.service_wifichangedetect.Pause();
                    
                    Context.log.info("executing 'update mcu'");
                    Command_Update.execute("mcu");
                    
                    // Waits for the update drive to appear, checking up to ten times with a
                    // one-second sleep between checks.
                    int maxcycles = 10;
                    //wait for USB to mount
                    File drive = new File("/media/appliance/USB UPDATE");
                    while (maxcycles > 0 && !drive.exists())
                    {
                        Context.log.info("waiting for a second");
                        zThread.zSleep(1000);
                        maxcycles--;
                    }
                    
                    // A count of 0 is treated as failure even if the drive appeared during the
                    // final sleep; the image is then not copied and no reboot is issued.
                    if (maxcycles == 0)
                    {
                        Context.log.info("Failed to initialize internal USB");
                    }
                    else
                    {
                        File filedest = new File("/media/appliance/USB UPDATE/firmware.BIN");
                        try
                        {
                            Context.log.info("Starting uploading firmware");
                            // Overwrites any existing firmware.BIN on the drive with the whole
                            // temp image; try-with-resources closes the stream before polling
                            // begins.
                            try (FileOutputStream out = new FileOutputStream(filedest, false)) { Files.copy(file.toPath(), out); }
                            Context.log.info("Finished uploading firmware");
                            
                            String version = "";
                            Context.log.info("Waiting for MCU to respond..");
                            // At most 60 tries, so a controller that stays silent still gets the reboot
                            maxcycles = 60;
                            // An empty string means no response yet; each try sleeps five seconds,
                            // so the polling lasts at most about 300 seconds.
                            while (version.equals("") && maxcycles > 0)
                            {
                                Command_InternalCommand command = new Command_InternalCommand("Version");
                                version = command.execute(null, null);
                                zThread.zSleep(5000);
                                Context.log.info("Fetching version to check for mcu response: " + version);
                                maxcycles--;
                            }
                            
                            // If the MCU never answered, the empty version is what gets recorded.
                            Context.firmware.SetCurrentMCU(version);
                            Context.version_mcu = version;
                            Context.log.log(Level.INFO, String.format("Context: MCU Version = %s", version));
                            
                            Context.log.info("Rebooting Odroid");
                            // The reboot is issued even when no version was read.
                            Runtime.getRuntime().exec("reboot");
                        }
                        catch (IOException e)
                        {
                            // A failed copy skips both the version polling and the reboot.
                            Context.log.info("Failed to upload firmware");
                        }
                    }
                }
                // Runs on every path, including rejected uploads.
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

}
