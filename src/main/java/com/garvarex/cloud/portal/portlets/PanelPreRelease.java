/*
 * Builds a portlet that holds a single, still empty "Pre-Release" form panel, 850 pixels wide,
 * inside a borderless holder panel. The constructor prepares the holder and its vertical layout.
 * Init installs the holder and calls Build, which adds the form panel. The attach and detach hooks
 * do nothing.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

public class PanelPreRelease extends zPortlet {

	private static final long serialVersionUID = 1L;

	int panelwidth = 850;
	int buttonwidth = 85;

	Panel panel_holder;
	VerticalLayout content;

	zTelyCloudPortalUI mainui;
	DisplaySettings dispSettings;

	zPanel panel_prerelease;
	FormLayout layout_prerelease;



	public PanelPreRelease()
	{
		// Casts the inherited ui field to the portal UI type.
		mainui = (zTelyCloudPortalUI) ui;

		dispSettings = DisplaySettings.INSTANCE;


		//### MAIN PANEL 
		setStyleName("borderless");
		ShowTitlebar(false);
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");

		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		panel_holder.setContent( content = new VerticalLayout() );
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
	}
	public void Init()
	{
		setContent(panel_holder);
		Build();
	}

	void Build()
	{
		content.setSpacing(true);
		Build_PreRelease();
	}
	/**
	 * Adds the titled panel and styles its form layout; no fields are placed in it.
	 */
	void Build_PreRelease()
	{

		// PRE-RELEASE PANEL 
		content.addComponent( panel_prerelease = new zPanel("Pre-Release"));
		panel_prerelease.setContent(layout_prerelease = new FormLayout());
		panel_prerelease.setSizeUndefined();
		panel_prerelease.setWidth( panelwidth, Sizeable.Unit.PIXELS );

		layout_prerelease.setStyleName("zpanelformlayout");
		layout_prerelease.setSpacing(true);
		layout_prerelease.setMargin(true);



	}



	public void onAttach()
	{
	}
	public void onDetach()
	{
	}




}
