/*
 * Lets a user set a new password from a reset link. Init resolves the token to a user id and
 * builds a two-field form. The click handler runs Validate and then ExecuteChangePassword, which
 * changes the password, deletes the token and swaps in a confirmation page. A failed validation or
 * change leaves the form in place, shows red status text under the affected field and re-enables
 * the button. Every page is built into the one content layout, and each builder clears it first.
 */
package com.garvarex.cloud.portal.portlets;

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
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.PortalValidator;
import com.garvarex.cloud.portal.components.StatusPackager;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zVaadin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portlet opened from a password-reset link. Its Init resolves the token and builds the form, or
 * the error page for a token that resolves to no user.
 */
public class ActionResetPassword extends zPortlet
{
	private static final long serialVersionUID = 1L;

	VerticalLayout content=null;
	Label label_title;
	Label label_subtitle;

	PasswordField text_password;
	PasswordField text_password2;
	StatusPackager status_password;
	StatusPackager status_password2;
	Button button_change;

	JSONObject jdata=null;
	/**
	 * Stays -1 when the token is unknown, unparseable or lacks the key; Init shows the error page
	 * for any value not above zero.
	 */
	long id_user=-1;
	String token;

	final zTelyCloudPortalUI mainui=(zTelyCloudPortalUI)ui;

	public ActionResetPassword(String tk)
	{
		token=tk;

		this.setSizeFull();
		this.setStyleName("borderless");
		this.setCaption("Password Reset");

		// The layout is not made the portlet content here; Init does that on both of its paths.
		content=new VerticalLayout();
		content.setMargin(true);
	}

	@Override
	public void Init()
	{
		String data=Context.tokens.Fetch(token,"resetpassword");
		if(data!=null)
		{
			try
			{
				jdata=new JSONObject(data);
				id_user=jdata.optLong("id_user",-1);
			}
			catch(JSONException e) {}
		}

		if(id_user>0)
		{
			setContent(content);
			BuildForgotPassword();
			// Focus is requested after the build because the field is created there.
			text_password.focus();
		}
		else
			Error();
	}

	public void Error() { setContent(content); BuildError(); }

	void BuildForgotPassword()
	{
		int fieldwidth=220;
		
		content.removeAllComponents();

		label_title=new Label("<p style='font-size:20px'>Reset Password</p>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);

		FormLayout form=new FormLayout();
		form.setWidth(325.0f,Sizeable.Unit.PIXELS);
		content.addComponent(form);
		content.setComponentAlignment(form,Alignment.MIDDLE_CENTER);

		text_password=new PasswordField();
		// Both fields cap input at 64 characters and sit inside a StatusPackager, which holds the
		// caption and the status text that SetError and SetError2 write.
		text_password.setMaxLength(64);
		text_password.setWidth(fieldwidth,Sizeable.Unit.PIXELS);
		text_password.setImmediate(true);
		status_password=new StatusPackager(text_password);
		status_password.setCaption("Password");
		status_password.setWidth("100%");
		form.addComponent(status_password);

		text_password2=new PasswordField();
		text_password2.setMaxLength(64);
		text_password2.setWidth(fieldwidth,Sizeable.Unit.PIXELS);
		text_password2.setImmediate(true);
		status_password2=new StatusPackager(text_password2);
		status_password2.setCaption("Confirm Password");
		status_password2.setWidth("100%");
		form.addComponent(status_password2);

		button_change=new Button("Change Password");
		button_change.setEnabled(true);
		// The button disables itself on click to block double submission. It is re-enabled when
		// validation or the change fails, and a successful change replaces the whole page.
		button_change.setDisableOnClick(true);
		button_change.addClickListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				if(Validate())
				{
					if(!ExecuteChangePassword())
					{
						SetError("Error! Password could not be changed");
						button_change.setEnabled(true);
					}
				}
				else
					button_change.setEnabled(true);
			}
		});

		form.addComponent(zVaadin.VerticalSpacer(10));

		HorizontalLayout buttonlayout=new HorizontalLayout();
		buttonlayout.setSpacing(true);
		buttonlayout.addComponent(button_change);
		form.addComponent(buttonlayout);
	}

	void BuildError()
	{
		content.removeAllComponents();

		// This page is shown for any token that does not resolve to a positive user id, not only
		// for one that was already used.
		label_title=new Label("<p style='font-size:20px;'>Your password has already been changed</p>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);
		label_title=new Label("<p style='font-size:16px;'>If you need to change your password again please submit another request</p>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);

		content.addComponent(zVaadin.VerticalSpacer(15));

		Button button_login;
		content.addComponent(button_login=new Button("Login"));
		button_login.addClickListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				mainui.ShowBlotter(new Login());
			}
		});
		content.setComponentAlignment(button_login,Alignment.MIDDLE_CENTER);
	}

	void SetError(String msg)
	{
		// Null clears both the status text and the field's error marker; any other message sets
		// red status text and a UserError on the password field. SetError2 does the same for the
		// confirmation field.
		if(msg==null) { status_password.SetStatus(""); text_password.setComponentError(null); }
		else { status_password.SetStatusWithColor(msg,"#FF0000"); text_password.setComponentError(new UserError(msg)); }
	}

	void SetError2(String msg)
	{
		if(msg==null) { status_password2.SetStatus(""); text_password2.setComponentError(null); }
		else { status_password2.SetStatusWithColor(msg,"#FF0000"); text_password2.setComponentError(new UserError(msg)); }
	}

	@SuppressWarnings("deprecation")
	boolean Validate()
	{
		boolean retval=true;
		String password=(String)text_password.getValue();
		String password2=(String)text_password2.getValue();

		// Both errors are cleared first so that messages from an earlier attempt do not linger
		// when this one passes.
		SetError(null);
		SetError2(null);

		// All checks run instead of stopping at the first failure. Example: an empty password with
		// "x" in the confirmation reports empty on the first field and mismatch on the second. The
		// strength check is then skipped, so the empty message is not overwritten.
		if(password.isEmpty()) { SetError("Error! Can not be empty"); retval=false; }

		if(!password2.equals(password)) { SetError2("Error! Passwords do not match"); retval=false; }

		// The strength check runs whenever both fields are filled, even if they differ. Its
		// message cannot replace another one on the first field, because when the password is
		// non-empty no earlier check writes there.
		if(!password.isEmpty() && !password2.isEmpty())
		{
			boolean isStrongPassword=PortalValidator.CheckPasswordComplexity((String)text_password.getValue());
			if(!isStrongPassword) { retval=false; SetError("Password Strength: Poor"); }
		}

		return retval;
	}

	@SuppressWarnings("deprecation")
	boolean ExecuteChangePassword()
	{
		boolean retval=false;
		String password=(String)text_password.getValue();

		retval=Context.accounts.ChangePassword(id_user,password);

		if(retval)
		{
			// The token is deleted only after ChangePassword reports success, so a failed change
			// leaves the token in place for another attempt from the same form.
			Context.tokens.Delete(token,"resetpassword");
			BuildPostChangePassword();
		}

		return retval;
	}

	void BuildPostChangePassword()
	{
		content.removeAllComponents();

		label_title=new Label("<p style='font-size:20px'>Password changed, please login</p>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);
		content.addComponent(zVaadin.VerticalSpacer(15));

		Button button_login;
		content.addComponent(button_login=new Button("Login"));
		button_login.addClickListener(new Button.ClickListener()
		{
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				mainui.ShowBlotter(new Login());
			}
		});
		content.setComponentAlignment(button_login,Alignment.MIDDLE_CENTER);
	}
}
