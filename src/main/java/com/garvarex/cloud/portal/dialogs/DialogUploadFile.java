/*
 * Builds a fixed-width progress dialog for a task that runs elsewhere: an HTML message, a progress
 * bar and a single cancel button. Callers fill the text with SetValues and register the task and
 * cancel actions with SetActions. They then call Start to run the task action, and move the bar
 * with SetProgress or SetProgressIndeterminate while it runs. A cancel click runs the Response
 * hook and then the cancel action, and leaves the dialog open.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.tools.zEvent;

public class DialogUploadFile extends zPortlet
{
    String title;
    String text;
    String negative;

    

    
    Label       label_text;
    Button      button_negative;
    Component   button_negative_space;
    
    zEvent.Action action_task = null;
    zEvent.Action action_negative = null;
    
    public ProgressBar  progress;
    
    
    
    public DialogUploadFile()
    {
        // The layout is built here while title, text and negative are still null, so the caption,
        // message and button text only appear once SetValues runs.
        PreInit();
    }
    
    public void PreInit()
    {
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

        layout.addComponent(progress = new ProgressBar());
        progress.setWidth("100%");
        progress.setHeight(16.0f, Sizeable.Unit.PIXELS);
        progress.setValue(0.0f);
        progress.setImmediate(true);
        
        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_negative = new Button(negative));
        button_negative.setWidth(85.0f, Sizeable.Unit.PIXELS);
        // The button disables itself on the first click so a second click cannot fire the cancel
        // action twice; SetValues enables it again.
        button_negative.setDisableOnClick(true);

        layout.addComponent(layout_buttons);
        layout.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);

        

        button_negative.addClickListener(new Button.ClickListener() { public void buttonClick(Button.ClickEvent event) { Response(); if (action_negative != null) action_negative.Execute(); } });
    }
    
    public void SetValues(String title, String text, String negative)
    {
        this.title = title;
        this.text = text;
        this.negative = negative;
        
        setCaption(title);
        label_text.setValue(text);
        button_negative.setCaption(negative);
        // A null cancel caption hides the button; a spacer is hidden too, but only when one has
        // been assigned.
        if (negative == null)
        {
            button_negative.setVisible(false);
            if (button_negative_space != null)
                button_negative_space.setVisible(false);
        }
        progress.setValue(0.0f);
        button_negative.setEnabled(true);
    }
    
    public void SetActions(zEvent.Action action_task, zEvent.Action action_negative)
    {
        this.action_task = action_task;
        this.action_negative = action_negative;
    }
    
    /**
     * Protected hook that runs before action_negative on a cancel click; it is empty here, so
     * subclasses can override it.
     */
    protected void Response()
    {
        
    }

    /**
     * Runs the task action on the caller's thread and returns when it returns; nothing happens if
     * SetActions supplied no task.
     */
    public void Start()
    {
        if (action_task != null)
            action_task.Execute();
    }

    public void Stop()
    {
    }

    /**
     * Takes a fraction of the bar's 0.0 to 1.0 range, e.g. 30 of 120 steps done gives 0.25.
     */
    public void SetProgress(float value)
    {
        progress.setValue(value);
    
    }

    public void SetProgressIndeterminate(boolean value)
    {
        progress.setIndeterminate(value);
    
    }
    
    
    
    
}
