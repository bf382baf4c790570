/*
 * Edits the device name and applies it to networking. Init installs the holder panel and calls
 * Build, which recreates every widget and calls ConfigureWidgets to attach listeners and load the
 * stored name. Revert simply runs Build again. Typing in Name regenerates the read-only display
 * and derived names. Save requires both Name and Derived to be non-empty. It then stores the name,
 * uses the derived name as hostname and as access-point SSID, sets the access-point passphrase
 * from it and saves networking. Finally it offers a reboot.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Sizeable;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.dialogs.DialogConfirm;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.security.PBKDFHash;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zVaadin;

import java.io.IOException;

public class General extends zPortlet {

	private static final long serialVersionUID = 1L;
	
	Panel panel_holder;
	VerticalLayout content;
	
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	
	zPanel panel_general;
	VerticalLayout layout_general;
	FormLayout layout_general_body;
	TextField text_name;
	TextField text_displayname;
	/**
	 * The derived name is the value Save writes into the hostname and SSID.
	 */
	TextField text_derivedname;
	
	HorizontalLayout layout_buttons;
	Button button_save;
	Button button_revert;
	
	public General() {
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
	
	void Build() {
		final int panelwidth = 450;
		
		// Clearing first lets Build run again for Revert without duplicating the panel.
		content.removeAllComponents();
		content.setSpacing(true);
		
		//--[General Panel]-------------------------------------------------------
		content.addComponent(panel_general = new zPanel("General"));
		panel_general.setContent(layout_general = new VerticalLayout());
		panel_general.setSizeUndefined();
		panel_general.setWidth(panelwidth,Sizeable.Unit.PIXELS);
		
		layout_general.addComponent(layout_general_body = new FormLayout());
		layout_general_body.setStyleName("zpanelformlayout");
		layout_general_body.setSpacing(true);
		layout_general_body.setMargin(true);
		
		layout_general_body.addComponent(text_name = new TextField("Name:"));
		text_name.setWidth(100,Sizeable.Unit.PERCENTAGE);
		text_name.setImmediate(true);
		// Immediate mode with EAGER text-change events sends each keystroke to the server, so the
		// preview fields follow the typing.
		text_name.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
		text_name.setMaxLength(28);
		

		
		layout_general_body.addComponent(text_displayname = new TextField("Display Name:"));
		text_displayname.setWidth(100, Sizeable.Unit.PERCENTAGE);
		// These two fields are written only by the listeners, which lift read-only around each
		// write.
		text_displayname.setReadOnly(true);
		
		layout_general_body.addComponent(text_derivedname = new TextField("Derived:"));
		text_derivedname.setWidth(100, Sizeable.Unit.PERCENTAGE);
		text_derivedname.setReadOnly(true);
		
		layout_general.addComponent(zVaadin.VerticalSpacer(15));
		
		layout_general.addComponent(layout_buttons = new HorizontalLayout());
		layout_buttons.setSpacing(true);
		layout_buttons.setMargin(true);
		layout_buttons.addComponent(button_save = new Button("Save"));
		button_save.setWidth(75,Sizeable.Unit.PIXELS);
		layout_buttons.addComponent(button_revert = new Button("Revert"));
		button_revert.setWidth(75,Sizeable.Unit.PIXELS);
		
		ConfigureWidgets();
	}
	
	void ConfigureWidgets() {
		// Uses the event's text because the field's value is not updated until a value change; the
		// result fills the preview fields.
		text_name.addTextChangeListener( new FieldEvents.TextChangeListener() {
			private static final long serialVersionUID = 1L;
			public void textChange(FieldEvents.TextChangeEvent event) {
				final String orig = event.getText().trim();

				final DeviceState.DisplayNameResult dnr = DeviceState.GenerateDisplayNames(orig);
				final String display = dnr.displayname;
				final String derived = dnr.derivedname;
				
				// Vaadin rejects setValue on a read-only field, so read-only is switched off for
				// the write and then back on.
				text_displayname.setReadOnly(false);
				text_displayname.setValue(display);
				text_displayname.setReadOnly(true);
				
				text_derivedname.setReadOnly(false);
				text_derivedname.setValue(derived);
				text_derivedname.setReadOnly(true);
			}
		});
		
		// Also fires for the programmatic setValue below, so the preview fields are filled as soon
		// as the panel is built.
		text_name.addValueChangeListener( new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event) {
				final String orig = ((String)text_name.getValue()).trim();
				
				final DeviceState.DisplayNameResult dnr = Context.devicestate.GenerateDisplayNames(orig);
				final String display = dnr.displayname;
				final String derived = dnr.derivedname;
				
				text_displayname.setReadOnly(false);
				text_displayname.setValue(display);
				text_displayname.setReadOnly(true);
				
				text_derivedname.setReadOnly(false);
				text_derivedname.setValue(derived);
				text_derivedname.setReadOnly(true);
			}
		});
		// Has to come after the value-change listener is registered, or the Display Name and
		// Derived fields would stay empty until the first edit.
		text_name.setValue(Context.devicestate.GetDisplayNames().predisplayname);
		
		button_revert.addClickListener( new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				// Rebuilds the whole panel, discarding unsaved edits and reloading the stored
				// name.
				Build();
			}
		});

		button_save.addClickListener( new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Save();
			}
		});
	}
	
	/**
	 * Both checks run, so both empty-field errors can show together. Nothing is written unless
	 * both pass.
	 */
	void Save() {
		boolean valid = true;
		
		String sval = ((String)text_name.getValue()).trim();
		if(sval.isEmpty()) {
			text_name.setComponentError(new UserError("Must not be empty"));
			valid = false;
		} else {
			text_name.setComponentError(null);
		}
		
		sval = ((String)text_derivedname.getValue()).trim();
		if(sval.isEmpty()) {
			text_derivedname.setComponentError(new UserError("Must not be empty"));
			valid = false;
		} else {
			text_derivedname.setComponentError(null);
		}
		
		if(valid) {
			Context.devicestate.SetDisplayName(((String)text_name.getValue()).trim());
			
			Context.networking.ni.hostname = ((String)text_derivedname.getValue()).trim();
			
			String s = ((String)text_derivedname.getValue()).trim();
			// The same derived string becomes the SSID and is the first input to the passphrase,
			// together with the value from the splash screen's osd.getExtra().
			Context.networking.ni.wifiinfo.ap_ssid = s;
			String h = Context.splashscreen.osd.getExtra();
			Context.networking.ni.wifiinfo.ap_password = PBKDFHash.getWPAPassphrase(s,h);
			
			// Persists only after hostname, SSID and passphrase are all set.
			Context.networking.Save();
			
			DialogConfirm dialog_confirm = new DialogConfirm("Reboot","<center>Network modifications<br>require a reboot.<br>Do you want to reboot now?<center>","Yes","Later");
			// "Yes" runs the reboot command; an IOException is only printed. "Later" gets a null
			// action.
			dialog_confirm.SetActions(new zEvent.Action() { public void Work() {
				try { Runtime.getRuntime().exec("reboot"); } catch(IOException e) { e.printStackTrace(); }
			} }, null);
			
			zDialog dialog = new zDialog(dialog_confirm,false,false,false);
			dialog.ShowModal("200px","165px");
		}
	}
}
