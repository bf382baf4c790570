/*
 * Logs the user out as soon as the portlet is initialised: it shows an empty layout, deletes the
 * session token from the shared session store, blanks the local copy, and then swaps the blotter
 * to a new Login portlet.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Page;
import com.vaadin.shared.Position;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

@SuppressWarnings("serial")
public class Logout extends zPortlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Field initialisers run after the superclass constructor, so this cast sees whatever ui holds
	 * at construction time.
	 */
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	
	VerticalLayout content = null;
	Notification notif_error;

	//---------------------------------------------------------------
	public Logout() {
		setSizeFull();
		setStyleName("borderless");
		
		content = new VerticalLayout();
		content.setMargin(true);
		
		notif_error = new Notification("", Notification.Type.ERROR_MESSAGE);
	}
	
	//---------------------------------------------------------------
	@Override
	public void Init() 
	{
		setContent(content);
		
		ExecuteLogout();
	}
	
	//---------------------------------------------------------------
	boolean ExecuteLogout()
	{
		boolean retval = false;

		// The session's token ends with the logout
		retval = Context.sessions.Delete(mainui.sessionlocal.authtoken);
		// Blanked even when Delete fails, so this UI never reuses the token.
		mainui.sessionlocal.authtoken = "";

		BuildPostLogout();
		
		return retval;
	}

	//---------------------------------------------------------------
	void ShowError(String message)
	{
		// Only rendered as markup because HTML content is enabled below.
		String htmlmessage = new StringBuilder("</br>").append(message).toString();
		
		notif_error.setCaption(htmlmessage);
		notif_error.setHtmlContentAllowed(true);
		// Stays visible for 5000 ms, that is, five seconds.
		notif_error.setDelayMsec(5000);
		notif_error.setPosition(Position.MIDDLE_CENTER);
		notif_error.show(Page.getCurrent());
	}
	
	//---------------------------------------------------------------
	void BuildPostLogout()
	{
		// Runs after the token is gone, so the Login view starts without a session.
		mainui.ShowBlotter(new Login());
	}
}
