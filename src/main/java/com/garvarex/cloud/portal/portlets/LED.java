/*
 * Offers three buttons that set the device LED on, off or to heartbeat mode through Context.led.
 * Init makes the holder panel the content and calls Build, which adds the buttons. Each click
 * calls the matching Context.led method directly, and the portlet keeps no LED state of its own.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.ui.Button;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

public class LED extends zPortlet {

	private static final long serialVersionUID = 1L;
	
	Panel panel_holder;
	VerticalLayout content;
	
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	
	Button button_on;
	Button button_off;
	Button button_heartbeat;
	
	public LED() {
		super();
		
		setStyleName("borderless");
		ShowTitlebar(false);
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");
		
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
	}
	
	@Override
	public void Init() {
		setContent(panel_holder);
		Build();
	}
	
	/**
	 * The buttons only send commands; nothing here reads or shows the LED's current state.
	 */
	void Build() {
		content.setSpacing(true);
		
		content.addComponent(button_on = new Button("On"));
		button_on.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Context.led.On();
			}
		});
		
		content.addComponent(button_off = new Button("Off"));
		button_off.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Context.led.Off();
			}
		});
		
		content.addComponent(button_heartbeat = new Button("Heartbeat"));
		button_heartbeat.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Context.led.Heartbeat();
			}
		});
	}
}
