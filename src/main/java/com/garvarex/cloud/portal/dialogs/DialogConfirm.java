/*
 * A general yes/no dialog that shows an HTML message with up to two buttons, each of which can run
 * a zEvent.Action before the dialog closes. Init builds the layout once; SetValues then fills in
 * the caption, message and button labels, and shows or hides each button depending on whether its
 * label is null. Callers register actions with SetActions, and subclasses can override Response,
 * which both buttons call after their action and before Close.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.tools.zEvent;

public class DialogConfirm extends zPortlet {

    //
    // Static Variables
    //
    public enum UserResponse {
        POSITIVE,
        NEGATIVE
    }


    //
    // Data variables
    //
    int buttonwidth = 85;

    //
    // GUI Variables
    //
    protected String title;
    protected String text;
    protected String positive;
    protected String negative;

    VerticalLayout layout_text;
    Label label_text;
    Button button_positive;
    Button button_negative; 

    zEvent.Action action_positive = null;
    zEvent.Action action_negative = null;

    //
    // Constructor
    //
    public DialogConfirm() {
        // The no-argument form leaves title, text and labels null, so both buttons start hidden
        // until SetValues is called.
        Init();
    }
    public DialogConfirm(
        String title,
        String text,
        String positive,
        String negative) {
        Init();
        // SetValues has to follow Init since it writes into the label and buttons that Init
        // creates.
        SetValues(title, text, positive, negative);
    }

    //
    // Sets the values for the window
    //
    public void SetValues(
        String title,
        String text,
        String positive,
        String negative
        ) {

        this.title = title;
        this.text = text;
        this.positive = positive;
        this.negative = negative;

        this.setCaption(title);
        this.label_text.setValue(text);
        this.button_positive.setCaption(positive);
        this.button_negative.setCaption(negative);

        // Visibility is recomputed each call, so passing a non-null label later shows a button
        // that Init hid; with a null negative label only one button is shown.
        this.button_negative.setVisible(negative != null);
        this.button_positive.setVisible(positive != null);
    }

    //
    // Sets the actions for this window
    //
    public void SetActions(
        zEvent.Action action_positive,
        zEvent.Action action_negative
        ) {

        this.action_positive = action_positive;
        this.action_negative = action_negative;

    }

    //
    // Initalizes GUI
    //
    @Override
    public void Init() {
        
        VerticalLayout layout = new VerticalLayout();
        HorizontalLayout layout_buttons = new HorizontalLayout();
        this.dialog_undefinedheight = false;
        this.setSizeUndefined();
        this.setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setSizeFull();
        this.setCaption(title);

        // Add text message
        layout_text = new VerticalLayout();
        layout_text.setSizeUndefined();
        layout_text.addComponent(label_text = new Label());
        label_text.setContentMode(ContentMode.HTML);
        label_text.setValue(text);
        label_text.setSizeUndefined();
        layout.addComponent(layout_text);
        layout.setComponentAlignment(layout_text, Alignment.MIDDLE_CENTER);

        // Add buttons
        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_positive = new Button(positive));
        // Button captions are rendered as HTML, like the message.
        button_positive.setCaptionAsHtml(true);
        // Both buttons use buttonwidth, 85 pixels, so they have the same width whatever their
        // labels.
        button_positive.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        if(positive == null)
            button_positive.setVisible(false);
        layout_buttons.addComponent(button_negative = new Button(negative));
        button_negative.setCaptionAsHtml(true);
        button_negative.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        if(negative == null)
            button_negative.setVisible(false);
        layout.addComponent(layout_buttons);
        layout.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);


        // Listeners
        button_positive.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The order is action, then Response, then Close; a null action goes straight to
                // Response.
                if(action_positive != null) {
                    action_positive.Execute();
                }
                Response(UserResponse.POSITIVE);
                Close();
            }
        });
        button_negative.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if(action_negative != null) {
                    action_negative.Execute();
                }
                Response(UserResponse.NEGATIVE);
                Close();
            }
        });


        //
        // Ratios
        //
        layout.setComponentAlignment(layout_text, Alignment.MIDDLE_CENTER);
        // The message area takes the remaining height, which keeps the button row at its natural
        // size at the bottom.
        layout.setExpandRatio(layout_text, 1.0f);

    }

    /**
     * Override point that receives the button's outcome; DialogTestConfirmation replaces it to act
     * on the choice.
     */
    protected void Response(UserResponse response) {
        UserResponse result = UserResponse.NEGATIVE;
        if(response == UserResponse.POSITIVE)
            result = UserResponse.POSITIVE;
    }
}
