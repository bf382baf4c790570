/*
 * A sample dialog whose three text fields must be answered correctly before it closes: any
 * non-empty string, the integer 2, and exactly "42". The constructor only sets up the outer
 * layout; the fields and buttons are built in Init, so Init has to run before onFocus or
 * ValidateForm touch q1 to q3. The Validate button runs the positive action and Response, then
 * closes only if ValidateForm passes, while Cancel always closes.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zVaadin;

public class DialogTestFormValidation extends zPortlet {

    //
    // GUI Variables
    //
    int buttonwidth = 85;
    /**
     * Created when the field is initialised so the constructor can install it as content before
     * Init adds anything to it.
     */
    VerticalLayout layout = new VerticalLayout();
    HorizontalLayout layout_buttons = new HorizontalLayout();
    VerticalLayout layout_text;
    Label label_text;
    Button button_positive;
    Button button_negative; 

    zEvent.Action action_positive = null;
    zEvent.Action action_negative = null;

    FormLayout form;
    TextField q1;
    TextField q2;
    TextField q3;

    HorizontalLayout footer;


    //
    // Constructor
    //
    public DialogTestFormValidation() {
        super();

        dialog_undefinedheight = true;
        setCaption("Test Form Validation");
        setSizeUndefined();
        setContent(layout);
        layout.setMargin(true);
        layout.setSizeUndefined();

    }

    //
    // Initalizes GUI
    //
    @Override
    public void Init() {


        form = new FormLayout();
        form.setSizeUndefined();
        form.setStyleName("zformlayout");

        form.addComponent(q1 = new TextField("Any String:",""));
        form.addComponent(q2 = new TextField("What does 1+1 =",""));
        form.addComponent(q3 = new TextField("Meaning of Life:",""));

        // q1 starts with "Any", which onFocus selects in full; q2 and q3 start empty.
        q1.setValue("Any");
        layout.addComponent(form);

        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_positive = new Button("Validate"));
        button_positive.setCaptionAsHtml(true);
        button_positive.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        // Pressing Enter triggers this button through the click shortcut, so it runs the same
        // validation as clicking.
        button_positive.setClickShortcut(KeyCode.ENTER);
        button_positive.addStyleName("primary");
        layout_buttons.addComponent(button_negative = new Button("Cancel"));
        button_negative.setCaptionAsHtml(true);
        button_negative.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        layout.addComponent(layout_buttons);
        layout.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);


        // Listeners
        button_positive.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if(action_positive != null) {
                    action_positive.Execute();
                }
                // The action and Response run on every click, even when validation then fails and
                // the dialog stays open.
                Response(DialogConfirm.UserResponse.POSITIVE);
                boolean valid = ValidateForm();
                if(valid)
                    Close();
            }
        });
        button_negative.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                if(action_negative != null) {
                    action_negative.Execute();
                }
                Response(DialogConfirm.UserResponse.NEGATIVE);
                Close();
            }
        });


        //
        // Ratios
        //
        layout.setExpandRatio(form, 1.0f);

    }

    /**
     * Takes DialogConfirm.UserResponse because this class defines no enum of its own; subclasses
     * can override it.
     */
    protected void Response(DialogConfirm.UserResponse response) {
        DialogConfirm.UserResponse result = DialogConfirm.UserResponse.NEGATIVE;
        if(response == DialogConfirm.UserResponse.POSITIVE) {
        }
    }

    boolean ValidateForm() {

        boolean retval = true;

        // All errors are cleared first, so after each attempt only the current problems show.
        q1.setComponentError(null);
        q2.setComponentError(null);
        q3.setComponentError(null);

        String answer1 = (String)q1.getValue();
        String answer2 = (String)q2.getValue();
        String answer3 = (String)q3.getValue();

        if(answer1.isEmpty()) {
            q1.setComponentError(zVaadin.Error("String can not be empty"));
            retval = false;
        }

        // parseInt rejects empty, decimal and padded input, so "", "2.0" and " 2" all get "Not an
        // integer", while "3" parses and gets "Really?".
        try {
            int number = Integer.parseInt(answer2);
            if(number != 2) {
                q2.setComponentError(zVaadin.Error("Really?"));
                retval = false;
            }
        } catch (NumberFormatException e) {
                q2.setComponentError(zVaadin.Error("Not an integer"));
                retval = false;
        }

        // Compared as an exact string, so "42 " or "042" fail.
        if(answer3.equals("42") == false) {
            q3.setComponentError(zVaadin.Error("Hint: What is 6 x 7<br>Reference: Hitchhikers Guide to the Galaxy<br><br><center><i>note the multi-line error</i></center>"));
            retval = false;
        }

        return(retval);

    }

    @Override
    public void onFocus() {
        // Moves focus to q1 and selects all of its text, so typing replaces the prefilled value;
        // q1 exists only after Init has run.
        q1.focus();
        q1.setSelectionRange(0, ((String)q1.getValue()).length());
    }



}
