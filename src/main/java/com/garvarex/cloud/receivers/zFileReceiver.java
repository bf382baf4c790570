/*
 * Receives a Vaadin upload into a temp file named by Bind, copies it into a destination directory
 * with cp, and shows progress in a DialogUploadFile. Bind must run before any upload, because it
 * sets the receivepath and destpath that receiveUpload and the listeners read. The uploadsuccess
 * flag is set on start and cleared by failure or no-stream events. The finished listener copies
 * the file only while that flag is still set, and it runs the finish action on both branches.
 */
package com.garvarex.cloud.receivers;

import com.vaadin.ui.Component;
import com.vaadin.ui.Upload;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.dialogs.DialogUploadFile;
import com.garvarex.tools.zEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class zFileReceiver implements Upload.Receiver
{
    boolean uploadsuccess = false;
    /**
     * Set by Bind to /tmp/<filename>; null until Bind runs.
     */
    String receivepath;
    /**
     * Set by Bind to destdir/filename.
     */
    String destpath;
    
    /**
     * Created with the receiver and driven by the progress listener.
     */
    public DialogUploadFile dialog_upload;
    
    public zFileReceiver()
    {
        dialog_upload = new DialogUploadFile();
    }
    
    public OutputStream receiveUpload(String filename, String mimeType)
    {
        // Writes to the path Bind prepared, after removing any stale file left there.
        File file = new File(receivepath);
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
        
    public void Bind(Upload comp, String filename, String destdir, zEvent.Action action_start, zEvent.Action action_finish)
    {
        receivepath = "/tmp/" + filename;
        destpath = destdir + "/" +  filename;
        
        comp.setImmediate(true);
        
        comp.addProgressListener(new Upload.ProgressListener()
        {
            @Override
            public void updateProgress(long readBytes, long contentLength)
            {
                // A negative contentLength means the size is unknown, so the dialog switches to
                // indeterminate.
                if (contentLength >= 0)
                {
                    // The cast makes this a float division: 512 of 2048 bytes sets 0.25, where
                    // integer division would give 0 until the transfer completes.
                    float value = (float) readBytes / contentLength;
                    dialog_upload.SetProgress(value);
                }
                else
                {
                    dialog_upload.SetProgressIndeterminate(true);
                }
            }
        });
        
        comp.addStartedListener(new Upload.StartedListener()
        {
            @Override
            public void uploadStarted(Upload.StartedEvent event) 
            {
                Context.log.info("uploadStarted");
                
                if (action_start != null)
                {
                    action_start.run();
                }
                
                uploadsuccess = true;
                File file = new File(receivepath);
                file.delete();
            }
        });
        
        comp.addFinishedListener(new Upload.FinishedListener()
        {   
            @Override
            public void uploadFinished(Upload.FinishedEvent event) 
            {
                Context.log.info("uploadFinished");
                
                if (uploadsuccess)
                {
                    File file = new File(receivepath);
                    File filedest = new File(destpath);
                    
                    // Removes any existing destination first so the copy replaces it.
                    filedest.delete();
                    
                    boolean copied = false;
                    try
                    {
                        Context.log.info("Start file copy");
                        // Runs cp as a child process and blocks until it exits, and only exit
                        // status 0 counts as copied; the argument array keeps paths that contain
                        // spaces as single arguments.
                        int status = Runtime.getRuntime().exec(new String[] { "cp", receivepath, destpath }).waitFor();
                        if (status == 0)
                        {
                            copied = true;
                            Context.log.info("Finish file copy");
                        }
                        else
                        {
                            Context.log.severe(String.format("Failed to copy file: %s -> %s (exit status %d)", receivepath, destpath, status));
                        }
                    }
                    catch (IOException | InterruptedException e)
                    {
                         Context.log.severe(String.format("Failed to copy file: %s -> %s", receivepath, destpath));
                    }
                    // The temp file is kept when the copy fails.
                    if (copied)
                    {
                        file.delete();
                    }
                    
                    // The finish action runs whether or not the copy succeeded.
                    if (action_finish != null)
                    {
                        action_finish.Execute();
                    }
                }
                else
                {   
                    // A failed upload still runs the finish action, after the partial temp file is
                    // removed.
                    Context.log.severe("Error: Failed to upload file: " + receivepath);
                    File file = new File(receivepath);
                    file.delete();
                    
                    if (action_finish != null)
                    {
                        action_finish.Execute();
                    }
                }
                
            }// finished listener complete
            
        });
        
        comp.addFailedListener(new Upload.FailedListener()
        {
            @Override
            public void uploadFailed(Upload.FailedEvent event)
            {
                // Makes the finished listener take the failure branch.
                uploadsuccess = false;
                Context.log.warning("File upload failed");
            }
        });
        
        comp.addListener(new Component.Listener()
        {
            @Override
            public void componentEvent(Component.Event event)
            {
                if (event instanceof Upload.NoOutputStreamEvent)
                {
                    // Set when receiveUpload returned null, so the finished listener does not try
                    // to copy a file that was never written.
                    uploadsuccess = false;
                    Context.log.warning("No output stream");
                }
            }
        });
        
    }// bind
    
}
