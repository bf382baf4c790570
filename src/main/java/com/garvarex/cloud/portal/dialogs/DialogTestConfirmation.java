/*
 * A sample confirmation dialog that fills the inherited fields with a fixed question and Yes/No
 * labels, then prints which button was pressed to standard output.
 */
package com.garvarex.cloud.portal.dialogs;

public class DialogTestConfirmation extends DialogConfirm {

    //
    // Constructor
    //
    public DialogTestConfirmation() {
        super();

        title = "Test Confirmation";
        text = "<center>Are you sure you want to do this?<br>This is a very long string.</center>";
        positive = "Yes";
        negative = "No";
        // Needed because super() ran Init while all values were still null, which hid both
        // buttons.
        SetValues(title, text, positive, negative);

    }

    //
    // Code to run on response (Override to execute code)
    //
    @Override
    protected void Response(UserResponse response) {
        if(response == UserResponse.POSITIVE) {
            System.out.println("***Positive");
        } else if(response == UserResponse.NEGATIVE) {
            System.out.println("***Negative");
        }
    }

}
