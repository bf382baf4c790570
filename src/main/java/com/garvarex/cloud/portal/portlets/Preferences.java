/*
 * Edits per-user interface, email-notification and remote-access preferences, and saves every
 * change as soon as it is made. The constructor takes both property stores from the session and
 * sets up the outer layout. Init builds three captioned form sections, loads the current values,
 * and only then attaches one shared AutoSave listener to every control. Each change rewrites all
 * settings through Save: most go to the user store, the support-access flag goes to the parent
 * store, and Apply then re-applies the skin.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.dictionary.zDictionaryUserProperties;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.HorizontalRule;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

import org.vaadin.jouni.restrain.Restrain;

public class Preferences extends zPortlet
{	
	/**
	 * Typed view of the inherited ui, used by Apply to re-skin the interface.
	 */
	zTelyCloudPortalUI mainui;
	zDictionaryUserProperties props = null;
	/**
	 * Parent-level store, used here only for the customer-support access flag; props holds the
	 * user's own settings.
	 */
	zDictionaryUserProperties propsparent = null;
	/**
	 * One listener instance serves every control, because any change saves the whole form.
	 */
	AutoSave autosave = new AutoSave();
	
	VerticalLayout content = null;
	Panel panel_preferences;
	VerticalLayout layout_preferences;
	
	Label label_userinterface;
	FormLayout form_userinterface = null;
	HorizontalRule hr_emailnotifications;
	Label label_emailnotifications;
	FormLayout form_emailnotifications = null;
	Label label_remoteaccess;
	FormLayout form_remoteaccess = null;
	
	// Inventory
	CheckBoxForm check_advancedview;
	
	// Skin
	ComboBox combo_skin;
	
	// Email Notifications
	CheckBoxForm check_enotifyendointoffline;
	CheckBoxForm check_enotifyendointreconnected;
	CheckBoxForm check_enotifyendointpaired;
	CheckBoxForm check_enotifymaintenanceandupdates;
	
	// Remote Access
	CheckBoxForm check_customersupportaccountaccess;

	
	public Preferences()
	{
		mainui = (zTelyCloudPortalUI) ui;
		props = ui.sessionlocal.userproperties;
		propsparent = ui.sessionlocal.parentproperties;
		
		setSizeFull();
		ShowTitlebar(false);
		
		content = new VerticalLayout();
		content.setSizeFull();
		
		setContent(content);
	}
	
	@Override
	public void Init()
	{
		// Preferences Panel 
		panel_preferences = new Panel();
		panel_preferences.setSizeFull();
		panel_preferences.setContent(layout_preferences = new VerticalLayout());
		panel_preferences.setCaptionAsHtml(true);
		
		layout_preferences.setSizeUndefined();
		layout_preferences.setWidth("100%");
		layout_preferences.setMargin(true);
		
		content.addComponent(panel_preferences);
		
		layout_preferences.addComponent(label_userinterface = new Label("<b>User Interface</b>"));
		label_userinterface.setContentMode(ContentMode.HTML);
		layout_preferences.addComponent(form_userinterface = new FormLayout());
		form_userinterface.setSizeFull();
		form_userinterface.setHeightUndefined();
		form_userinterface.setSpacing(false);
		form_userinterface.setMargin(true);
		
		form_userinterface.setStyleName("zpropertyformlayout");
		
		form_userinterface.addComponent(check_advancedview = new CheckBoxForm("Inventory / Configuration View:"));
		
		// Only "Default" and "Dark" can be picked, and with text input and null selection off the
		// value stays one of these strings, which Save relies on when it casts the value.
		form_userinterface.addComponent(combo_skin = new ComboBox("Skin:"));
		combo_skin.setTextInputAllowed(false);
		combo_skin.setNullSelectionAllowed(false);
		combo_skin.addItem("Default");
		combo_skin.addItem("Dark");

		// Kept in a field, unlike the unnamed rule added before the Remote Access section.
		layout_preferences.addComponent(hr_emailnotifications = new HorizontalRule(1));
		layout_preferences.addComponent(label_emailnotifications = new Label("<b>Email Notifications</b>"));
		label_emailnotifications.setContentMode(ContentMode.HTML);
		layout_preferences.addComponent(form_emailnotifications = new FormLayout());
		form_emailnotifications.setSizeFull();
		form_emailnotifications.setHeightUndefined();
		form_emailnotifications.setSpacing(false);
		form_emailnotifications.setMargin(true);
		  
		form_emailnotifications.setStyleName("zpropertyformlayout");
		
		form_emailnotifications.addComponent(check_enotifyendointoffline = new CheckBoxForm("Endpoint Offline:"));
		form_emailnotifications.addComponent(check_enotifyendointreconnected = new CheckBoxForm("Endpoint Reconnected:"));
		form_emailnotifications.addComponent(check_enotifyendointpaired = new CheckBoxForm("New Endpoint Paired:"));
		form_emailnotifications.addComponent(check_enotifymaintenanceandupdates = new CheckBoxForm("Maintenance and Updates:"));
		
		layout_preferences.addComponent(new HorizontalRule(1));
		
		layout_preferences.addComponent(label_remoteaccess = new Label("<b>Remote Access</b>"));
		label_remoteaccess.setContentMode(ContentMode.HTML);
		layout_preferences.addComponent(form_remoteaccess = new FormLayout());
		form_remoteaccess.setSizeFull();
		form_remoteaccess.setHeightUndefined();
		form_remoteaccess.setSpacing(false);
		form_remoteaccess.setMargin(true);
		  
		form_remoteaccess.setStyleName("zpropertyformlayout");
		
		form_remoteaccess.addComponent(check_customersupportaccountaccess = new CheckBoxForm("Allow Tely Support Access:"));
		
		// The Restrain add-on caps the panel at 1024 pixels, and the next line centres the panel
		// inside content.
		new Restrain(panel_preferences).setMaxWidth("1024px");
		content.setComponentAlignment(panel_preferences, Alignment.MIDDLE_CENTER);
		
		// Load must run before the listeners are attached. Otherwise each setValue during loading
		// would fire AutoSave and write the whole form back while it is only half loaded, storing
		// defaults over values not yet read.
		Load();
		
		check_advancedview.addValueChangeListener(autosave);
		combo_skin.addValueChangeListener(autosave);
		
		check_enotifyendointoffline.addValueChangeListener(autosave);
		check_enotifyendointreconnected.addValueChangeListener(autosave);
		check_enotifyendointpaired.addValueChangeListener(autosave);
		check_enotifymaintenanceandupdates.addValueChangeListener(autosave);
		
		check_customersupportaccountaccess.addValueChangeListener(autosave);
	}
	
	void Load()
	{
		// Each setting is addressed by a section plus a key path, and the third argument is the
		// value used when nothing is stored.
		check_advancedview.setValue(props.GetBoolean("ui", "Inventory/AdvancedView", false)); // by default let's keep advanced mode off...
		combo_skin.setValue(props.GetString("ui", "Overall/Skin", "Default"));
		
		check_enotifyendointoffline.setValue(props.GetBoolean("emailnotify", "Endpoint/Offline", false));
		check_enotifyendointreconnected.setValue(props.GetBoolean("emailnotify", "Endpoint/Reconnect", false));
		check_enotifyendointpaired.setValue(props.GetBoolean("emailnotify", "Endpoint/Paired", false));
		check_enotifymaintenanceandupdates.setValue(props.GetBoolean("emailnotify", "System/Maintenance", false));
		
		// Read from the parent store and defaulting to true, unlike the user options above, which
		// all default to false.
		check_customersupportaccountaccess.setValue(propsparent.GetBoolean("security", "CustomerSupport/Access", true));
	}
	
	void Save()
	{
		// All controls are written on any single change, so Save does not depend on which control
		// fired the event.
		props.WriteBoolean("ui", "Inventory/AdvancedView", check_advancedview.getValue());
		props.WriteString("ui", "Overall/Skin", (String)combo_skin.getValue());
		
		props.WriteBoolean("emailnotify", "Endpoint/Offline", check_enotifyendointoffline.getValue());
		props.WriteBoolean("emailnotify", "Endpoint/Reconnect", check_enotifyendointreconnected.getValue());
		props.WriteBoolean("emailnotify", "Endpoint/Paired", check_enotifyendointpaired.getValue());
		props.WriteBoolean("emailnotify", "System/Maintenance", check_enotifymaintenanceandupdates.getValue());
		
		// Write to Parent
		propsparent.WriteBoolean("security", "CustomerSupport/Access", check_customersupportaccountaccess.getValue());
		
		// Runs after all writes, so the skin reflects the value just saved.
		Apply();
	}

	class AutoSave implements Property.ValueChangeListener 
	{
		public void valueChange(Property.ValueChangeEvent event) 
		{
			// Save runs for every change on any control, including changes to the email and access
			// options that leave the skin as it is.
			Save(); // Save on change!
		}
	}
	
	void Apply()
	{
		// Re-skinning happens on every save, even when the skin value did not change.
		mainui.ApplyUserSkin();
	}
}
