/*
 * Shows and saves the DHCP server settings, and applies them to the isc-dhcp-server service. The
 * constructor builds an empty holder panel, and Init attaches it and calls Build, which adds the
 * form and fills it from the Context.dictionary keys under features/network/dhcpserver. The enable
 * checkbox shows or hides the address fields through ProcessGUI. Save always writes every field
 * back to the dictionary. When the server is enabled, Save rewrites /etc/dhcp/dhcpd.conf and
 * restarts and enables the service through systemctl; when it is disabled, Save only stops and
 * disables the service.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zFile;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zVaadin;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class Networking_Velocity_DHCP extends zPortlet {

	Set<zThread> set_threads = new HashSet<zThread>();
	NetworkingInfo ni;
	private static final long serialVersionUID = 1L;
	Panel panel_holder;
	VerticalLayout content;
	zTelyCloudPortalUI mainui;
	CheckBox check_enabled;
	TextField text_baseaddress;
	TextField text_netmask;
	TextField text_range_start;
	TextField text_range_end;
	TextField text_router;
	TextField text_dns1;
	TextField text_dns2;
	Button button_save;

	zNetworking znet = new zNetworking();
	/**
	 * Both fields are set during field initialisation, so the network address query runs once per
	 * instance, before the constructor body.
	 */
	zNetworking.GetNetworkAddressesResponse net = znet.GetNetworkAddresses();

	public Networking_Velocity_DHCP() {

		// The ui field comes from zPortlet; the cast throws ClassCastException if it is not a
		// zTelyCloudPortalUI.
		mainui = (zTelyCloudPortalUI) ui;

		// Set style
		this.setStyleName("borderless");
		ShowTitlebar(false);

		// Size
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");

		// Panel
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		// Build later adds every form field to content, so the constructor must run before Init.
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
	}

	@Override
	public void Init() {
		setContent(panel_holder);
		// Context.networking must already be set up here, or this line throws before Build runs.
		ni = Context.networking.ni;
		Build();
	}

	void Build() {
		content.setSpacing(true);

		content.addComponent(check_enabled = new CheckBox());
		check_enabled.setCaption("Enable DHCP Server");

		content.addComponent(text_baseaddress = new TextField("Base Address"));
		content.addComponent(text_netmask = new TextField("Network Mask"));
		content.addComponent(text_range_start = new TextField("Range Start"));
		content.addComponent(text_range_end = new TextField("Range End"));
		content.addComponent(text_router = new TextField("Router"));
		content.addComponent(text_dns1 = new TextField("DNS #1"));
		content.addComponent(text_dns2 = new TextField("DNS #2"));

		content.addComponent(zVaadin.VerticalSpacer(1));
		content.addComponent(button_save = new Button("Save"));

		// The listener is registered before the stored values are loaded, so loading the checkbox
		// value triggers ProcessGUI when that value changes.
		check_enabled.addValueChangeListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				ProcessGUI();
			}
		});
		button_save.addClickListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				Save();
			}
		});

		// GetNode falls back to an empty string for a missing key, so unset fields show blank.
		check_enabled.setValue(Context.dictionary.GetBoolean("features/network/dhcpserver/enable"));
		text_baseaddress.setValue(Context.dictionary.GetNode("features/network/dhcpserver/baseaddress", ""));
		text_netmask.setValue(Context.dictionary.GetNode("features/network/dhcpserver/netmask", ""));
		text_range_start.setValue(Context.dictionary.GetNode("features/network/dhcpserver/rangestart", ""));
		text_range_end.setValue(Context.dictionary.GetNode("features/network/dhcpserver/rangeend", ""));
		text_router.setValue(Context.dictionary.GetNode("features/network/dhcpserver/router", ""));
		text_dns1.setValue(Context.dictionary.GetNode("features/network/dhcpserver/dns1", ""));
		text_dns2.setValue(Context.dictionary.GetNode("features/network/dhcpserver/dns2", ""));

		// This call still sets visibility when the loaded value matches the checkbox default and
		// no change event fires.
		ProcessGUI();
	}

	void ProcessGUI() {
		// A null checkbox value would throw NullPointerException on unboxing.
		boolean bool_enabled = (Boolean) check_enabled.getValue();
		// Hidden fields keep their values, and Save still stores them while the server is
		// disabled.
		text_baseaddress.setVisible(bool_enabled);
		text_netmask.setVisible(bool_enabled);
		text_range_start.setVisible(bool_enabled);
		text_range_end.setVisible(bool_enabled);
		text_router.setVisible(bool_enabled);
		text_dns1.setVisible(bool_enabled);
		text_dns2.setVisible(bool_enabled);
	}

	void Save() {
		boolean enabled = (boolean) check_enabled.getValue();
		// Trimming keeps stray spaces out of both the stored settings and the generated config
		// lines.
		String baseaddress = ((String) text_baseaddress.getValue()).trim();
		String netmask = ((String) text_netmask.getValue()).trim();
		String start = ((String) text_range_start.getValue()).trim();
		String end = ((String) text_range_end.getValue()).trim();
		String router = ((String) text_router.getValue()).trim();
		String dns1 = ((String) text_dns1.getValue()).trim();
		String dns2 = ((String) text_dns2.getValue()).trim();

		// The settings are persisted before the enabled check, so they are saved in both branches.
		Context.dictionary.WriteBoolean("features/network/dhcpserver/enable", enabled);
		Context.dictionary.WriteNode("features/network/dhcpserver/baseaddress", baseaddress);
		Context.dictionary.WriteNode("features/network/dhcpserver/netmask", netmask);
		Context.dictionary.WriteNode("features/network/dhcpserver/rangestart", start);
		Context.dictionary.WriteNode("features/network/dhcpserver/rangeend", end);
		Context.dictionary.WriteNode("features/network/dhcpserver/router", router);
		Context.dictionary.WriteNode("features/network/dhcpserver/dns1", dns1);
		Context.dictionary.WriteNode("features/network/dhcpserver/dns2", dns2);

		if (enabled) {
			StringBuffer sb = new StringBuffer();
			sb.append("ddns-update-style none;\n");
			// Lease times are in seconds: 600 by default and 7200 at most.
			sb.append("default-lease-time 600;\n");
			sb.append("max-lease-time 7200;\n");
			sb.append("authoritative;\n");
			sb.append("\n");
			sb.append(String.format("subnet %s netmask %s {\n", baseaddress, netmask));
			sb.append(String.format("   range %s %s;\n", start, end));

			// An empty router omits both the routers line and the ntp-servers line.
			if (!router.isEmpty()) {
				sb.append(String.format("   option routers %s;\n", router));
			}
			sb.append(String.format("   option subnet-mask %s;\n", netmask));
			// With both servers set, they are written as one comma-separated list.
			if (!dns1.isEmpty() && !dns2.isEmpty()) {
				sb.append(String.format("   option domain-name-servers %s, %s;\n", dns1, dns2));
			} else if (!dns1.isEmpty() || !dns2.isEmpty()) {
				// One server alone, whichever field holds it
				sb.append(String.format("   option domain-name-servers %s;\n", dns1.isEmpty() ? dns2 : dns1));
			}
			// The router address also serves as the NTP server.
			if (!router.isEmpty()) {
				sb.append(String.format("   option ntp-servers %s;\n", router));
			}
			sb.append("   }\n");

	        // The whole file is replaced on each save, so manual edits to it are lost.
	        File file_conf = new File("/etc/dhcp/dhcpd.conf");
	        zFile.WriteString(file_conf, sb.toString());

	        String command1 = "systemctl stop isc-dhcp-server";
			String command2 = "systemctl start isc-dhcp-server";
			String command3 = "systemctl enable isc-dhcp-server";

			// The stop ends before the start begins, so the service comes back up
			try {
				Runtime.getRuntime().exec(command1).waitFor();
				// Start and enable are launched without waiting, so Save returns before they
				// finish.
				Runtime.getRuntime().exec(command2);
				Runtime.getRuntime().exec(command3);
			} catch (IOException e) {
				
			} catch (InterruptedException e) {
				// This restores the interrupt flag for the caller; start and enable are skipped.
				Thread.currentThread().interrupt();
			}
		} else {
			// When disabled, the existing dhcpd.conf is left on disk unchanged.
			String command1 = "systemctl stop isc-dhcp-server";
			String command2 = "systemctl disable isc-dhcp-server";

			try {
				// Both commands are launched without waiting for either to exit.
				Runtime.getRuntime().exec(command1);
				Runtime.getRuntime().exec(command2);
			} catch (IOException e) {
				
			}
		}

	}

}
