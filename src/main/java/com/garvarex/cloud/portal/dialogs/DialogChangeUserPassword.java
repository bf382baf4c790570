/*
 * A dialog for setting the password of a named user: it shows a message, two password fields
 * prefilled with the given password, and Save and Cancel buttons. The constructor stores username
 * and password before Init so the fields can be prefilled, then SetValues writes the caption,
 * message and button labels. Each edit of either field, and each time one loses focus, reruns
 * ValidatePasswords, which marks both fields and disables Save while they differ. Save copies the
 * trimmed first password into choice before running the positive action, so an action set through
 * SetActions can read the new password from choice.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEvent;

import java.util.HashSet;
import java.util.Set;

public class DialogChangeUserPassword extends zPortlet {

    zTelyCloudPortalUI mainui;
    public enum UserResponse {
        POSITIVE,
        NEGATIVE
    }
    /**
     * Set by the Save button to the trimmed value of the first password field, and only when a
     * positive action is registered; otherwise it stays null.
     */
    public String choice = null;
    /**
     * Holds the password fields that currently show a mismatch error; ValidatePasswords adds or
     * removes both together, so it holds either zero or two entries.
     */
    Set<Object> errors = new HashSet<Object>();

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

    PasswordField text_password;
    PasswordField text_password2;

    public String username;
    public String password;

    //
    // Constructor
    //
    public DialogChangeUserPassword(String username, String password) {

        mainui = (zTelyCloudPortalUI)ui;
        // Assigned before Init because Init reads password to prefill both fields.
        this.username = username;
        this.password = password;
        Init();

        // SetValues runs after Init because it writes into label_text and the buttons that Init
        // creates; calling it earlier would hit null references.
        SetValues(
            "Change Password: " + username,
            "Change the password for: " + username, 
            "Save", 
            "Cancel"
        );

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

        if(negative == null)
            this.button_negative.setVisible(false);
        if(positive == null)
            this.button_positive.setVisible(false);
    }

    //
    // Sets the actions for this window
    //
    public void SetActions(
        zEvent.Action action_positive,
        zEvent.Action action_negative
        ) {

        // Both actions are run by the button listeners before the dialog closes; either may be
        // null, and then that button only closes the dialog.
        this.action_positive = action_positive;
        this.action_negative = action_negative;

    }

    //
    // Initalizes GUI
    //
    @Override
    public void Init() {
        
        VerticalLayout layout = new VerticalLayout();
        FormLayout layout_form = new FormLayout();
        HorizontalLayout layout_buttons = new HorizontalLayout();

        this.dialog_undefinedheight = false;
        this.setSizeUndefined();
        this.setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);
        layout.setSizeFull();
        // When Init runs from the constructor, title and text are still null, so the caption and
        // message start empty here and SetValues supplies them afterwards.
        this.setCaption(title);

        // Add text message
        layout_text = new VerticalLayout();
        layout_text.setSizeUndefined();
        layout_text.addComponent(label_text = new Label());
        // The message is rendered as HTML, so callers can put markup in the text passed to
        // SetValues.
        label_text.setContentMode(ContentMode.HTML);
        label_text.setValue(text);
        label_text.setSizeUndefined();
        layout.addComponent(layout_text);
        layout.setComponentAlignment(layout_text, Alignment.TOP_CENTER);

        // Add form
        layout.addComponent(layout_form);

        layout_form.addComponent(text_password = new PasswordField("Password:"));
        text_password.setWidth("100%");
        text_password.setValue(password);
        // The user can type at most 32 characters into either field.
        text_password.setMaxLength(32);
        // Immediate mode sends field changes to the server as they happen, which the blur and
        // text-change listeners below depend on.
        text_password.setImmediate(true);

        layout_form.addComponent(text_password2 = new PasswordField("Repeat Password:"));
        text_password2.setWidth("100%");
        text_password2.setValue(password);
        text_password2.setMaxLength(32);
        text_password2.setImmediate(true);


        // Add buttons
        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_positive = new Button(positive));
        button_positive.setCaptionAsHtml(true);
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
                if(action_positive != null) {
                    // The value is captured before the action runs so the action can read it;
                    // trimming drops outer spaces, so " abc " becomes "abc".
                    choice = ((String)text_password.getValue()).trim();
                    action_positive.Execute();
                }
                // Response receives the outcome before Close, so an overriding subclass sees it
                // while the dialog is still open.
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
        text_password.addBlurListener(new FieldEvents.BlurListener() {
            public void blur(FieldEvents.BlurEvent event) {
                ValidatePasswords();
            }
        });
        text_password.addTextChangeListener(new FieldEvents.TextChangeListener() {
            public void textChange(FieldEvents.TextChangeEvent event) {
                // The field value is updated from the event text first, because ValidatePasswords
                // reads getValue and must compare what the user has typed so far.
                text_password.setValue(event.getText());
                ValidatePasswords();
            }
        });
        text_password2.addBlurListener(new FieldEvents.BlurListener() {
            public void blur(FieldEvents.BlurEvent event) {
                ValidatePasswords();
            }
        });
        text_password2.addTextChangeListener(new FieldEvents.TextChangeListener() {
            public void textChange(FieldEvents.TextChangeEvent event) {
                text_password2.setValue(event.getText());
                ValidatePasswords();
            }
        });

        //
        // Ratios
        //
        layout.setComponentAlignment(layout_text, Alignment.MIDDLE_CENTER);
        // The form takes any spare vertical space, so the message and buttons keep their natural
        // size.
        layout.setExpandRatio(layout_form, 1.0f);

    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    /**
     * Compares both fields by exact string equality with no trimming, so "abc" and "abc " count as
     * different. On a match both errors are cleared and Save is enabled; on a mismatch both fields
     * get the same error and Save stays disabled until they match again.
     */
    private void ValidatePasswords() {
        String password1 = (String)text_password.getValue();
        String password2 = (String)text_password2.getValue();
        if(password1.equals(password2) == true) {
            text_password.setComponentError(null);
            errors.remove(text_password);
            text_password2.setComponentError(null);
            errors.remove(text_password2);
            button_positive.setEnabled(true);
        } else {
            text_password.setComponentError(new UserError("Passwords do not match"));
            text_password2.setComponentError(new UserError("Passwords do not match"));
            errors.add(text_password);
            errors.add(text_password2);
            button_positive.setEnabled(false);
        }
    }

    /**
     * Hook called by both buttons before Close; subclasses override it to act on the outcome.
     */
    protected void Response(UserResponse response) {
        UserResponse result = UserResponse.NEGATIVE;
        if(response == UserResponse.POSITIVE)
            result = UserResponse.POSITIVE;
    }

}
