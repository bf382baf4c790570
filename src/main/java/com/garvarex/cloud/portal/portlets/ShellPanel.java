/*
 * Shows a web terminal inside the portal by embedding a BrowserFrame aimed at port 4200 on the
 * session's host address, with a /telnet path in TELNET mode. The mode is fixed at construction,
 * where the borderless holder and layout are created. Init applies the theme, sets the holder as
 * content and calls Build to add the frame.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.ExternalResource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

public class ShellPanel extends zPortlet {
	private static final long serialVersionUID = 1L;
	
	public static enum ShellMode{SSH, TELNET};
	ShellMode mode = ShellMode.SSH;
	
	Panel panel_holder;
 
	VerticalLayout content;
	zTelyCloudPortalUI mainui;
	
	BrowserFrame browser_shell;
	
	public ShellPanel(ShellMode mode) {
		super();
		
		this.mode = mode;
		
		mainui = ((zTelyCloudPortalUI) ui);
		
		//remove border style
		setStyleName("borderless");
		ShowTitlebar(false);
		
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");
		
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		panel_holder.setWidth("100%");
		panel_holder.setHeight("100%");
		
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		
		content.setSizeUndefined();
		content.setWidth("100%");
		content.setHeight("100%");
	}
	
	public void Init() {
		ui.setTheme("ztelycloud_default");
		
		setContent(panel_holder);
		
		Build();
	}
	
	void Build() {
		
		content.setSpacing(true);
		
		// For a mode other than SSH or TELNET, such as null, the URL stays empty.
		String surl = "";
		
		if(mode == ShellMode.SSH) {
			surl = String.format("http://%s:4200", ui.sessionlocal.hostaddress);
		}
		else if(mode == ShellMode.TELNET) {
			surl = String.format("http://%s:4200/telnet", ui.sessionlocal.hostaddress);
		}
		
		// The frame has no caption and fills the layout, which in turn fills the holder.
		browser_shell = new BrowserFrame(null, new ExternalResource(surl));
		browser_shell.setWidth("100%");
		browser_shell.setHeight("100%");
		
		content.addComponent(browser_shell);
		
		panel_holder.focus();	
	}
}
