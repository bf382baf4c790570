/*
 * Lets the user pick a file, uploads it into memory and hands its text, decoded as UTF-8, to the
 * caller through the public output field. The Upload component shows no button of its own, so the
 * positive button starts the transfer through Response. The inner CSVUploader then receives the
 * bytes and drives the progress bar. On success it fills output and runs the done action. The
 * negative button runs its action and closes the dialog. UI changes made by the upload callbacks
 * and by SetValues happen under the UI lock and are pushed to the browser.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zVaadin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DialogUploadToString extends zPortlet
{
    //Basic Dialog content
    public enum UserResponse { POSITIVE, NEGATIVE }
    String title;
    String text;
    String positive;
    String negative;

    //Basic Dialog UI
    Label       label_text;
    Button      button_positive;
    Button      button_negative;
    
    //Event handling
    zEvent.Action action_positive = null;
    zEvent.Action action_negative = null;
    zEvent.Action action_done = null;
    
    //CSV uploader classes
    CSVUploader uploader = null;
    Upload      upload = null;
    
    
    public ProgressBar  progress;
    
    public String       output = null;
    
    
    public DialogUploadToString()
    {
        PreInit();
    }
    
    public void PreInit()
    {
        uploader = new CSVUploader();
        // One CSVUploader serves as the byte receiver and as the listener for start, progress,
        // success and finish, so every event works on the same buffer.
        upload = new Upload(null, uploader);
        upload.addSucceededListener(uploader);
        upload.addProgressListener(uploader);
        upload.addStartedListener(uploader);
        upload.addFinishedListener(uploader);
        // A null button caption makes Vaadin's Upload render no button, so the transfer begins
        // only through submitUpload in Response.
        upload.setButtonCaption(null);
        
        
        VerticalLayout              layout = new VerticalLayout();
        HorizontalLayout            layout_buttons = new HorizontalLayout();

        this.setWidth(400.0f, Sizeable.Unit.PIXELS);
        setHeight(null);
        setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);

        setCaption(title);

        
        layout.addComponent(label_text = new Label());
        label_text.setContentMode(ContentMode.HTML);
        label_text.setValue(text);
        label_text.setSizeUndefined();
        layout.setComponentAlignment(label_text, Alignment.MIDDLE_CENTER);

        layout.addComponent(zVaadin.VerticalSpacer(10));
        layout.addComponent(upload);
        layout.setComponentAlignment(upload, Alignment.MIDDLE_CENTER);
        layout.addComponent(zVaadin.VerticalSpacer(10));

        layout.addComponent(progress = new ProgressBar());
        progress.setWidth("100%");
        progress.setValue(0.0f);
        progress.setImmediate(true);
        
        
        layout.addComponent(zVaadin.VerticalSpacer(10));
        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_positive = new Button(positive));
        button_positive.setWidth(100.0f, Sizeable.Unit.PIXELS);
        button_positive.setDisableOnClick(true);
        button_positive.setCaptionAsHtml(true);
        // Enter clicks the positive button, which submits the upload.
        button_positive.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        button_positive.addStyleName("primary");
        layout_buttons.addComponent(button_negative = new Button(negative));
        button_negative.setWidth(100.0f, Sizeable.Unit.PIXELS);
        button_negative.setDisableOnClick(true);

        layout.addComponent(layout_buttons);
        layout.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);

        
        // setDisableOnClick keeps a second click from submitting again while the upload runs; the
        // dialog stays open so the progress stays visible.
        button_positive.addClickListener(new Button.ClickListener() { public void buttonClick(Button.ClickEvent event) { Response(UserResponse.POSITIVE); if (action_positive != null) action_positive.Execute(); } });
        button_negative.addClickListener(new Button.ClickListener() { public void buttonClick(Button.ClickEvent event) { Response(UserResponse.NEGATIVE); if (action_negative != null) action_negative.Execute(); Close(); } });
    }
    
    public void SetValues(String title, String text, String positive, String negative)
    {
        this.title = title;
        this.text = text;
        this.positive = positive;
        this.negative = negative;
        
        // Locking and pushing let this be called from a thread other than the request thread. It
        // also enables both buttons again and shows the upload field that uploadFinished hid, so
        // the same dialog can be used again.
        ui.Lock();
        
        setCaption(title);
        label_text.setValue(text);
        button_positive.setCaption(positive);
        button_negative.setCaption(negative);
        progress.setValue(0.0f);
        button_positive.setEnabled(true);
        button_negative.setEnabled(true);
        upload.setVisible(true);
        
        ui.push();
        ui.Unlock();
    }
    
    public void SetActions(zEvent.Action action_positive, zEvent.Action action_negative)
    {
        this.action_positive = action_positive;
        this.action_negative = action_negative;
    }
    
    public void SetDoneAction(zEvent.Action action_done)
    {
        this.action_done = action_done;
    }
    
    protected void Response(UserResponse response)
    {
        if (response == UserResponse.POSITIVE)
        {
            // Starts sending the chosen file; the results arrive later through the CSVUploader
            // callbacks.
            upload.submitUpload();
        }
        else if (response == UserResponse.NEGATIVE)
        {
        }
    }

    class CSVUploader implements Upload.Receiver, Upload.SucceededListener, Upload.ProgressListener, Upload.StartedListener, Upload.FinishedListener
    {
        /**
         * Holds the whole file in memory until uploadSucceeded decodes it.
         */
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        public OutputStream receiveUpload(String filename, String mimeType) 
        {
            // Clears bytes left from an earlier upload so the next upload does not append to them.
            bs.reset();
            return bs;
        }

        public void uploadSucceeded(Upload.SucceededEvent event) 
        {
            button_positive.setEnabled(false);
            button_negative.setEnabled(false);
            
            // output starts as an empty string, so if decoding throws, the done action sees ""
            // rather than an earlier value.
            output = "";
            try
            {
                bs.flush();
                // Decodes the buffered bytes as UTF-8, then resets the buffer so its contents are
                // not held until the next upload.
                output = bs.toString("UTF-8");
                bs.reset();


            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            action_done.Execute();
        }        
        
        public void uploadStarted(Upload.StartedEvent event)
        {
            ui.Lock();

            progress.setValue(0.0f);
            
            ui.push();
            ui.Unlock();
        }

        public void updateProgress(long readBytes, long contentLength)
        {
            // Fraction of the file received so far, e.g. 250000 of 1000000 bytes gives 0.25 on the
            // bar.
            float uploadprogress = (float)readBytes / (float)contentLength;
            
            ui.Lock();

            progress.setValue(uploadprogress);
            
            ui.push();
            ui.Unlock();
        }

        public void uploadFinished(Upload.FinishedEvent event)
        {
            ui.Lock();

            // Fills the bar and hides the file picker; SetValues shows the picker again.
            progress.setValue(1.0f);
            upload.setVisible(false);

            ui.push();
            ui.Unlock();
        }
    }
}
