/*
 * Shows and stores cluster settings: an enable checkbox, a role, primary, secondary and cluster IP
 * addresses, and a state. Build creates the widgets and hooks the checkbox and Save listeners. It
 * then loads each value from Context.dictionary under the features/network/cluster keys. The
 * defaults are disabled, Primary, empty addresses and Standby. ProcessGUI hides every field except
 * the checkbox and the Save button while clustering is off, and Save writes all six values back to
 * the same keys.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zVaadin;

import java.util.HashSet;
import java.util.Set;

public class Networking_Velocity_Cluster extends zPortlet 
{
	
	Set<zThread> set_threads = new HashSet<zThread>();	
	NetworkingInfo ni;
	
	private static final long serialVersionUID = 1L;	
	Panel panel_holder;
	VerticalLayout content;
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;

	CheckBox check_enabled;
	ComboBox combo_role;	
	TextField text_ipprimary;
	TextField text_ipsecondary;
	TextField text_ipcluster;
	ComboBox combo_state;
	
	Button button_save;

	/**
	* Create the portlet.
	*/
	public Networking_Velocity_Cluster() 
	{	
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
		Build();		
	}	
	
	/**
	 * Listeners are attached before the stored values are loaded. So loading an enabled flag of
	 * true fires ProcessGUI through the checkbox listener.
	 */
	void Build()
	{	
		content.setSpacing(true);
		
		// enable
		content.addComponent(check_enabled = new CheckBox());
		check_enabled.setCaption("Enable Clustering");
		
		content.addComponent(combo_role = new ComboBox("Role"));
		combo_role.setNullSelectionAllowed(false);
		combo_role.setTextInputAllowed(false);
		combo_role.addItem("Primary");
		combo_role.addItem("Secondary");
		
		content.addComponent(text_ipprimary = new TextField("IP Primary"));
		content.addComponent(text_ipsecondary = new TextField("IP Secondary"));
		content.addComponent(text_ipcluster = new TextField("IP Cluster"));
		
		content.addComponent(combo_state = new ComboBox("State"));
		combo_state.setNullSelectionAllowed(false);
		combo_state.setTextInputAllowed(false);
		combo_state.addItem("Online");
		combo_state.addItem("Standby");
		
		content.addComponent( zVaadin.VerticalSpacer(1) );
		
		// save
		content.addComponent(button_save = new Button("Save"));
		
		// hook events
		check_enabled.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				ProcessGUI();
			}
			
		});
		
		button_save.addClickListener(new Button.ClickListener() 
		{			
			@Override
			public void buttonClick(Button.ClickEvent event) 
			{
				Save();
			}
		});
		
		// Init values
		check_enabled.setValue(Context.dictionary.GetBoolean("features/network/cluster/enable", false));
		
		combo_role.setValue(Context.dictionary.GetNode("features/network/cluster/role", "Primary"));
		
		text_ipprimary.setValue(Context.dictionary.GetNode("features/network/cluster/ipprimary", ""));		
		text_ipsecondary.setValue(Context.dictionary.GetNode("features/network/cluster/ipsecondary", ""));
		text_ipcluster.setValue(Context.dictionary.GetNode("features/network/cluster/ipcluster", ""));
		
		combo_state.setValue(Context.dictionary.GetNode("features/network/cluster/state", "Standby"));
		
		// Called directly because setting the checkbox to a value equal to its current false fires
		// no change event. Without this call, the fields would stay visible while clustering is
		// disabled.
		ProcessGUI();
	}
	
	/**
	 * Changes visibility only. Hidden fields keep their values, so Save still writes them when
	 * clustering is disabled.
	 */
	void ProcessGUI()
	{
		boolean bool_enabled = (Boolean)check_enabled.getValue();

		combo_role.setVisible(bool_enabled);
		text_ipprimary.setVisible(bool_enabled);
		text_ipsecondary.setVisible(bool_enabled);
		text_ipcluster.setVisible(bool_enabled);
		combo_state.setVisible(bool_enabled);		
	}
	
	/**
	 * Writes all six settings whatever the checkbox state. Only the three address fields are
	 * trimmed; role and state are written exactly as selected.
	 */
	void Save()
	{
		boolean enabled = (Boolean)check_enabled.getValue();
		String role = (String)combo_role.getValue();
		String ipprimary = ((String)text_ipprimary.getValue()).trim();
		String ipsecondary =((String)text_ipsecondary.getValue()).trim();
		String ipcluster =((String)text_ipcluster.getValue()).trim();
		String state = (String)combo_state.getValue();
		
		Context.dictionary.WriteBoolean("features/network/cluster/enable", enabled);
		Context.dictionary.WriteNode("features/network/cluster/role", role);
		Context.dictionary.WriteNode("features/network/cluster/ipprimary", ipprimary);
		Context.dictionary.WriteNode("features/network/cluster/ipsecondary", ipsecondary);
		Context.dictionary.WriteNode("features/network/cluster/ipcluster", ipcluster);
		Context.dictionary.WriteNode("features/network/cluster/state", state);
	}
	
}
