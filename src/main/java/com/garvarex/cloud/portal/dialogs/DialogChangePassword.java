/*
 * A dialog that collects the current password, a new password and a confirmation, checks them
 * field by field, and then asks Accounts to verify the current password before storing the new
 * one. init builds the three fields and two buttons into one vertical layout, which the
 * constructor then installs as content. Focus listeners flag earlier fields that are still empty
 * as the user moves down the form, and text-change listeners clear those flags once the user
 * types. Save runs validateFields, which calls changePassword only when every check passes. The
 * dialog's own code closes it only on Cancel or after a successful change.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.accounts.Accounts;
import com.garvarex.cloud.portal.PortalValidator;
import com.garvarex.cloud.portal.portlets.zPortlet;

public class DialogChangePassword extends zPortlet {
    
    VerticalLayout verticalLayout;
    PasswordField oldPassText;
    PasswordField newPassText;
    PasswordField repeatNewPassText;
    /**
     * Snapshots of the three field values, refreshed at the start of each validateFields call and
     * empty until the first Save; the match check reads these rather than the fields.
     */
    String oldPass = "";
    String newPass = "";
    String repeatPass = "";
    
    Button cancelButton;
    Button saveButton;
    HorizontalLayout buttonLayout;
    
    public DialogChangePassword() {
        
        setCaption("Reset Password");
        init();
        setHeightUndefined();
        setWidth(300, Sizeable.Unit.PIXELS);
        
        // verticalLayout is created inside init, so setContent has to come after the init call or
        // it would receive null.
        setContent(verticalLayout);
        
    }
    
    public void init() {
        
        verticalLayout = new VerticalLayout();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        
        oldPassText = new PasswordField();
        newPassText = new PasswordField();
        repeatNewPassText = new PasswordField();
        
        oldPassText.setCaption("Current Password");
        newPassText.setCaption("New Password");
        repeatNewPassText.setCaption("Confirm Password");
        
        // Entering the new-password field while the current password is still empty marks the
        // current field, and that error stays until the user types there.
        newPassText.addFocusListener(new FieldEvents.FocusListener() {
            
            @Override
            public void focus(FieldEvents.FocusEvent event) {
                if (oldPassText.getValue().isEmpty()) {
                    oldPassText.setComponentError(new UserError("Must not be empty"));
                }
            }
        });
        
        // Typing here clears both this field's error and the dialog-level error that
        // changePassword sets after a failed save, so messages from an earlier attempt disappear.
        oldPassText.addTextChangeListener(new FieldEvents.TextChangeListener() {
            
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                oldPassText.setComponentError(null);
                setComponentError(null);
                
            }
        });
        
        newPassText.addTextChangeListener(new FieldEvents.TextChangeListener() {
            
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                newPassText.setComponentError(null);
                setComponentError(null);
                
            }
        });
        
        // Only this field's own error is cleared here, so a dialog-level error from a failed save
        // stays visible while the user edits the confirmation.
        repeatNewPassText.addTextChangeListener(new FieldEvents.TextChangeListener() {
            
            @Override
            public void textChange(FieldEvents.TextChangeEvent event) {
                repeatNewPassText.setComponentError(null);
                
            }
        });
        
        // On entering the confirmation field, both fields above are checked: empty ones are
        // flagged, and a non-empty new password that PortalValidator.CheckPasswordComplexity
        // rejects is marked as poor strength before the user confirms it.
        repeatNewPassText.addFocusListener(new FieldEvents.FocusListener() {
            
            @Override
            public void focus(FieldEvents.FocusEvent event) {
                if (oldPassText.getValue().isEmpty()) {
                    oldPassText.setComponentError(new UserError("Must not be empty"));
                }
                if (newPassText.getValue().isEmpty()) {
                    newPassText.setComponentError(new UserError("Must not be empty"));
                } else {
                    boolean isStrongPassword = PortalValidator.CheckPasswordComplexity(newPassText.getValue());
                    if (isStrongPassword == false) {
                        newPassText.setComponentError(new UserError("Password Strength: Poor"));
                    }
                }
            }
        });
        
        cancelButton = new Button("Cancel");
        cancelButton.addClickListener(new Button.ClickListener() {
            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                Close();
            }
        });
        
        saveButton = new Button("Save");
        saveButton.addClickListener(new Button.ClickListener() {
            
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // Save never changes the password directly; validateFields decides whether
                // changePassword runs.
                validateFields();
            }
        });
        
        buttonLayout = new HorizontalLayout();
        buttonLayout.setMargin(true);
        buttonLayout.setSpacing(true);
        buttonLayout.addComponent(cancelButton);
        buttonLayout.addComponent(saveButton);
        
        verticalLayout.addComponent(oldPassText);
        verticalLayout.addComponent(newPassText);
        verticalLayout.addComponent(repeatNewPassText);
        verticalLayout.addComponent(buttonLayout);
        
        verticalLayout.setComponentAlignment(oldPassText, Alignment.MIDDLE_CENTER);
        verticalLayout.setComponentAlignment(newPassText, Alignment.MIDDLE_CENTER);
        verticalLayout.setComponentAlignment(repeatNewPassText, Alignment.MIDDLE_CENTER);
        verticalLayout.setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);
        
    }
    
    /**
     * Authenticates with the username from ui.sessionlocal.user and the typed current password. A
     * result of -1 is treated as a wrong password and marks the current-password field; any other
     * value goes on to ChangePassword with id_user and the new password. A false result leaves the
     * dialog open with a dialog-wide error so the user can retry.
     */
    private void changePassword() {
        
        Accounts ac = new Accounts();
        
        long retVal = ac.AuthenticateUserByEmail(ui.sessionlocal.user.username, (String) oldPassText.getValue());
        if (retVal == -1) {
            oldPassText.setComponentError(new UserError("Incorrect Password"));
        } else {
            boolean isChanged = ac.ChangePassword(ui.sessionlocal.user.id_user, (String) newPassText.getValue());
            if (isChanged) {
                Close();
            } else {
                setComponentError(new UserError("Error in changing password. Please try again."));
            }
        }
    }
    
    /**
     * Runs every check instead of stopping at the first failure, so each faulty field shows its
     * error at once. For example, an empty current password with new "abc" and confirm "abd" flags
     * the current field and the mismatch, and also weak strength if CheckPasswordComplexity
     * rejects "abc". Errors set here are not cleared by this method; the text-change listeners
     * remove them when the user edits the field.
     */
    public void validateFields() {
        
        boolean isValid = true;
        
        oldPass = (String) oldPassText.getValue();
        newPass = (String) newPassText.getValue();
        repeatPass = (String) repeatNewPassText.getValue();
        
        if (oldPassText.getValue().isEmpty()) {
            isValid = false;
            oldPassText.setComponentError(new UserError("Must not be empty"));
        }
        if (repeatNewPassText.getValue().isEmpty()) {
            isValid = false;
            repeatNewPassText.setComponentError(new UserError("Must not be empty"));
        }
        if (newPassText.getValue().isEmpty()) {
            isValid = false;
            newPassText.setComponentError(new UserError("Must not be empty"));
        }
        
        // Match and strength are checked only when both the new and the confirm value exist, since
        // empty values were already flagged above.
        if (!newPass.isEmpty() && !repeatPass.isEmpty()) {
            if (!newPass.equals(repeatPass)) {
                isValid = false;
                repeatNewPassText.setComponentError(new UserError("Passwords do not match"));
            }
            boolean isStrongPassword = PortalValidator.CheckPasswordComplexity(newPassText.getValue());
            if (isStrongPassword == false) {
                isValid = false;
                newPassText.setComponentError(new UserError("Password Strength: Poor"));
            }
        }
        
        if (isValid == true) {
            changePassword();
        }
    }
}
