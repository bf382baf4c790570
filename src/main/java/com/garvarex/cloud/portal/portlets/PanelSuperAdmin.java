/*
 * Builds a super-admin portlet with a panel titled "Pre-Release" that holds two checkboxes and two
 * firmware-check buttons. The checkboxes mirror two device-state API flags, and each toggle writes
 * its new value back. One button runs the online firmware version check. The other feeds a fixed
 * JSON version document through the same firmware processing. Both buttons then log the cloud
 * master and MCU versions that the firmware component reports.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.components.ButtonForm;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zVaadin;

public class PanelSuperAdmin extends zPortlet {

	private static final long serialVersionUID = 1L;

	int panelwidth = 450;
	int buttonwidth = 85;

	Panel panel_holder;
	VerticalLayout content;

	zTelyCloudPortalUI mainui;

	zPanel panel_beta;
	FormLayout layout_beta;
	CheckBoxForm check_apimethodreturn;
	CheckBoxForm check_apievents;
	ButtonForm button_refreshfirmwarecheck;
	ButtonForm button_cannedrefreshfirmwarecheck;
	
	public PanelSuperAdmin() {
		// Casts the inherited ui field to the portal UI type.
		mainui = (zTelyCloudPortalUI) ui;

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

	public void Init() {
		setContent(panel_holder);
		Build();
	}

	void Build() {
		content.setSpacing(true);
		Build_Beta();
	}
	void Build_Beta() {
		// PRE-RELEASE PANEL 
		content.addComponent( panel_beta = new zPanel("Pre-Release"));
		panel_beta.setContent(layout_beta = new FormLayout());
		panel_beta.setSizeUndefined();
		panel_beta.setWidth( panelwidth, Sizeable.Unit.PIXELS );

		layout_beta.setStyleName("zpanelformlayout");
		layout_beta.setSpacing(true);
		layout_beta.setMargin(true);

		layout_beta.addComponent( check_apimethodreturn = new CheckBoxForm("API Method Return:") );
		// Shows the flag's value at build time; nothing refreshes the checkbox if the flag changes
		// elsewhere.
		check_apimethodreturn.setValue(Context.devicestate.GetAPIMethodReturn());
		check_apimethodreturn.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				// Each toggle writes the checkbox's new value to device state.
				final boolean value = check_apimethodreturn.getValue();
				Context.devicestate.SetAPIMethodReturn(value);
			}
		});

		layout_beta.addComponent( check_apievents = new CheckBoxForm("API Events:") );
		check_apievents.setValue(Context.devicestate.GetAPIEvents());
		check_apievents.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				final boolean value = check_apievents.getValue();
				Context.devicestate.SetAPIEvents(value);
			}
		});

		// A vertical spacer separates the checkboxes from the firmware buttons.
		layout_beta.addComponent(zVaadin.VerticalSpacer(0));
		layout_beta.addComponent( button_refreshfirmwarecheck = new ButtonForm("Firmware", "Check") );
		layout_beta.addComponent( button_cannedrefreshfirmwarecheck = new ButtonForm("Firmware (Canned)", "Check") );
		// Lets the version handling be tried with a fixed document that has one model's master and
		// MCU versions and download locations, without going online.
		button_cannedrefreshfirmwarecheck.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Context.log.info("Check Firmware Versions Online (Canned)");
				String sdoc = 
						  "{\n"
						+ "\t\"collectedTime\": 1437048880,\n"
						+ "  \t\"firmwareVersionDetails\": \n"
						+ "\n"
						+ "\t[\n"
						+ "\t\t{\n"
						+ "      \n"
						+ "\t\t\t\"model\": \"AT-UHD-SW-510W\",\n"
						+ "      \t\t\t\"versionDescription\": \"\",\n"
						+ "      \t\t\t\"releaseDate\": 1447870188000,\n"
						+ "\t\t\t\"firmware\": {\n"
						+ "\t\t\t\t\"master\": \"2.0.0\",\n"
						+ "                                \"masterURL\": \"http://vendor.example/downloads/SW510-MASTER-0.1.23-4.war\",\n"
						+ "                                \"mcu\": \"V1.0.24\",\n"
						+ "                                \"mcuURL\": \"http://vendor.example/downloads/firmware/SW510W/AT-UHD-510-SW-V1023.BIN\"\n"
						+ "\t\t\t}\n"
						+ "\t\t}\n"
						+ "\t]\n"
						+ "\t}\n"
						+ "";


				// The logged versions below come from whatever this call stored in the firmware
				// component.
				Context.firmware.ProcessAMSVersionDocument(sdoc);
				Context.log.info("cloud master = " + Context.firmware.GetCloudMaster());
				Context.log.info("cloud mcu    = " + Context.firmware.GetCloudMCU());
			}
		});
		button_refreshfirmwarecheck.addClickListener(new Button.ClickListener() {
			public void buttonClick(Button.ClickEvent event) {
				Context.log.info("Check Firmware Versions Online");
				// Fetches the version data online, then logs the master and MCU versions the
				// firmware component holds afterwards.
				Context.firmware.ProcessCloudAMSVersion();
				Context.log.info("cloud master = " + Context.firmware.GetCloudMaster());
				Context.log.info("cloud mcu    = " + Context.firmware.GetCloudMCU());
			}
		});

	}
}
