/*
 * Edits the device's network settings in a Vaadin form: a hostname field, one tab per Ethernet
 * device (eth1 and eth0) with mode, IP address and netmask, and shared gateway and DNS fields.
 * Init takes the NetworkingInfo held by Context.networking and then calls Build, so ni is set
 * before any field reads it. The two mode combo listeners show the static-only fields only when a
 * device is set to static. Save is called only from the Save button; it copies the form back into
 * that same NetworkingInfo object and then calls Context.networking.Save().
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.splashscreen.SplashScreen;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;

import java.util.HashSet;
import java.util.Set;

public class Networking_Velocity extends zPortlet 
{
	
	/**
	 * Workers started by ModifySplashScreen. Each access locks this set, because every worker
	 * removes itself from it at the end of its Work.
	 */
	Set<zThread> set_threads = new HashSet<zThread>();	
	/**
	 * Settings object taken from Context.networking in Init. Build reads from it, and Save writes
	 * into this same object before calling Context.networking.Save().
	 */
	NetworkingInfo ni;
	
	private static final long serialVersionUID = 1L;	
	Panel panel_holder;
	VerticalLayout content;
	zTelyCloudPortalUI mainui;

	TextField text_hostname;

	TabSheet tab_network;
	
	VerticalLayout layout_panel_ethernet;
	Label label_ethernetmac;
	ComboBox combo_ethernet_mode;
	TextField text_ipaddress;
	Label label_ipaddress;
	TextField text_netmask;
	Label label_netmask;

	VerticalLayout layout_panel_ethernet2;
	Label label_ethernetmac2;
	ComboBox combo_ethernet_mode2;
	TextField text_ipaddress2;
	Label label_ipaddress2;
	TextField text_netmask2;
	Label label_netmask2;
	
	TextField text_gateway;
	TextField text_dns1;
	TextField text_dns2;
	
	Button button_save;

	zNetworking znet = new zNetworking();
	zNetworking.GetNetworkAddressesResponse net = znet.GetNetworkAddresses();

	/**
	* Create the portlet.
	*/
	public Networking_Velocity() 
	{	
		mainui = (zTelyCloudPortalUI)ui;
		
		// set some properties
		setStyleName("borderless");
		ShowTitlebar(false);
		setSizeUndefined();		
		setWidth("100%");	
		setHeight("100%");
		
		// build a panel for the GUI
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();			
		// content is the one vertical layout that every later component is added to. Its width
		// follows the panel, while its height grows with the form.
		panel_holder.setContent( content = new VerticalLayout() );		
		content.setMargin(true);
		content.setSizeUndefined();	
		content.setWidth("100%");
	}

	@Override
	public void Init()
	{
		// set ui
		setContent(panel_holder);
		// Must be assigned before Build, which reads the hostname and both devices' settings from
		// ni.
		ni = Context.networking.ni;
		Build();
	}

	/**
	 * Builds both device tabs and the shared gateway and DNS fields, then selects each device's
	 * current mode. The order matters: both combos and the gateway/DNS fields must exist before
	 * either combo is given a value, because the change listeners use all of them.
	 */
	void Build_Ethernet()
	{	
		// build tab		
		layout_panel_ethernet = new VerticalLayout();
		// This tab shows eth0 and is backed by ni.ethernetinfo. The second tab, captioned Ethernet
		// #1, shows eth1 and is backed by ni.ethernetinfo2.
		layout_panel_ethernet.setCaption("Ethernet #2");
		layout_panel_ethernet.setMargin(true);
		layout_panel_ethernet.setSpacing(true);
		layout_panel_ethernet.setWidthUndefined();
		layout_panel_ethernet.setHeightUndefined();		

		// Ethernet MAC Address
		layout_panel_ethernet.addComponent(label_ethernetmac = new Label());
		String mac = zNetworking.GetDeviceMacAddress("eth0");                        
		label_ethernetmac.setValue(String.format("MAC Address: %s", mac));		
		        
		// Ethernet Mode
		layout_panel_ethernet.addComponent(combo_ethernet_mode = new ComboBox("Mode"));
		// Only the three fixed items below can be chosen: typing and an empty selection are both
		// blocked.
		combo_ethernet_mode.setInvalidAllowed(false);
		combo_ethernet_mode.setTextInputAllowed(false);
		combo_ethernet_mode.setNullSelectionAllowed(false);
		combo_ethernet_mode.addItem("disabled");
		combo_ethernet_mode.setItemCaption("disabled", "Disabled");
		combo_ethernet_mode.addItem("dhcp");
		combo_ethernet_mode.setItemCaption("dhcp", "Automatic");
		combo_ethernet_mode.addItem("static");
		combo_ethernet_mode.setItemCaption("static", "Static");
		
		// IP address
		layout_panel_ethernet.addComponent(text_ipaddress = new TextField("IP Address"));
		text_ipaddress.setWidth(250.0f, Unit.PIXELS);		
		text_ipaddress.setValue(ni.ethernetinfo.connect_static_ip);
		
		// Network Mask
		layout_panel_ethernet.addComponent(text_netmask = new TextField("Network Mask"));		
		text_netmask.setWidth(250.0f, Unit.PIXELS);		
		text_netmask.setValue(ni.ethernetinfo.connect_static_netmask);
	
		// Shows this device's IP address and netmask only for static, and shows the gateway and
		// DNS fields when either device is static. The early returns matter while Build runs. When
		// combo_ethernet_mode gets its value, combo_ethernet_mode2 has none yet, so only the
		// IP/netmask visibility is set here. The gateway/DNS visibility is settled later, when the
		// second combo gets its value.
		combo_ethernet_mode.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				if(combo_ethernet_mode2 == null)
				{
					return;
				}
				String smode = (String)combo_ethernet_mode.getValue();
				String smode2 = (String)combo_ethernet_mode2.getValue();
				
				boolean vis = smode.equalsIgnoreCase("static");
				text_ipaddress.setVisible(vis);
				text_netmask.setVisible(vis);	
				
				if(smode2 == null)
				{
					return;
				}
				boolean vis_static = smode.equalsIgnoreCase("static") || smode2.equalsIgnoreCase("static");				
				text_gateway.setVisible(vis_static);
				text_dns1.setVisible(vis_static);
				text_dns2.setVisible(vis_static);
			}
			
		});

		// build tab					
		layout_panel_ethernet2 = new VerticalLayout();
		layout_panel_ethernet2.setCaption("Ethernet #1");
		layout_panel_ethernet2.setMargin(true);
		layout_panel_ethernet2.setSpacing(true);
		layout_panel_ethernet2.setWidthUndefined();
		layout_panel_ethernet2.setHeightUndefined();		

		// Ethernet MAC Address
		layout_panel_ethernet2.addComponent(label_ethernetmac2 = new Label());
		String mac2 = zNetworking.GetDeviceMacAddress("eth1");                        
		label_ethernetmac2.setValue(String.format("MAC Address: %s", mac2));		
		        
		// Ethernet Mode
		layout_panel_ethernet2.addComponent(combo_ethernet_mode2 = new ComboBox("Mode"));
		combo_ethernet_mode2.setInvalidAllowed(false);
		combo_ethernet_mode2.setTextInputAllowed(false);
		combo_ethernet_mode2.setNullSelectionAllowed(false);
		combo_ethernet_mode2.addItem("disabled");
		combo_ethernet_mode2.setItemCaption("disabled", "Disabled");
		combo_ethernet_mode2.addItem("dhcp");
		combo_ethernet_mode2.setItemCaption("dhcp", "Automatic");
		combo_ethernet_mode2.addItem("static");
		combo_ethernet_mode2.setItemCaption("static", "Static");
		
		// IP address
		layout_panel_ethernet2.addComponent(text_ipaddress2 = new TextField("IP Address"));
		text_ipaddress2.setWidth(250.0f, Unit.PIXELS);		
		text_ipaddress2.setValue(ni.ethernetinfo2.connect_static_ip);
		
		// Network Mask
		layout_panel_ethernet2.addComponent(text_netmask2 = new TextField("Network Mask"));		
		text_netmask2.setWidth(250.0f, Unit.PIXELS);		
		text_netmask2.setValue(ni.ethernetinfo2.connect_static_netmask);
				
		// Same logic for the second device. The first combo's value is always present here,
		// because Build assigns it first. For example, first 'dhcp' and second 'static' shows the
		// second IP/netmask fields and the gateway/DNS fields, and leaves the first device's
		// fields hidden.
		combo_ethernet_mode2.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				if(combo_ethernet_mode == null)
				{
					return;
				}
				String smode = (String)combo_ethernet_mode.getValue();
				String smode2 = (String)combo_ethernet_mode2.getValue();
				
				boolean vis = smode2.equalsIgnoreCase("static");
				text_ipaddress2.setVisible(vis);
				text_netmask2.setVisible(vis);	
				
				boolean vis_static = smode.equalsIgnoreCase("static") || smode2.equalsIgnoreCase("static");				
				text_gateway.setVisible(vis_static);
				text_dns1.setVisible(vis_static);
				text_dns2.setVisible(vis_static);
			}
			
		});
				
		// common
		content.addComponent(text_gateway = new TextField("Gateway"));				
		text_gateway.setWidth(250.0f, Unit.PIXELS);		
		text_gateway.setValue(ni.ethernetinfo.connect_static_gateway);
				
		content.addComponent(text_dns1 = new TextField("DNS #1"));				
		text_dns1.setWidth(250.0f, Unit.PIXELS);		
		text_dns1.setValue(ni.ethernetinfo.connect_static_dns1);
						
		content.addComponent(text_dns2 = new TextField("DNS #2"));				
		text_dns2.setWidth(250.0f, Unit.PIXELS);		
		text_dns2.setValue(ni.ethernetinfo.connect_static_dns2);
		
		// Maps the stored mode and style to a combo item. DISABLED gives 'disabled'. CONNECT with
		// DYNAMIC gives 'dhcp', and CONNECT with STATIC gives 'static'. Any other combination
		// falls back to 'dhcp'.
		String ethernetset = "dhcp";
		if(ni.ethernetinfo.mode == NetworkingEthernetInfo.Mode.DISABLED)
		{
			ethernetset = "disabled";
		} else if(ni.ethernetinfo.mode == NetworkingEthernetInfo.Mode.CONNECT)
		{
			if(ni.ethernetinfo.style == NetworkingEthernetInfo.Style.DYNAMIC)
			{
				ethernetset = "dhcp";
			} else if(ni.ethernetinfo.style == NetworkingEthernetInfo.Style.STATIC)
			{
				ethernetset = "static";
			}			
		}

		// Setting the value fires the first listener, which sets this device's IP/netmask
		// visibility.
		combo_ethernet_mode.setValue(ethernetset);

		// Same mapping for the second device. It is assigned last, so its listener sees both modes
		// and settles the gateway/DNS visibility.
		ethernetset = "dhcp";
		if(ni.ethernetinfo2.mode == NetworkingEthernetInfo.Mode.DISABLED)
		{
			ethernetset = "disabled";
		} else if(ni.ethernetinfo2.mode == NetworkingEthernetInfo.Mode.CONNECT)
		{
			if(ni.ethernetinfo2.style == NetworkingEthernetInfo.Style.DYNAMIC)
			{
				ethernetset = "dhcp";
			} else if(ni.ethernetinfo2.style == NetworkingEthernetInfo.Style.STATIC)
			{
				ethernetset = "static";
			}			
		}
		
		combo_ethernet_mode2.setValue(ethernetset);

		// Adding eth1's tab first puts the tab captioned Ethernet #1 before Ethernet #2.
		tab_network.addTab(layout_panel_ethernet2);
		tab_network.addTab(layout_panel_ethernet);		
	}
	
	/**
	 * Lays out the hostname field, the tab sheet and the Save button. tab_network must exist
	 * before Build_Ethernet runs, because Build_Ethernet adds its tabs to it.
	 */
	void Build()
	{	
		content.setSpacing(true);
		
		// hostname
		this.content.addComponent(text_hostname = new TextField("Hostname"));		
		text_hostname.setWidth(300.0f, Unit.PIXELS);		
		text_hostname.setValue(ni.hostname);
		
		content.addComponent(tab_network = new TabSheet());		
		tab_network.setStyleName("framed");		
		tab_network.addStyleName("equal-width-tabs");
		tab_network.setWidth(300.0f, Unit.PIXELS);
		tab_network.setHeight(240.0f, Unit.PIXELS);		
		
		Build_Ethernet();		

		// save
		content.addComponent(button_save = new Button("Save"));
		button_save.addClickListener(new Button.ClickListener() 
		{			
			@Override
			public void buttonClick(Button.ClickEvent event) 
			{
				Save();
			}
		});		
	}
	
	/**
	 * Registers a ThreadWorker in set_threads and then starts it. self is assigned before Start so
	 * the worker can later remove this exact object from the set.
	 */
	void ModifySplashScreen()
	{
		ThreadWorker thread = new ThreadWorker();
		thread.self = thread;
		synchronized (set_threads) 
		{
			set_threads.add(thread);
		}
		thread.Start();
	}
	
	/**
	 * Generates splash_custom.png, shows it through Context.showimage, then removes itself from
	 * set_threads while holding the set's lock.
	 */
	class ThreadWorker extends zThread
	{
		public ThreadWorker self=null;
		
		@Override
		public void Work()
		{
			SplashScreen sscrn = new SplashScreen();			
			sscrn.Generate("splash_custom.png");
			
			Context.showimage.Show("splash_custom.png");
			
			synchronized(set_threads)
			{
				set_threads.remove(self);
			}
		}		
	}	
	
	/**
	 * Copies every field back into ni, trimming the text, then calls Context.networking.Save().
	 * Modes map back this way: 'disabled' gives DISABLED. Anything else gives CONNECT, with 'dhcp'
	 * giving DYNAMIC and any other item giving STATIC. A disabled device keeps its previous style.
	 * Static IP, netmask, gateway and DNS are stored whatever the mode, including values typed
	 * into fields that are now hidden.
	 */
	void Save()
	{
		ni.hostname = ((String)text_hostname.getValue()).trim();
		
		String mode = (String)combo_ethernet_mode.getValue();
		if(mode.equalsIgnoreCase("disabled"))
		{
			ni.ethernetinfo.mode = NetworkingEthernetInfo.Mode.DISABLED;
		} else {
			ni.ethernetinfo.mode = NetworkingEthernetInfo.Mode.CONNECT;
			if(mode.equalsIgnoreCase("dhcp"))
			{
				ni.ethernetinfo.style = NetworkingEthernetInfo.Style.DYNAMIC;
			} else {
				ni.ethernetinfo.style = NetworkingEthernetInfo.Style.STATIC;
			}
		}
		
		ni.ethernetinfo.connect_static_ip = ((String)text_ipaddress.getValue()).trim();		
		ni.ethernetinfo.connect_static_netmask = ((String)text_netmask.getValue()).trim();		

		mode = (String)combo_ethernet_mode2.getValue();
		if(mode.equalsIgnoreCase("disabled"))
		{
			ni.ethernetinfo2.mode = NetworkingEthernetInfo.Mode.DISABLED;
		} else {
			ni.ethernetinfo2.mode = NetworkingEthernetInfo.Mode.CONNECT;
			if(mode.equalsIgnoreCase("dhcp"))
			{
				ni.ethernetinfo2.style = NetworkingEthernetInfo.Style.DYNAMIC;
			} else {
				ni.ethernetinfo2.style = NetworkingEthernetInfo.Style.STATIC;
			}
		}
		
		ni.ethernetinfo2.connect_static_ip = ((String)text_ipaddress2.getValue()).trim();		
		ni.ethernetinfo2.connect_static_netmask = ((String)text_netmask2.getValue()).trim();		
		
		ni.ethernetinfo.connect_static_gateway = ((String)text_gateway.getValue()).trim();		
		ni.ethernetinfo.connect_static_dns1 = ((String)text_dns1.getValue()).trim();		
		ni.ethernetinfo.connect_static_dns2 = ((String)text_dns2.getValue()).trim();		
		
		Context.networking.Save();					
	}	
	
}
