/*
 * Completes an email-validation link. Init looks up the token, and when it names a user, records a
 * validated event, sets the account state to "good" and shows a confirmation page with a Login
 * button. Any other outcome shows an error page. The token is deleted only when the state change
 * and both directory creations succeed.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zVaadin;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionEmailValidation extends zPortlet
{
	private static final long serialVersionUID = 1L;

	zTelyCloudPortalUI mainui=(zTelyCloudPortalUI)ui;
	VerticalLayout content=null;
	Label label_title;

	JSONObject jdata=null;
	/**
	 * Stays -1 unless the token data parses and carries id_user; Init treats any value not above
	 * zero as an invalid link.
	 */
	long id_user=-1;
	String token;

	public ActionEmailValidation(String tk)
	{
		token=tk;

		this.setSizeFull();
		this.setStyleName("borderless");

		content=new VerticalLayout();
		content.setMargin(true);
		this.setContent(content);
	}

	@Override
	public void Init()
	{
		String data=Context.tokens.Fetch(this.token,"emailvalidation");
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
			JSONObject jobj=Context.accounts.GetInformation(id_user);
			String email=jobj.optString("email");

			// The event is submitted before the state change, so it is recorded even when
			// ExecuteChangeState fails and the error page is shown.
			Context.events.SubmitEvent("user","account","validated",email);

			if(ExecuteChangeState())
				BuildEmailValidated();
			else
				Error();
		}
		else
			Error();
	}

	public void Error() { setContent(content); BuildError(); }

	void BuildEmailValidated()
	{
		// The Login blotter gets emailverified set, while the Login button below opens a plain
		// Login without that flag.
		Login login=new Login();
		login.emailverified=true;
		mainui.ShowBlotter(login);
		
		content.removeAllComponents();

		String msg=Context.messaging.GetMessage("account","postvalidation");
		// A missing or empty configured message falls back to built-in HTML, and the label renders
		// either one as HTML.
		if(msg==null || msg.isEmpty()) msg="<p style='font-size:20px'>Email Validated</p>";
		label_title=new Label(msg);
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);
		content.addComponent(zVaadin.VerticalSpacer(10));

		Button button_login=new Button("Login");
		button_login.addClickListener(new Button.ClickListener(){
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				mainui.ShowBlotter(new Login());
			}});
		content.addComponent(button_login);
		content.setComponentAlignment(button_login,Alignment.MIDDLE_CENTER);
	}

	void BuildError()
	{
		content.removeAllComponents();

		String msg=Context.messaging.GetMessage("account","alreadyvalidated");
		if(msg==null || msg.isEmpty()) msg="<p style='font-size:20px; color: red'>This account has already been verified</p>";
		label_title=new Label(msg);
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title,Alignment.TOP_CENTER);
		content.addComponent(zVaadin.VerticalSpacer(10));

		Button button_login=new Button("Login");
		button_login.addClickListener(new Button.ClickListener(){
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				mainui.ShowBlotter(new Login());
			}});
		content.addComponent(button_login);
		content.setComponentAlignment(button_login,Alignment.MIDDLE_CENTER);
	}

	@SuppressWarnings("deprecation")
	boolean ExecuteChangeState()
	{
		boolean retval=false;

		// The return value depends only on SetState. Failed directory creation leaves the token
		// undeleted but still shows the validated page. Because of the &&, the none directory is
		// attempted only after the default one succeeds.
		retval=Context.accounts.SetState(id_user,"good");

		if(retval)
		{
			if(Context.accounts.createDefaultDirectory(id_user) && Context.accounts.createNoneDirectory(id_user))
				Context.tokens.Delete(token,"emailvalidation");
		}

		return retval;
	}
}
