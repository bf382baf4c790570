package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class NotImplemented extends zPortlet {

	public NotImplemented() {
		
		// Window properties
		setWidth((float)320, Sizeable.Unit.PIXELS);
		setHeight((float)85, Sizeable.Unit.PIXELS);
		setCaption("System Message");

		// Create VerticalLayout for the window contents
		VerticalLayout layout = new VerticalLayout();
		layout.setSpacing(true);
		layout.setMargin(true);

		// Add information to the window
		Label label = new Label("*** Not Implemented ***");
		label.setSizeUndefined();
		layout.addComponent(label);
		layout.setComponentAlignment(label, Alignment.MIDDLE_CENTER);

		// Set content for the window
		setContent(layout);
	}
}
