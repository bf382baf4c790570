/*
 * Builds the password-reset request screen: an email field, an optional reCAPTCHA and Submit and
 * Cancel buttons. Init calls BuildForgotPassword, which has to run before any handler, because the
 * handlers read text_email and, when the "captcha/use" setting is true, captcha and captchaLayout.
 * Submit runs ForgotPasswordValidate and, only if that passes, ExecuteForgotPassword. That method
 * saves a random token tied to the user id, mails a reset link carrying the token and then swaps
 * the form for a confirmation through PostForgotPassword. Cancel and the confirmation's OK button
 * both open a new Login portlet.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.wcs.wcslib.vaadin.widget.recaptcha.ReCaptcha;
import com.wcs.wcslib.vaadin.widget.recaptcha.shared.ReCaptchaOptions;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEmail;
import com.garvarex.tools.zVaadin;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends zPortlet {

	private static final long serialVersionUID = 1L;
	
	//--[UI elements]-----------------------------------------------------------
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	/**
	 * Created once in the constructor; the form goes into it first, and PostForgotPassword later
	 * empties it and puts the confirmation in its place.
	 */
	VerticalLayout content = null;
	
	Label label_title;
	TextField text_email;
	
	Button button_submit;
	Button button_cancel;
	
	/**
	 * The captcha and its layout are created only when "captcha/use" is true at build time and are
	 * otherwise left null, so every later use checks the same setting first.
	 */
	ReCaptcha captcha;
	HorizontalLayout captchaLayout;
	
	//--[Constructor]------------------------------------------------------------
	public ForgotPassword() {
		setSizeFull();
		setCaption("Password Request");
		
		//--[Elements]------------------------------------------------------------
		content = new VerticalLayout();
		content.setWidth("100%");
		content.setSpacing(true);
		
		setContent(content);
	}
	
	//--[Functions]--------------------------------------------------------------
	@Override
	public void  Init() {
		BuildForgotPassword();
	}
	
	void BuildForgotPassword() {
		final int fieldwidth = 310;
		
		label_title = new Label("<span style='font-size:18px;'>Forgot your password?</span>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.MIDDLE_CENTER);
		
		FormLayout form = new FormLayout ();
		form.setWidth(325,Sizeable.Unit.PIXELS);
		content.addComponent(form);
		content.setComponentAlignment(form, Alignment.MIDDLE_CENTER);
		
		text_email = new TextField();
		text_email.setMaxLength(64);
		text_email.setCaption("Email");
		text_email.setWidth(fieldwidth, Sizeable.Unit.PIXELS);
		form.addComponent(text_email);
		
		if(Context.dictionary.GetBoolean("captcha/use")) {
			captchaLayout = new HorizontalLayout();
			captcha = LoadCaptcha();
			captcha.setWidth(315, Sizeable.Unit.PIXELS);   
			captchaLayout.addComponent(captcha);
			form.addComponent(captchaLayout);
		}
		
		//--[Buttons]--------------------------------------------------------------
		HorizontalLayout layout_buttons = new HorizontalLayout();
		
		button_submit = new Button("Submit");
		// Enter goes through the same listener as a click, so it still passes through validation.
		button_submit.setClickShortcut(ShortcutAction.KeyCode.ENTER);
		button_submit.setStyleName("primary");
		button_submit.addClickListener(new button_submit_clicked());
		layout_buttons.addComponent(button_submit);
		
		button_cancel = new Button("Cancel");
		button_cancel.addClickListener( new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				mainui.ShowBlotter(new Login());
			}
		});
		layout_buttons.addComponent(button_cancel);
		
		layout_buttons.setSizeUndefined();
		layout_buttons.setSpacing(true);
		content.addComponent(layout_buttons);
		content.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);
		
		// Adding the button row to the form moves it out of content, because a Vaadin component
		// has one parent, so the buttons end up below the form fields.
		form.addComponent(layout_buttons);
		
		//--[Set focus and highlight]---------------------------------------------
		text_email.focus();
		text_email.setCursorPosition(0);
		// Selects the whole current text; at build time the field is empty, so the range is 0 to
		// 0.
		text_email.setSelectionRange(0, ((String)text_email.getValue()).length());
	}
	
	//-------------------------------------------------------------------------
	class button_submit_clicked implements Button.ClickListener {
		private static final long serialVersionUID = 1L;

		public void buttonClick(Button.ClickEvent e) {
			// Execution only runs when validation returns true.
			if(ForgotPasswordValidate())
				ExecuteForgotPassword();
		}
	}
	
	//-------------------------------------------------------------------------
	boolean ForgotPasswordValidate() {
		boolean retval = true;
		
		String email = ((String)text_email.getValue()).trim();
		
		text_email.setComponentError(null);
		if(!zEmail.Validate(email)) {
			text_email.setComponentError(zVaadin.Error("Error! Invalid email format"));
			
			if(Context.dictionary.GetBoolean("captcha/use")) {
				// Repaints the captcha and clears its layout's error; isCaptchValid below then
				// decides again whether that error is shown.
				captcha.markAsDirty();
				captchaLayout.setComponentError(null);
			}
			
			retval = false;
		} else {
			if(!Context.accounts.ExistsEmail(email)) {
				text_email.setComponentError(zVaadin.Error("Error! There is no account for this email"));
				
				if(Context.dictionary.GetBoolean("captcha/use")) {
					captcha.markAsDirty();
					captchaLayout.setComponentError(null);
				}
				
				retval = false;
			}
		}

		if(!isCaptchValid())
			retval = false;
		
		return(retval);
	}
	
	//-------------------------------------------------------------------------
	boolean isCaptchValid() {
		boolean retval = true;
		
		if(Context.dictionary.GetBoolean("captcha/use")) {
			captchaLayout.setComponentError(null);
		    if(!captcha.validate()) {
		    	retval = false;
		    	captchaLayout.setComponentError(zVaadin.Error("Error! Please enter valid value for the captcha"));
		    	captcha.markAsDirty();
		    }
		}
		
		return(retval);
	}
	
	//-------------------------------------------------------------------------
	boolean ExecuteForgotPassword() {
		boolean retval = false;
		
		long id_user = -1;
		String email = ((String)text_email.getValue()).trim();
		id_user = Context.accounts.FindUserByEmail(email);
		
		if(Context.accounts.GetStateByUserId(id_user)) {
			if(id_user > 0) {
				//--[Reset link ]--------------------------------------------------
				String token = UUID.randomUUID().toString();
				String category = "resetpassword";
				int expire = 60;
				
				JSONObject data = new JSONObject();
				// For user 42 the stored payload is {"id_user":42}. A JSONException is swallowed,
				// which would leave "{}".
				try { data.put("id_user",id_user); } catch(JSONException ex) {}
				
				Context.tokens.Save(token,category,expire,data.toString());
				
				//--[Email]--------------------------------------------------------
				String baseUrl = Context.dictionary.GetNode("portal/weburl");
				// Unset, the link leads back to the address this server was reached on, as the validation link does
				if(baseUrl.isEmpty()) baseUrl = String.format("%s://%s%s",mainui.sessionlocal.protocol,mainui.host,mainui.hostpath);
				
				// A base URL B and token T give "B?action=resetpassword&token=T".
				String link = String.format("%s?action=resetpassword&token=%s",baseUrl,token);
				
				// The template's {resetpasswordlink} placeholder is replaced below; the braces are
				// escaped because replaceAll treats its first argument as a regex.
				String msg = Context.messaging.GetMessage("account","forgotpasswordemail");
				
				msg = msg.replaceAll("\\{resetpasswordlink\\}", link);
				
				Context.mail.Send("telyPortal",email,"Password Reset Request",msg);
				
				// The form is replaced only after the mail has been sent.
				PostForgotPassword();
			}
		} else {
			text_email.setComponentError(new UserError("Email address not validated"));
			text_email.setValidationVisible(true);
		}
		
		
		retval = true;
		return(retval);
	}
	
	//-------------------------------------------------------------------------
	void PostForgotPassword() {
		content.removeAllComponents();
		
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setMargin(true);
		layout.setSizeUndefined();
		
		Label label_msg = new Label();
		label_msg.setContentMode(ContentMode.HTML);
		
		String email = ((String)text_email.getValue()).trim();		
		String msg = Context.messaging.GetMessage("account","postforgotpassword");
		
		msg = msg.replaceAll("\\{email\\}", email);
		label_msg.setValue(msg);
		
		layout.addComponent(label_msg);
		layout.addComponent(zVaadin.VerticalSpacer(10));
		
		Button button_ok = new Button("OK");
		button_ok.addClickListener( new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				mainui.ShowBlotter(new Login());
			}
		});
		layout.addComponent(button_ok);
		
		content.addComponent(layout);
	}
	
	/**
	 * The keys come from the main UI. The theme is set through double-brace initialisation, which
	 * makes an anonymous subclass of ReCaptchaOptions.
	 */
	private ReCaptcha LoadCaptcha(){
		return new ReCaptcha(mainui.PRIVATE_KEY, mainui.PUBLIC_KEY, new ReCaptchaOptions() {{theme = "white";}});
	}
}
