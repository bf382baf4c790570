/*
 * Builds a Vaadin settings panel for the device's Wifi and Ethernet networking, fills it from the
 * shared Context.networking configuration, and writes the edited values back when the user
 * confirms a save. Init runs the steps in order: Build creates the hostname field, a tab sheet
 * filled by Build_Wifi and then Build_Ethernet, and the button row; ValidityCheck then marks bad
 * fields and records them in the errors set that Save checks. Some AP options (no password, hide,
 * rotate, rotation interval) go to Context.devicestate as soon as they change, while everything
 * else is stored only by the confirm action in Save, which ends by rebooting. A Watcher thread
 * polls the wlan0 address and updates the status label under the UI lock.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.data.Property.ValueChangeEvent;
import com.vaadin.data.Property.ValueChangeListener;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.FieldEvents.BlurEvent;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable.Unit;
import com.vaadin.server.UserError;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.Networking;
import com.garvarex.cloud.networking.NetworkingEthernetInfo;
import com.garvarex.cloud.networking.NetworkingEthernetInfo.Style;
import com.garvarex.cloud.networking.NetworkingInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo;
import com.garvarex.cloud.networking.NetworkingWifiInfo.FirewallMode;
import com.garvarex.cloud.networking.NetworkingWifiInfo.Mode;
import com.garvarex.cloud.portal.dialogs.DialogConfirm;
import com.garvarex.cloud.portal.dialogs.DialogWifiPicker;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.receivers.zFileReceiver;
import com.garvarex.cloud.security.PBKDFHash;
import com.garvarex.cloud.security.RelativelySecureHider;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zEvent.Action;
import com.garvarex.tools.zNetworking;
import com.garvarex.tools.zProcess;
import com.garvarex.tools.zThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * Portlet whose state lives in Vaadin components plus the ni configuration object. Handlers run on
 * the UI thread, except Watcher and the upload finish actions, which lock mainui before they touch
 * components.
 */
public class Networking_General extends zPortlet
{
	/**
	 * The three states shown by SetWifiConnectStatus. Unknown is used when the saved Wifi mode is
	 * not CONNECT, and when a save is starting.
	 */
	enum WifiStatus
	{
		Unknown,
		NotConnected,
		Connected,		
	}
	
	/**
	 * Holds the components that currently fail validation. ValidityCheck adds and removes the
	 * field objects themselves, so a field appears at most once however often it fails. Save
	 * refuses to go on while the set is non-empty. Build clears it because the rebuilt components
	 * replace the old keys.
	 */
	Set<Object> errors = new HashSet<Object>();
	/**
	 * Background poller. It is created once in the constructor, started in Init, and stopped in
	 * onDetach or before a save reboots the device.
	 */
	Watcher thread_watcher = null;
	
	/**
	 * Init replaces this with Context.networking.ni itself. Save therefore edits the same object
	 * that is in place when Context.networking.Save runs, and Cancel rebuilds from that object.
	 */
	NetworkingInfo ni = new NetworkingInfo();

	/**
	 * Fixed pixel height that Build applies to the tab sheet.
	 */
	int tab_height = 600;
	
	private static final long serialVersionUID = 1L;

	Panel panel_holder;
	VerticalLayout content;
	
	zTelyCloudPortalUI mainui;
		
	TextField text_hostname;

	TabSheet tab_network;
	
	VerticalLayout layout_panel_wifi;
	Label label_wifimac;
	CheckBox check_enableap;
	
	ComboBox combo_wifimode;
	ComboBox combo_firewallmode;
	
	TextField text_wifi_ap_ssid;
	PasswordField text_wifi_ap_password;
	CheckBox check_wifi_ap_nopassword;
	CheckBox check_wifi_ap_hidepassword;
	CheckBox check_wifi_ap_rotatepassword;
	ComboBox combo_wifi_ap_rotatepassword_timer;
	ComboBox combo_wifi_ap_channel;
	
	HorizontalLayout layout_wificonnect_ssid;
	TextField text_wifi_connect_ssid;
	Button button_wificonnect_picker;
	
	PasswordField text_wifi_connect_password;
	Label label_wifi_connect_success;
	
	VerticalLayout layout_panel_ethernet;
	Label label_ethernetmac;
	ComboBox combo_ethernet_mode;
	
	TextField text_ipaddress;
	TextField text_netmask;
	TextField text_gateway;
	TextField text_dnsserver1;
	TextField text_dnsserver2;
	
	TextField text_dhcp_ipaddress;
	TextField text_dhcp_netmask;
	TextField text_dhcp_gateway;
	
	TextField text_factorystatic_ipaddress;
	TextField text_factorystatic_netmask;
	TextField text_factorystatic_gateway;
	
	CheckBox      check_lan_securityenterprise;
    TextField     text_lan_security_identity;
    PasswordField text_lan_security_password;
    Upload        upload_lan_cert;
    Label         label_lan_cert_format;
    Label	      label_lan_certUpload;
    Button 		  button_lan_deletecert;
    
 // private instance of our custom receiver
    zFileReceiver filereceiver_lan = new zFileReceiver();
    
    CheckBox      check_wifi_securityenterprise;
    TextField     text_wifi_security_identity;
    PasswordField text_wifi_security_password;
    Upload        upload_wifi_cert;
    Label         label_wifi_cert_format;
    Label         label_wifi_certUpload;
    Button		  button_wifi_deletecert;
 // private instance of our custom receiver
    zFileReceiver filereceiver_wifi = new zFileReceiver();
	
	HorizontalLayout layout_buttons;
	Button button_factoryreset;
	Button button_save;
	Button button_cancel;
	
	zNetworking znet = new zNetworking();
	zNetworking.GetNetworkAddressesResponse net = znet.GetNetworkAddresses();
			
	/**
	 * Builds only the outer borderless panel, its vertical content layout and the watcher. The
	 * panel is not shown until Init sets it as content and fills it.
	 */
	public Networking_General()
	{				
		// ui is inherited from zPortlet. The cast gives access to the portal UI's Lock, Push and
		// Unlock, which the background callbacks below use.
		mainui = (zTelyCloudPortalUI) ui;		
		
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
		
		thread_watcher = new Watcher();		
	}
	
	@Override
	public void Init()
	{
		setContent(panel_holder);
							
		// This is a plain reference assignment, so every field Build shows reflects what
		// Context.networking holds right now.
		ni = Context.networking.ni;		
		
		// Build must come before ValidityCheck, because ValidityCheck reads the password and
		// Ethernet fields that Build creates. The watcher starts last, so its first status update
		// finds label_wifi_connect_success already built.
		Build();
		
		// Initial validation of the loaded values
		ValidityCheck();
		
		thread_watcher.Start();
	}
	
	/**
	 * Adds the Wifi tab: MAC label, mode selector, AP fields, client (connect) fields, then the
	 * 802.1x fields. The mode value is set at the very end, so the mode listener only runs once
	 * every field it shows or hides exists.
	 */
	void Build_Wifi()
	{
		// WIFI
		
		{
			layout_panel_wifi = new VerticalLayout();
			layout_panel_wifi.setCaption("Wifi");			
			layout_panel_wifi.setMargin(true);
			layout_panel_wifi.setSpacing(true);			
			layout_panel_wifi.setWidth("100%");
			layout_panel_wifi.setHeightUndefined();
			tab_network.addTab(layout_panel_wifi);			
		}
			
		
				
		// Wifi: Mac Address
		{			
			{				
				layout_panel_wifi.addComponent(label_wifimac = new Label());
				// Device MAC
				String mac = zNetworking.GetDeviceMacAddress("wlan0");
				// GetDeviceMacAddress can return null; the label then reads MAC Address:
				// <unknown>.
				if(mac == null)
				{
					mac = "<unknown>";
				}				
				label_wifimac.setValue(String.format("MAC Address: %s", mac));
			}			
		}
		

		// Wifi Mode
		{
			{
				// Typing, invalid values and the empty selection are all turned off, so the user
				// can only choose one of the three Mode items added below.
				layout_panel_wifi.addComponent(combo_wifimode = new ComboBox("Mode"));
				combo_wifimode.setWidth("100%");
				
				combo_wifimode.setInvalidAllowed(false);
				combo_wifimode.setTextInputAllowed(false);
				combo_wifimode.setNullSelectionAllowed(false);
				
				combo_wifimode.addItem(Mode.AP);
				combo_wifimode.setItemCaption(Mode.AP, "Access Point");
				
				combo_wifimode.addItem(Mode.CONNECT);
				combo_wifimode.setItemCaption(Mode.CONNECT, "Connect");
				
				combo_wifimode.addItem(Mode.DISABLED);
				combo_wifimode.setItemCaption(Mode.DISABLED, "Disabled");

				// Shows one group of fields per mode. AP shows the firewall, SSID, password and
				// rotation controls. CONNECT shows the SSID picker row, client password, status
				// label and 802.1x controls. Any other value, DISABLED included, hides both
				// groups. The listener refers to fields created further down, so it must not fire
				// before they exist.
				combo_wifimode.addValueChangeListener(new Property.ValueChangeListener()
				{
					public void valueChange(ValueChangeEvent event)
					{
						Mode value = (Mode) combo_wifimode.getValue();
						
						if (value == Mode.AP)
						{
							combo_firewallmode.setVisible(true);
							text_wifi_ap_ssid.setVisible(true);
							text_wifi_ap_password.setVisible(true);
							check_wifi_ap_nopassword.setVisible(true);
							check_wifi_ap_hidepassword.setVisible(true);
							check_wifi_ap_rotatepassword.setVisible(true);
							combo_wifi_ap_rotatepassword_timer.setVisible(true);
							combo_wifi_ap_channel.setVisible(true);
							
							layout_wificonnect_ssid.setVisible(false);
							text_wifi_connect_password.setVisible(false);
							label_wifi_connect_success.setVisible(false);	
							
							check_wifi_securityenterprise.setVisible(false);
							text_wifi_security_identity.setVisible(false);
							text_wifi_security_password.setVisible(false);
							upload_wifi_cert.setVisible(false);
							label_wifi_cert_format.setVisible(false);
							button_wifi_deletecert.setVisible(false);							
						}
						else if (value == Mode.CONNECT)
						{
							layout_wificonnect_ssid.setVisible(true);
							text_wifi_connect_password.setVisible(true);
							label_wifi_connect_success.setVisible(true);					
						
							combo_firewallmode.setVisible(false);
							text_wifi_ap_ssid.setVisible(false);
							text_wifi_ap_password.setVisible(false);
							check_wifi_ap_nopassword.setVisible(false);
							check_wifi_ap_hidepassword.setVisible(false);
							check_wifi_ap_rotatepassword.setVisible(false);
							combo_wifi_ap_rotatepassword_timer.setVisible(false);
							combo_wifi_ap_channel.setVisible(false);
							
							check_wifi_securityenterprise.setVisible(true);
							text_wifi_security_identity.setVisible(true);
							text_wifi_security_password.setVisible(true);
							upload_wifi_cert.setVisible(true);
							label_wifi_cert_format.setVisible(true);
							button_wifi_deletecert.setVisible(true);
						}						
						else // Disabled
						{
							combo_firewallmode.setVisible(false);
							layout_wificonnect_ssid.setVisible(false);
							label_wifi_connect_success.setVisible(false);
							text_wifi_connect_password.setVisible(false);
							check_wifi_ap_nopassword.setVisible(false);
							check_wifi_ap_hidepassword.setVisible(false);
							check_wifi_ap_rotatepassword.setVisible(false);
							combo_wifi_ap_rotatepassword_timer.setVisible(false);
							text_wifi_ap_ssid.setVisible(false);
							text_wifi_ap_password.setVisible(false);
							combo_wifi_ap_channel.setVisible(false);
							
							check_wifi_securityenterprise.setVisible(false);
							text_wifi_security_identity.setVisible(false);
							text_wifi_security_password.setVisible(false);
							upload_wifi_cert.setVisible(false);
							label_wifi_cert_format.setVisible(false);
							button_wifi_deletecert.setVisible(false);
						}
												
					}
				});
				
			}
			
		
			{
				// AP Mode
				
				// Firewall Mode
				
				{				
					// Firewall choices are the four FirewallMode values. The current value comes
					// straight from ni, and Save reads it back unchanged.
					layout_panel_wifi.addComponent(combo_firewallmode = new ComboBox("Firewall Mode"));					
										
					combo_firewallmode.setInvalidAllowed(false);
					combo_firewallmode.setTextInputAllowed(false);
					combo_firewallmode.setNullSelectionAllowed(false);
					combo_firewallmode.addItem(FirewallMode.NONE);
					combo_firewallmode.setItemCaption(FirewallMode.NONE, "None");
					
					combo_firewallmode.addItem(FirewallMode.BLOCKLAN);
					combo_firewallmode.setItemCaption(FirewallMode.BLOCKLAN, "Block Private Network");
					
					combo_firewallmode.addItem(FirewallMode.BLOCKINTERNET);
					combo_firewallmode.setItemCaption(FirewallMode.BLOCKINTERNET, "Block Internet");
					
					combo_firewallmode.addItem(FirewallMode.BLOCKALL);
					combo_firewallmode.setItemCaption(FirewallMode.BLOCKALL, "Block All");
					
					combo_firewallmode.setWidth("100%");										
					
					combo_firewallmode.setValue(ni.wifiinfo.firewallmode);
				}
				
				{
					layout_panel_wifi.addComponent(text_wifi_ap_ssid = new TextField("SSID"));
					text_wifi_ap_ssid.setWidth("100%");
					text_wifi_ap_ssid.setValue(ni.wifiinfo.ap_ssid);
					// The AP SSID is shown read-only. Save still trims it back into ni and uses it
					// when deriving the AP passphrase.
					text_wifi_ap_ssid.setReadOnly(true);
				}		
				
				{
					// The initial state comes from Context.devicestate, not from ni. Each change
					// is written straight back to devicestate.
					layout_panel_wifi.addComponent(check_wifi_ap_nopassword = new CheckBox("No Password in AP Mode", Context.devicestate.GetNoPassword()));
					check_wifi_ap_nopassword.addValueChangeListener(new Property.ValueChangeListener()
					{
						public void valueChange(ValueChangeEvent event)						
						{
							// Validity check
							ValidityCheck();
							
							// ValidityCheck has already run with the new value, so the AP password
							// error clears as soon as no-password is ticked. Ticking it disables
							// the password, rotation, interval and hide controls; unticking
							// enables all four again.
							boolean nopw = (boolean) check_wifi_ap_nopassword.getValue();
							
							// Stored immediately, without waiting for the Save button or the
							// reboot prompt.
							Context.devicestate.SetNoPassword(nopw);
							
							if(nopw)
							{
								text_wifi_ap_password.setEnabled(false);
								check_wifi_ap_rotatepassword.setEnabled(false);
								combo_wifi_ap_rotatepassword_timer.setEnabled(false);
								check_wifi_ap_hidepassword.setEnabled(false);
							}
							else
							{
							    text_wifi_ap_password.setEnabled(true);
							    check_wifi_ap_rotatepassword.setEnabled(true);
							    combo_wifi_ap_rotatepassword_timer.setEnabled(true);
							    check_wifi_ap_hidepassword.setEnabled(true);
							}
						}
					});		
				}					
				
				{
					layout_panel_wifi.addComponent(text_wifi_ap_password = new PasswordField("Password (Must be at least 8 characters long)"));
					text_wifi_ap_password.setWidth("100%");
					// The field never shows the stored AP password. It starts with the fixed X
					// string, and Save treats that exact string as meaning the password was left
					// untouched. The length cap of 63 matches the longest WPA passphrase.
					text_wifi_ap_password.setValue("XXXXXXXXXXX");
					text_wifi_ap_password.setMaxLength(63);
					// Validation runs on blur, not on each keystroke, so the error marker updates
					// when focus leaves the field.
					text_wifi_ap_password.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
				}		
				
				// Hide Password
				{
					layout_panel_wifi.addComponent(check_wifi_ap_hidepassword = new CheckBox("Hide Password on OSD", Context.devicestate.GetHidePassword()));
					check_wifi_ap_hidepassword.addValueChangeListener(new Property.ValueChangeListener()
					{
						public void valueChange(ValueChangeEvent event)
						{
							// Takes effect at once through devicestate, then confirms the new
							// state in a small modal with a single OK button and no action.
							boolean hidepw = (boolean) check_wifi_ap_hidepassword.getValue();
							Context.devicestate.SetHidePassword(hidepw);
							
							DialogConfirm dialog_confirm = null;
							
							if(hidepw)
							{				
								dialog_confirm = new DialogConfirm("Notification", "<center>Password is hidden on OSD</center>", "OK", (String) null);																								
							}							
							else
							{								
								dialog_confirm = new DialogConfirm("Notification", "<center>Password is shown on OSD</center>", "OK", (String) null);
							}							
							
							// The zDialog wraps the confirm content and shows it modally at a
							// fixed 300 by 165 pixel size.
							zDialog dialog = new zDialog(dialog_confirm, false, false, false);										
							dialog.ShowModal("300px", "165px");								
						}
					});
				}
				
				// Rotate Password
				{
					layout_panel_wifi.addComponent(check_wifi_ap_rotatepassword = new CheckBox("Rotate WiFi Password", Context.devicestate.GetRotatePassword()));
					check_wifi_ap_rotatepassword.addValueChangeListener(new Property.ValueChangeListener()
					{
						public void valueChange(ValueChangeEvent event)						
						{
							// Validity check
							ValidityCheck();
							
							// ValidityCheck has already run and skips the AP password rules while
							// rotation is on. Turning rotation on disables the manual password,
							// hide and no-password controls, forces the password to show on the
							// OSD, switches the OSD on and enables the password rotator.
							boolean rotatepw = (boolean) check_wifi_ap_rotatepassword.getValue();
							Context.devicestate.SetRotatePassword(rotatepw);
							
							if(rotatepw)
							{
								check_wifi_ap_hidepassword.setEnabled(false);		
								check_wifi_ap_nopassword.setEnabled(false);
								text_wifi_ap_password.setEnabled(false);
								
								//show password and operation mode;
								Context.devicestate.SetHidePassword(false);
								Context.devicestate.SetOSDMasterEnable(true);
								Context.devicestate.SetOSDShowState(true);

							    Context.betafeatureset.passwordrotator.SetEnabled(true);
							}
							else
							{
								check_wifi_ap_hidepassword.setEnabled(true);		
								check_wifi_ap_nopassword.setEnabled(true);		
								text_wifi_ap_password.setEnabled(true);
								
								// Turning rotation off sets the field to a single space. The next
								// ValidityCheck then flags it (length 1 is under 8) unless
								// no-password is ticked, and that blocks Save until a real
								// password is typed.
								text_wifi_ap_password.setValue(" ");
								ValidityCheck();
								Context.betafeatureset.passwordrotator.SetEnabled(false);
							}
						}
					});		
				}		
				
				// timer combobox
				{
					layout_panel_wifi.addComponent(combo_wifi_ap_rotatepassword_timer = new ComboBox("Password Rotation Interval"));
					combo_wifi_ap_rotatepassword_timer.setNullSelectionAllowed(false);
					combo_wifi_ap_rotatepassword_timer.setTextInputAllowed(false);
					combo_wifi_ap_rotatepassword_timer.setWidth("100%");
					
					// Items are seconds with minute captions: 300 to 3300 in steps of 300 gives 11
					// entries from 5 to 55 minutes. For example, 900 is captioned 15 minutes.
					for(int i = 300; i <= 3300; i += 300)
					{

						combo_wifi_ap_rotatepassword_timer.addItem(i);
						combo_wifi_ap_rotatepassword_timer.setItemCaption(i, String.format("%d minutes", i / 60));
					}
					
					// 3600 to 86400 in steps of 3600 adds 24 entries from 1 to 24 hours. For
					// example, 7200 is captioned 2 hour, because the format string is fixed.
					for(int i = 3600; i <= 86400; i += 3600)
					{
						combo_wifi_ap_rotatepassword_timer.addItem(i);
						combo_wifi_ap_rotatepassword_timer.setItemCaption(i, String.format("%d hour", i / 60 / 60));
					}
					
					// The stored interval is selected before the listener is attached, so loading
					// it does not write it back to devicestate.
					combo_wifi_ap_rotatepassword_timer.select(Context.devicestate.GetPasswordRotateMaxTime());
										
					combo_wifi_ap_rotatepassword_timer.addValueChangeListener(new Property.ValueChangeListener()
					{
						public void valueChange(ValueChangeEvent event)						
						{
							// Items are Integer seconds, so the selected value unboxes directly to
							// the interval passed to devicestate.
							int i = (int) combo_wifi_ap_rotatepassword_timer.getValue();
							Context.devicestate.SetPasswordRotateMaxTime(i);
						}
					});					
					
				}						
				
				// The listeners only react to later changes, so the enabled states implied by the
				// loaded checkbox values are applied here once. If both flags are set, both blocks
				// run, and together they disable every AP password control.
				if((boolean) check_wifi_ap_nopassword.getValue())
				{	
					text_wifi_ap_password.setEnabled(false);
					check_wifi_ap_rotatepassword.setEnabled(false);
					combo_wifi_ap_rotatepassword_timer.setEnabled(false);
					check_wifi_ap_hidepassword.setEnabled(false);
				}
				if((boolean) check_wifi_ap_rotatepassword.getValue())
				{					
					check_wifi_ap_hidepassword.setEnabled(false);		
					check_wifi_ap_nopassword.setEnabled(false);
					text_wifi_ap_password.setEnabled(false);
				}
				
				
				// Channel
				{					
					layout_panel_wifi.addComponent(combo_wifi_ap_channel = new ComboBox("Channel"));
					
					// The caption is HTML so the italic band hint renders.
					combo_wifi_ap_channel.setCaptionAsHtml(true);
					combo_wifi_ap_channel.setCaption("Channel  <i>[1-11] = 2.4 GHz; [36+] = 5.0 GHz</i>");
					
					combo_wifi_ap_channel.setWidth("100%");
					
					combo_wifi_ap_channel.setNullSelectionAllowed(false);
					combo_wifi_ap_channel.setTextInputAllowed(false);
					// Page length 0 lists all 20 channels in the dropdown without paging.
					combo_wifi_ap_channel.setPageLength(0);
								
					
					// 2.4 GHz channels
					combo_wifi_ap_channel.addItem("1");					
					combo_wifi_ap_channel.addItem("2");					
					combo_wifi_ap_channel.addItem("3");					
					combo_wifi_ap_channel.addItem("4");
					combo_wifi_ap_channel.addItem("5");					
					combo_wifi_ap_channel.addItem("6");					
					combo_wifi_ap_channel.addItem("7");					
					combo_wifi_ap_channel.addItem("8");
					combo_wifi_ap_channel.addItem("9");					
					combo_wifi_ap_channel.addItem("10");					
					combo_wifi_ap_channel.addItem("11");					
					
					// 5 GHz channels
					combo_wifi_ap_channel.addItem("36");					
					combo_wifi_ap_channel.addItem("40");					
					combo_wifi_ap_channel.addItem("44");					
					combo_wifi_ap_channel.addItem("48");					
					combo_wifi_ap_channel.addItem("149");					
					combo_wifi_ap_channel.addItem("153");					
					combo_wifi_ap_channel.addItem("157");					
					combo_wifi_ap_channel.addItem("161");					
					combo_wifi_ap_channel.addItem("165");
					
					
					// Channel items are strings, so the stored int channel is formatted with %d to
					// match an item; for example, 6 becomes "6".
					combo_wifi_ap_channel.setValue(String.format("%d", ni.wifiinfo.ap_channel));					
				}
			}

			
			// Wifi Network Settings
			{
				// The SSID text field and the Pick button share one row. The text field takes all
				// spare width (expand ratio 1), and the button keeps its natural size.
				layout_wificonnect_ssid = new HorizontalLayout();
				layout_wificonnect_ssid.setCaption("SSID");
				layout_wificonnect_ssid.setWidth("100%");
				
				{
					layout_wificonnect_ssid.addComponent(text_wifi_connect_ssid = new TextField());
					text_wifi_connect_ssid.setWidth("100%");
					text_wifi_connect_ssid.setValue(ni.wifiinfo.connect_ssid);
					
					layout_wificonnect_ssid.addComponent(button_wificonnect_picker = new Button("Pick"));
					layout_wificonnect_ssid.setExpandRatio(text_wifi_connect_ssid, 1.f);
					layout_wificonnect_ssid.setExpandRatio(button_wificonnect_picker, 0.f);					
					
					layout_panel_wifi.addComponent(layout_wificonnect_ssid);
				}
				
				// Opens a picker seeded with the current SSID text. Its first action copies the
				// picked SSID into the field, holding the UI lock and pushing while it does so.
				// The second action is null.
				button_wificonnect_picker.addClickListener(new ClickListener()
				{					
					@Override
					public void buttonClick(ClickEvent event)
					{
						final DialogWifiPicker dialog_picker = new DialogWifiPicker((String) text_wifi_connect_ssid.getValue());
						dialog_picker.SetActions(
								new Action()
								{									
									@Override
									public void Work()
									{										
										String choice = dialog_picker.choice;

										Context.log.info(String.format("SSID Picked = %s", choice));
										
										mainui.Lock();
										
										text_wifi_connect_ssid.setValue(choice);
										
										mainui.Push();																													
										mainui.Unlock();										
									}
								}, 
								null
								);
					
						// Shown modally at 350 by 400 pixels. The SSID only changes when the
						// picker runs the action above.
						zDialog dialog = new zDialog(dialog_picker, false, false, false);													
						dialog.ShowModal("350px", "400px");								
					}
				});		

				{
					layout_panel_wifi.addComponent(text_wifi_connect_password = new PasswordField("Password"));
					text_wifi_connect_password.setWidth("100%");
					String pass = ni.wifiinfo.connect_password;					
					
					// Shows the fixed X string when a client password is stored and leaves the
					// field empty otherwise, so Save can tell an untouched stored password from a
					// cleared one.
					text_wifi_connect_password.setValue(pass.isEmpty()?"":"XXXXXXXXXXX");
				}
				
				{
					layout_panel_wifi.addComponent(label_wifi_connect_success = new Label());
					label_wifi_connect_success.setContentMode(ContentMode.HTML);
					label_wifi_connect_success.setValue("Status: <span style='color:rgb(200,150,50)'>Unknown</span>");
					
					SetWifiConnectStatus(WifiStatus.Unknown);					
				}
				        
		        // The initial state comes from Context.networksecurity. The checkbox value is
		        // stored back only by Save.
		        check_wifi_securityenterprise = new CheckBox("802.1x Security Enable");
		        check_wifi_securityenterprise.setValue(Context.networksecurity.GetWifiEnable()); 
		        check_wifi_securityenterprise.addValueChangeListener(new Property.ValueChangeListener()
		        {			
					@Override
					public void valueChange(ValueChangeEvent event)
					{
						boolean value = check_wifi_securityenterprise.getValue();
						
						if(value)
						{}
						else
						{}						
					}
				});		        
		        layout_panel_wifi.addComponent(check_wifi_securityenterprise);
		            		
		        text_wifi_security_identity = new TextField("Identity");
		        text_wifi_security_identity.setMaxLength(64);
		        text_wifi_security_identity.setWidth("100%");
		        // The identity is loaded as plain text from networksecurity and trimmed by Save.
		        text_wifi_security_identity.setValue(Context.networksecurity.GetWifiIdentity());
		        layout_panel_wifi.addComponent(text_wifi_security_identity);
		        
		        text_wifi_security_password = new PasswordField("Password");		        
		        text_wifi_security_password.setMaxLength(64);
		        text_wifi_security_password.setWidth("100%");
		        // As with the AP password, the stored 802.1x password is never loaded. Save writes
		        // a new one only when the field no longer holds the X string.
		        text_wifi_security_password.setValue("XXXXXXXXXXX");
		        layout_panel_wifi.addComponent(text_wifi_security_password);
		        
		      //----------------------------------------------Upload Cert-------------------------------------------------------         		        
		        filereceiver_wifi = new zFileReceiver();
	            // The upload streams into filereceiver_wifi. Bind below gives it the temporary
	            // file name, the target directory, and the start and finish actions.
	            layout_panel_wifi.addComponent(upload_wifi_cert = new Upload("Certificate", filereceiver_wifi));
	            
	            
						
				// Runs when an upload starts. It sets the upload dialog's texts, wraps the dialog
				// in a zDialog and shows it modally through dialog_upload.dialog.
				zEvent.Action action_cert_start = new zEvent.Action()
                {					
					@Override
					public void Work()
					{
					  filereceiver_wifi.dialog_upload.SetValues("Upload Certificate", "Certificate for 802.1x Secruity on Wifi", "Cancel");
				      new zDialog(filereceiver_wifi.dialog_upload, false, false, false);
			          filereceiver_wifi.dialog_upload.dialog.ShowModal();
					}
                };
		        	             
                        
				// Copies the temp upload over wifi_cert.pem and deletes the temp file. If the copy
				// throws, the temp file stays and an error notification is shown. The upload dialog is
				// closed in either case.
				zEvent.Action action_wifi_cert_finish = new zEvent.Action()
                {					
					@Override
					public void Work()
					{	
					    // Move the uploaded file into place
						File file = new File("/opt/zNode/wifi_cert_temp.pem");
					    File filedest = new File("/opt/zNode/wifi_cert.pem");
					    filedest.delete();
					    try
					    {
					    	filedest.delete();
							// The stream is opened without append, so the new certificate replaces
							// any old content completely. try-with-resources closes it before the
							// temp file is deleted.
							try (FileOutputStream out = new FileOutputStream(filedest, false))
							{
								Files.copy(file.toPath(), out);
							}
							file.delete();
						}
						catch (IOException e)
						{
							// The action runs outside the UI request, so the notice is shown under
							// the session lock and pushed.
							mainui.Lock();
							Notification.show("Certificate upload failed", Notification.Type.ERROR_MESSAGE);
							mainui.Push();
							mainui.Unlock();
						}
						if(filereceiver_wifi.dialog_upload.dialog != null)
						{				
							filereceiver_wifi.dialog_upload.Close();
						}
						
					}
                };
            
		        // The temp name and directory given here must match the temp path the finish
		        // action copies from; otherwise the copy fails and the error notice appears.
		        filereceiver_wifi.Bind(upload_wifi_cert, "wifi_cert_temp.pem", "/opt/zNode", action_cert_start, action_wifi_cert_finish);
	            upload_wifi_cert.setButtonCaption("Upload");	            
	            upload_wifi_cert.setCaption("Certificate");
	            // Tooltip with the same format hint that label_wifi_cert_format shows below.
	            upload_wifi_cert.setDescription("Please upload p12 or pfx file format with no private key password");

		        button_wifi_deletecert = new Button("Delete");
		        button_wifi_deletecert.addClickListener(new ClickListener()
		        {		        	
					@Override
					public void buttonClick(ClickEvent event)
					{						
						// The installed certificate file is removed at once, not at Save, and the
						// uploaded marker is hidden.
						File certFile = new File("/opt/zNode/wifi_cert.pem");
						if(certFile.exists())
						{
							certFile.delete();
						}
						
						label_wifi_certUpload.setVisible(false);
						
					}
				});
		        layout_panel_wifi.addComponent(button_wifi_deletecert);
		        
		        
		        // The uploaded marker is placed in the layout only if the certificate file exists
		        // when the tab is built. Otherwise the label is created but never added, and later
		        // setVisible calls on it show nothing.
		        File wifiCertFile = new File("/opt/zNode/wifi_cert.pem");
		        label_wifi_certUpload = new Label();
		        label_wifi_certUpload.setCaptionAsHtml(true);
		        label_wifi_certUpload.setCaption("<span style='color:rgb(0,200,0)'>Cert uploaded!</span>");
				if(wifiCertFile.exists())
				{
					layout_panel_wifi.addComponent(label_wifi_certUpload);		        	
				}				
							       
		        label_wifi_cert_format = new Label();
		        label_wifi_cert_format.setContentMode(ContentMode.HTML);
		        label_wifi_cert_format.setValue("Please upload p12 or pfx file format </br> with no private key password");
		        layout_panel_wifi.addComponent(label_wifi_cert_format);						
			}	
						
			// Set last so that the first listener run finds every field it toggles already built.
			combo_wifimode.setValue(ni.wifiinfo.mode);
		}								
	}
	
	/**
	 * Adds the Ethernet tab: three field groups, only one shown at a time by the mode combo
	 * (editable static, read-only current DHCP values, read-only factory static), followed by the
	 * 802.1x controls and the certificate upload.
	 */
	void Build_Ethernet()	
	{
		// ETHERNET
		
		{
			layout_panel_ethernet = new VerticalLayout();
			layout_panel_ethernet.setCaption("Ethernet");
			layout_panel_ethernet.setMargin(true);
			layout_panel_ethernet.setSpacing(true);			
			layout_panel_ethernet.setWidthUndefined();
			layout_panel_ethernet.setHeightUndefined();
			tab_network.addTab(layout_panel_ethernet);
		}	
			
		
		// Mac Address
		{								
			{				
				layout_panel_ethernet.addComponent(label_ethernetmac = new Label());
				
				String mac = zNetworking.GetDeviceMacAddress("eth0");
				// No null fallback here, so a null MAC is formatted by String.format as the text
				// null.
				label_ethernetmac.setValue(String.format("MAC Address: %s", mac));
			}							
		}
		
		// Mode
		{
			// Mode
			{
				{
					// Like the Wifi mode combo, this allows only the three Style items added
					// below: no typing, no empty selection.
					layout_panel_ethernet.addComponent(combo_ethernet_mode = new ComboBox("Mode"));
					
					combo_ethernet_mode.setInvalidAllowed(false);
					combo_ethernet_mode.setTextInputAllowed(false);
					combo_ethernet_mode.setNullSelectionAllowed(false);

					combo_ethernet_mode.addItem(Style.DYNAMIC);
					combo_ethernet_mode.setItemCaption(NetworkingEthernetInfo.Style.DYNAMIC , "DHCP");
					
					combo_ethernet_mode.addItem(Style.STATIC );
					combo_ethernet_mode.setItemCaption(NetworkingEthernetInfo.Style.STATIC , "Static");

					combo_ethernet_mode.addItem(Style.FACTORY_STATIC );
					combo_ethernet_mode.setItemCaption(NetworkingEthernetInfo.Style.FACTORY_STATIC , "Factory Static");																			
				}
				
				{
					// The editable static fields are loaded from ni and revalidated on blur.
					// ValidityCheck checks them whatever mode is selected, so invalid static
					// entries block Save even in DHCP mode.
					layout_panel_ethernet.addComponent(text_ipaddress = new TextField("IP Address"));
					text_ipaddress.setWidth(250, Unit.PIXELS);
					text_ipaddress.setValue(ni.ethernetinfo.connect_static_ip);					
					text_ipaddress.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
					
										
				}		
				
				{
					layout_panel_ethernet.addComponent(text_netmask = new TextField("Network Mask"));
					text_netmask.setWidth(250, Unit.PIXELS);
					
					text_netmask.setValue(ni.ethernetinfo.connect_static_netmask);
					
					text_netmask.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
										
				}		
				
				{
					layout_panel_ethernet.addComponent(text_gateway= new TextField("Gateway"));
					text_gateway.setWidth(250, Unit.PIXELS);
					
					text_gateway.setValue(ni.ethernetinfo.connect_static_gateway);
					
					text_gateway.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
										
				}	
							
				
				{
					// ValidityCheck accepts both DNS fields when empty; only non-empty, malformed
					// text is an error.
					layout_panel_ethernet.addComponent(text_dnsserver1= new TextField("DNS Server #1"));
					text_dnsserver1.setWidth(250, Unit.PIXELS);
					
					text_dnsserver1.setValue(ni.ethernetinfo.connect_static_dns1);
					
					text_dnsserver1.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
										
				}		
				
				{
					layout_panel_ethernet.addComponent(text_dnsserver2= new TextField("DNS Server #2"));
					text_dnsserver2.setWidth(250, Unit.PIXELS);
					
					text_dnsserver2.setValue(ni.ethernetinfo.connect_static_dns2);
					text_dnsserver2.addBlurListener(new FieldEvents.BlurListener()
					{						
						public void blur(BlurEvent event)
						{
							ValidityCheck();						
						}
					});
				}
			}	
			
			
			// Current eth0 values are read once when the tab is built. The read-only DHCP fields
			// do not refresh until the panel is rebuilt, for example by Cancel.
			Networking.GetNetworkingValuesResult gnvr = Context.networking.GetNetworkValues("eth0");
			
				
			{
				
				{
					layout_panel_ethernet.addComponent(text_dhcp_ipaddress = new TextField("IP Address"));
					text_dhcp_ipaddress.setWidth(250, Unit.PIXELS);					
					text_dhcp_ipaddress.setValue(gnvr.ip);					
					text_dhcp_ipaddress.setReadOnly(true);																				
				}		
				
				{
					layout_panel_ethernet.addComponent(text_dhcp_netmask = new TextField("Network Mask"));
					text_dhcp_netmask.setWidth(250, Unit.PIXELS);
					text_dhcp_netmask.setValue(gnvr.netmask);					
					text_dhcp_netmask.setReadOnly(true);																				
				}		
				
				{
					layout_panel_ethernet.addComponent(text_dhcp_gateway= new TextField("Gateway"));
					text_dhcp_gateway.setWidth(250, Unit.PIXELS);
					text_dhcp_gateway.setValue(gnvr.gateway);										
					text_dhcp_gateway.setReadOnly(true);																					
				}												
			}
			
			
			{				
				{
					// The factory static fields show fixed literals, not values from ni, and Save
					// never stores them.
					layout_panel_ethernet.addComponent(text_factorystatic_ipaddress = new TextField("IP Address"));
					text_factorystatic_ipaddress.setWidth(250, Unit.PIXELS);					
					text_factorystatic_ipaddress.setValue("192.168.1.254");							
					text_factorystatic_ipaddress.setReadOnly(true);																				
				}		
				
				{
					layout_panel_ethernet.addComponent(text_factorystatic_netmask = new TextField("Network Mask"));
					text_factorystatic_netmask.setWidth(250, Unit.PIXELS);
					text_factorystatic_netmask.setValue("255.255.0.0");					
					text_factorystatic_netmask.setReadOnly(true);																				
				}		
				
				{
					layout_panel_ethernet.addComponent(text_factorystatic_gateway= new TextField("Gateway"));
					text_factorystatic_gateway.setWidth(250, Unit.PIXELS);
					text_factorystatic_gateway.setValue("192.168.1.1");										
					text_factorystatic_gateway.setReadOnly(true);																					
				}		
				
				
				
				// Shows one group and hides the other two. Each branch sets a local vis to true
				// and passes vis or !vis; for example, DYNAMIC shows the three DHCP fields and
				// hides the five static and three factory fields. The listener is attached only
				// after all eleven fields exist.
				combo_ethernet_mode.addValueChangeListener(new ValueChangeListener()
				{
					@Override					
					public void valueChange(ValueChangeEvent event)
					{
						NetworkingEthernetInfo.Style style = (Style) combo_ethernet_mode.getValue();
						
						if(style == Style.STATIC)
						{
							boolean vis = true;
							text_ipaddress.setVisible(vis);
							text_netmask.setVisible(vis);
							text_gateway.setVisible(vis);
							text_dnsserver1.setVisible(vis);
							text_dnsserver2.setVisible(vis);
							
							text_dhcp_ipaddress.setVisible(!vis);
							text_dhcp_netmask.setVisible(!vis);
							text_dhcp_gateway.setVisible(!vis);
							
							text_factorystatic_ipaddress.setVisible(!vis);
							text_factorystatic_netmask.setVisible(!vis);
							text_factorystatic_gateway.setVisible(!vis);
						}
						else if(style == Style.DYNAMIC)
						{							
							boolean vis = true;
							text_ipaddress.setVisible(!vis);
							text_netmask.setVisible(!vis);
							text_gateway.setVisible(!vis);
							text_dnsserver1.setVisible(!vis);
							text_dnsserver2.setVisible(!vis);
							
							text_dhcp_ipaddress.setVisible(vis);
							text_dhcp_netmask.setVisible(vis);
							text_dhcp_gateway.setVisible(vis);
							
							text_factorystatic_ipaddress.setVisible(!vis);
							text_factorystatic_netmask.setVisible(!vis);
							text_factorystatic_gateway.setVisible(!vis);
						}
						else if(style == Style.FACTORY_STATIC)
						{							
							boolean vis = true;
							text_ipaddress.setVisible(!vis);
							text_netmask.setVisible(!vis);
							text_gateway.setVisible(!vis);
							text_dnsserver1.setVisible(!vis);
							text_dnsserver2.setVisible(!vis);
							
							text_dhcp_ipaddress.setVisible(!vis);
							text_dhcp_netmask.setVisible(!vis);
							text_dhcp_gateway.setVisible(!vis);
							
							text_factorystatic_ipaddress.setVisible(vis);
							text_factorystatic_netmask.setVisible(vis);
							text_factorystatic_gateway.setVisible(vis);
						}
					}						
				});
				
				
				
				
				// Fires the listener above for the loaded style, so the tab opens with the
				// matching group visible.
				combo_ethernet_mode.setValue(ni.ethernetinfo.style);
				
			}
			
		    
	        check_lan_securityenterprise = new CheckBox("802.1x Security Enable");
	        // Loaded from networksecurity; only Save writes the checkbox value back.
	        check_lan_securityenterprise.setValue(Context.networksecurity.GetLanEnable()); 
	        check_lan_securityenterprise.addValueChangeListener(new Property.ValueChangeListener()
	        {			
				@Override
				public void valueChange(ValueChangeEvent event)
				{
					boolean value = check_lan_securityenterprise.getValue();
					
					if(value)
					{}
					else
					{}					
				}
			});		        
	        layout_panel_ethernet.addComponent(check_lan_securityenterprise);
	            		
	        text_lan_security_identity = new TextField("Identity");
	        text_lan_security_identity.setMaxLength(64);
	        text_lan_security_identity.setWidth("100%");
	        text_lan_security_identity.setValue(Context.networksecurity.GetLanIdentity());
	        layout_panel_ethernet.addComponent(text_lan_security_identity);
	        
	        text_lan_security_password = new PasswordField("Password");
	        text_lan_security_password.setMaxLength(64);
	        text_lan_security_password.setWidth("100%");
	        // Like the Wifi 802.1x password, the stored value is never shown. The X string tells
	        // Save to keep the stored one.
	        text_lan_security_password.setValue("XXXXXXXXXXX");
	        layout_panel_ethernet.addComponent(text_lan_security_password);
	        
	      //----------------------------------------------Upload Cert-------------------------------------------------------         		        
	        filereceiver_lan = new zFileReceiver();
            // The LAN upload uses its own receiver and temp file, so Wifi and LAN uploads do not
            // overwrite each other's temp file.
            layout_panel_ethernet.addComponent(upload_lan_cert = new Upload("Certificate", filereceiver_lan));
                   			
		    
	            
				zEvent.Action action_cert_start = new zEvent.Action()
                {					
					@Override
					public void Work()
					{
						// Same start behavior as on the Wifi tab, with a LAN text in the dialog.
						filereceiver_lan.dialog_upload.SetValues("Upload Certificate", "Certificate for 802.1x Secruity on LAN", "Cancel");
						new zDialog(filereceiver_lan.dialog_upload, false, false, false);
						filereceiver_lan.dialog_upload.dialog.ShowModal();
					}
                };
		        	             
                        
				// Same flow as the Wifi finish action, for lan_cert_temp.pem and lan_cert.pem. A
				// successful copy removes the temp file; a failed copy keeps it and shows an error
				// under the UI lock. The upload dialog is closed after either outcome if it
				// exists.
				zEvent.Action action_lan_cert_finish = new zEvent.Action()
                {					
					@Override
					public void Work()
					{	
					    // Move the uploaded file into place
						File file = new File("/opt/zNode/lan_cert_temp.pem");
					    File filedest = new File("/opt/zNode/lan_cert.pem");
					    filedest.delete();					    
					    try
					    {
					    	filedest.delete();
							try (FileOutputStream out = new FileOutputStream(filedest, false))
							{
								Files.copy(file.toPath(), out);
							}
							file.delete();
						}
						catch (IOException e)
						{
							// The action runs outside the UI request, so the notice is shown under
							// the session lock and pushed.
							mainui.Lock();
							Notification.show("Certificate upload failed", Notification.Type.ERROR_MESSAGE);
							mainui.Push();
							mainui.Unlock();
						}
						if(filereceiver_lan.dialog_upload.dialog != null)
						{				
							filereceiver_lan.dialog_upload.Close();
						}
						
					}
                };
            
		        // The temp name must match the file the finish action copies from.
		        filereceiver_lan.Bind(upload_lan_cert, "lan_cert_temp.pem", "/opt/zNode", action_cert_start, action_lan_cert_finish);
		        upload_lan_cert.setButtonCaption("Upload");	            
		        upload_lan_cert.setCaption("Certificate");
		        upload_lan_cert.setDescription("Please upload p12 or pfx file format with no private key password");

		        button_lan_deletecert = new Button("Delete");
		        button_lan_deletecert.addClickListener(new ClickListener()
		        {		        	
					@Override
					public void buttonClick(ClickEvent event)
					{						
						// Removes the installed LAN certificate immediately, without waiting for
						// Save.
						File lanCertFile = new File("/opt/zNode/lan_cert.pem");
						if(lanCertFile.exists())
						{
							lanCertFile.delete();
						}
						
						label_lan_certUpload.setVisible(false);
					}
				});
		        layout_panel_ethernet.addComponent(button_lan_deletecert);   
		        
				File lanCertFile = new File("/opt/zNode/lan_cert.pem");
		        
				label_lan_certUpload = new Label();
				label_lan_certUpload.setCaptionAsHtml(true);
				label_lan_certUpload.setCaption("<span style='color:rgb(0,200,0)'>Cert uploaded!</span>");
				
		        // As on the Wifi tab, the marker is placed only when a certificate already exists
		        // at build time.
		        if(lanCertFile.exists())
		        {		        	
	                layout_panel_ethernet.addComponent(label_lan_certUpload);
		        }
		        
		        

			label_lan_cert_format = new Label();
			label_lan_cert_format.setContentMode(ContentMode.HTML);
			label_lan_cert_format.setValue("Please upload p12 or pfx file format </br>  with no private key password");
			layout_panel_ethernet.addComponent(label_lan_cert_format);							

		}		

	}		
	
	/**
	 * Marks each field that breaks a rule with a UserError and keeps errors in step: a passing
	 * field is cleared and removed, so each call reflects the current values. The AP password
	 * rules apply only when neither no-password nor rotation is on. An empty value gives Must not
	 * be empty, and 1 to 7 characters gives the length error; for example, abcdefg fails and
	 * abcdefgh passes. The X string has 11 characters, so an untouched field passes.
	 */
	void ValidityCheck()
	{
		// AP Mode
		
		if( 
				!(boolean) check_wifi_ap_nopassword.getValue() && 
				!(boolean) check_wifi_ap_rotatepassword.getValue() && 
				((String) text_wifi_ap_password.getValue()).isEmpty()
				)
		{
			text_wifi_ap_password.setComponentError(new UserError("Must not be empty"));
			errors.add(text_wifi_ap_password);
		}
		else if( 
				!(boolean) check_wifi_ap_nopassword.getValue() && 
				!(boolean) check_wifi_ap_rotatepassword.getValue() && 
				((String) text_wifi_ap_password.getValue()).length() < 8
				)
		{
			// Reached only for non-empty passwords, because the empty case is caught by the branch
			// above.
			text_wifi_ap_password.setComponentError(new UserError("Must be at least 8 characters long"));
			errors.add(text_wifi_ap_password);
		}
		else
		{
			text_wifi_ap_password.setComponentError(null);
			errors.remove(text_wifi_ap_password);
		}
		
		// IP , Mask, etc
		
		if(zNetworking.ValidateIPV4Address((String) text_ipaddress.getValue()) == false)
		{
			text_ipaddress.setComponentError(new UserError("Invalid"));
			errors.add(text_ipaddress);
		}
		else
		{
			text_ipaddress.setComponentError(null);
			errors.remove(text_ipaddress);
		}
				
		if(zNetworking.ValidateIPV4Address((String) text_netmask.getValue()) == false)
		{
			text_netmask.setComponentError(new UserError("Invalid"));
			errors.add(text_netmask);
		}
		else
		{
			text_netmask.setComponentError(null);
			errors.remove(text_netmask);
		}
		
		if(zNetworking.ValidateIPV4Address((String) text_gateway.getValue()) == false)
		{
			text_gateway.setComponentError(new UserError("Invalid"));
			errors.add(text_gateway);
		}
		else
		{
			text_gateway.setComponentError(null);
			errors.remove(text_gateway);
		}
		
		// An empty DNS entry is allowed; only non-empty text that fails ValidateIPV4Address is
		// marked.
		if((zNetworking.ValidateIPV4Address((String) text_dnsserver1.getValue()) == false) && !((String) text_dnsserver1.getValue()).isEmpty())
		{
			text_dnsserver1.setComponentError(new UserError("Invalid"));
			errors.add(text_dnsserver1);
		}
		else
		{
			text_dnsserver1.setComponentError(null);
			errors.remove(text_dnsserver1);
		}
		
		if((zNetworking.ValidateIPV4Address((String) text_dnsserver2.getValue()) == false) && !((String) text_dnsserver2.getValue()).isEmpty())
		{
			text_dnsserver2.setComponentError(new UserError("Invalid"));
			errors.add(text_dnsserver2);
		}
		else
		{
			text_dnsserver2.setComponentError(null);
			errors.remove(text_dnsserver2);
		}
		
		
		// The combined check runs only when both fields passed on their own. On success it clears
		// both markers and removes both from errors. If either failed alone, that field's own
		// error from above stays.
		if(!errors.contains(text_netmask) && !errors.contains(text_ipaddress))
		{		
			boolean valid = zNetworking.ValidateIPandNetMask((String)text_ipaddress.getValue(), (String)text_netmask.getValue());
			if(valid == false)
			{
				text_ipaddress.setComponentError(new UserError("Invalid IP and Netmaks Combination"));
				text_netmask.setComponentError(new UserError("Invalid IP and Netmaks Combination"));
				
				errors.add(text_ipaddress);
				errors.add(text_netmask);
			}
			else
			{
				text_ipaddress.setComponentError(null);
				text_netmask.setComponentError(null);
				
				errors.remove(text_ipaddress);
				errors.remove(text_netmask);
			}
			
			
		}
				
	}		
	
	/**
	 * Puts the form back to defaults without saving. Ethernet goes to DHCP with stock static
	 * values and empty DNS. Wifi goes to disabled, firewall to none and channel to 6. The AP
	 * password field gets the X string, so a later Save keeps the stored one, and the client and
	 * 802.1x fields are cleared. ValidityCheck is not run here.
	 */
	void Reset()
	{
		combo_ethernet_mode.setValue(Style.DYNAMIC);
		text_ipaddress.setValue("192.168.1.254");
		text_netmask.setValue("255.255.255.0");
		text_gateway.setValue("192.168.1.1");		
		text_dnsserver1.setValue("");
		text_dnsserver2.setValue("");				
		
		// wifi 	
		
		combo_wifimode.setValue(Mode.DISABLED);
		combo_firewallmode.setValue(FirewallMode.NONE);		
				
		combo_wifi_ap_channel.setValue("6");			
			
		text_wifi_ap_password.setValue("XXXXXXXXXXX");
			
		text_wifi_connect_ssid.setValue(" ");
		
		text_wifi_connect_password.setValue("");	
		
		text_wifi_security_identity.setValue("");
		text_wifi_security_password.setValue("");
		
		check_wifi_securityenterprise.setValue(false);
		
		label_wifi_certUpload.setVisible(false);										
		
		// The certificate files are deleted at once, while the other defaults reach storage only
		// if Save is then confirmed.
		File certFile = new File("/opt/zNode/wifi_cert.pem");
		if(certFile.exists())
		{
			certFile.delete();
		}
		
		text_lan_security_identity.setValue("");
		text_lan_security_password.setValue("");
		
		check_lan_securityenterprise.setValue(false);
		
		label_lan_certUpload.setVisible(false);										
		
		File lanCertFile = new File("/opt/zNode/lan_cert.pem");
		if(lanCertFile.exists())
		{
			lanCertFile.delete();
		}
	}
	
	/**
	 * Refuses with an error dialog while errors holds any field. Otherwise it asks whether to
	 * reboot. Yes runs the action below, which stops the watcher, copies the form into ni and
	 * Context.networksecurity, calls Context.networking.Save and reboots. Later is given no
	 * action.
	 */
	void Save()
	{
		if(errors.isEmpty() == false)
		{
			// This dialog has no action, so the user only returns to the form to fix the marked
			// fields.
			DialogConfirm dialog_confirm = new DialogConfirm("Errors", "<center>There are errors<br>Please fix before saving</center>", "OK", (String) null);										
			zDialog dialog = new zDialog(dialog_confirm, false, false, false);										
			dialog.ShowModal("200px", "165px");
		}			
		
		else
		{
			DialogConfirm dialog_confirm = new DialogConfirm("Reboot", "<center>Network modifications<br>require a reboot.<br>Do you want to reboot now?<center>", "Yes", "Later");		
						
			dialog_confirm.SetActions(
				new Action()
				{	
					@Override
					public void Work()
					{						
						String netmask   = ((String) text_netmask.getValue()).trim();
						String ipaddress = ((String) text_netmask.getValue()).trim();
						zNetworking.ValidateIPandNetMask(ipaddress,netmask);
						
						// Stopped with join, so no poll overlaps with the rewrite of ni that the
						// watcher reads.
						if(thread_watcher != null)
						{	
							boolean ARG_join = true;									
							thread_watcher.Stop(ARG_join);
						}												
												
						// The label shows Unknown while settings are written, because the watcher
						// no longer updates it.
						SetWifiConnectStatus(WifiStatus.Unknown);						
						
						ni.hostname = ((String) text_hostname.getValue()).trim();
						
						ni.wifiinfo.mode =  (Mode) combo_wifimode.getValue() ;
						
						
						ni.wifiinfo.firewallmode = (FirewallMode) combo_firewallmode.getValue();
						
						ni.wifiinfo.ap_ssid = ((String) text_wifi_ap_ssid.getValue()).trim();
						// The hidden value h is derived from the usbnet0 address bytes, the eth0
						// MAC and the trimmed AP password. It is written to features/osd/extra
						// only when the AP password is replaced below.
						String mac = zNetworking.GetDeviceMacAddress("eth0");
						String usb = zNetworking.GetInterfaceAddressHuman("usbnet0");
						String h = RelativelySecureHider.hideIt(usb.getBytes(), mac, ((String) text_wifi_ap_password.getValue()).trim());							
						// The AP password is replaced only when rotation is off and the field no
						// longer holds the X string. ni stores the WPA passphrase derived from the
						// AP SSID and the typed password, not the typed text.
						if (!Context.devicestate.GetRotatePassword() && !((String) text_wifi_ap_password.getValue()).trim().equals("XXXXXXXXXXX"))
						{
						    ni.wifiinfo.ap_password = PBKDFHash.getWPAPassphrase(ni.wifiinfo.ap_ssid, ((String) text_wifi_ap_password.getValue()).trim());
						    Context.dictionary.WriteNode("features/osd/extra", h);
						}
						// Channel items are decimal strings, so parseInt succeeds for any
						// selectable value.
						ni.wifiinfo.ap_channel  = Integer.parseInt((String) combo_wifi_ap_channel.getValue());
						
						// The trimmed client SSID is stored before the password is derived,
						// because the derivation below uses it.
						ni.wifiinfo.connect_ssid = ((String) text_wifi_connect_ssid.getValue()).trim();																		
						
						String password = ((String) text_wifi_connect_password.getValue()).trim();
						if(password == null)
						{
							password = "";
						}
						
						if(password.isEmpty())
						{						
							ni.wifiinfo.connect_password = password;

						}
						else
						{
							password = password.trim();							
							
							// Pad short passwords to the WPA minimum of 8 characters
							int pad = 8 - password.length();
							
							// For example, abc has pad 5 and becomes abc followed by five spaces.
							// Passwords of 8 or more characters are left as they are.
							if(pad > 0)
							{
								for(int i = 0; i < pad; ++i)
								{
									password += " ";
								}
							}
							
						}							
						
						// The X string has 11 characters, so padding never changes it. It marks an
						// untouched field, and the stored client passphrase is kept without
						// hashing.
						if(password.equals("XXXXXXXXXXX"))
						{								
							ni.wifiinfo.connect_password = ni.wifiinfo.connect_password;
							Context.log.info("No need to hash");
						}
						else if(password.length() > 63)
						{
							// WPA passphrases are at most 63 characters, so longer input is cut to
							// its first 63 before derivation.
							password = password.substring(0, 63);
							
							ni.wifiinfo.connect_password = PBKDFHash.getWPAPassphrase(ni.wifiinfo.connect_ssid, password);
						}
						else if(!password.isEmpty())
						{
							// An empty password skips this branch and leaves connect_password as
							// the empty string set above.
							ni.wifiinfo.connect_password = PBKDFHash.getWPAPassphrase(ni.wifiinfo.connect_ssid, password);
						}
						
						// The client Wifi connection is always stored as DHCP; the form has no
						// static fields for Wifi.
						ni.wifiinfo.style = NetworkingWifiInfo.Style.DYNAMIC;		
						
						{
							ni.ethernetinfo.style = (Style) combo_ethernet_mode.getValue();	
							
							NetworkingEthernetInfo.Style mode = (Style) combo_ethernet_mode.getValue();
							
							ni.ethernetinfo.style = mode;
							
								// The static fields are stored whatever mode is chosen, so
								// switching back to Static later shows the last static entries.
								ni.ethernetinfo.connect_static_ip      	= ((String) text_ipaddress.getValue()).trim();
								ni.ethernetinfo.connect_static_netmask 	= ((String) text_netmask.getValue()).trim();
								ni.ethernetinfo.connect_static_gateway 	= ((String) text_gateway.getValue()).trim();			
								
								ni.ethernetinfo.connect_static_dns1		= ((String) text_dnsserver1.getValue()).trim();
								ni.ethernetinfo.connect_static_dns2		= ((String) text_dnsserver2.getValue()).trim();	
							
					   }	
					   // The client SSID and the derived passphrase are also copied into
					   // networksecurity for the 802.1x setup.
					   Context.networksecurity.SetWifiSSID(ni.wifiinfo.connect_ssid);
					   Context.networksecurity.SetWifiPassphrase(ni.wifiinfo.connect_password);
					   
					   // The LAN 802.1x flag and the trimmed identity are stored on every
					   // confirmed save.
					   Context.networksecurity.SetLanEnable(check_lan_securityenterprise.getValue());						
					   Context.networksecurity.SetLanIdentity(((String) text_lan_security_identity.getValue()).trim());
					  
					   String identity_pass = (String) text_lan_security_password.getValue();					   
					   // Written only when the field was edited. It is hidden with the same usb
					   // and MAC inputs as h above, and it reuses h.
					   if(!identity_pass.equals("XXXXXXXXXXX"))
					   {
						   h = RelativelySecureHider.hideIt(usb.getBytes(), mac, identity_pass);
						   Context.networksecurity.SetLanPassword(h);						   
						}					   
					   
					   // Same pattern for the Wifi 802.1x settings: flag, SSID and identity
					   // always; the password only when changed.
					   Context.networksecurity.SetWifiEnable(check_wifi_securityenterprise.getValue());						
					   Context.networksecurity.SetWifiSSID(((String) text_wifi_connect_ssid.getValue()).trim());
					   Context.networksecurity.SetWifiIdentity(((String) text_wifi_security_identity.getValue()).trim());					   
					   
					   identity_pass = (String) text_wifi_security_password.getValue();					   
					   if(!identity_pass.equals("XXXXXXXXXXX"))
					   {
						   h = RelativelySecureHider.hideIt(usb.getBytes(), mac, identity_pass);
						   Context.networksecurity.SetWifiPassword(h);						   
					   }					   
							
					   
					   
					   
					   // Stored only after ni and networksecurity hold all the new values, then
					   // the device reboots as the dialog told the user.
					   Context.networking.Save();

					   try
					   {
						   // If the reboot command cannot be started, the exception is only
						   // printed. The settings stay saved and the watcher stays stopped.
						   Runtime.getRuntime().exec("reboot");
					   }
					   catch (IOException e)
					   {
						   e.printStackTrace();
					   }
			
								
					}
				},
				null);
					
			zDialog dialog = new zDialog(dialog_confirm, false, false, false);										
			dialog.ShowModal("200px", "165px");
		}		
	}
	
	/**
	 * Rebuilds the whole panel from ni. It clears errors and every component, then adds the
	 * read-only hostname, the tab sheet (Wifi tab first, then Ethernet) and the button row. Cancel
	 * calls it to discard edits, so every field reference is replaced by a new component.
	 */
	void Build()
	{
		errors.clear();
		content.removeAllComponents();
		content.setSpacing(true);		 
		 
		
		{
			content.addComponent(text_hostname = new TextField("Hostname"));
			text_hostname.setWidth(300, Unit.PIXELS);
			text_hostname.setValue(ni.hostname);
			// The hostname is shown but not editable. Save still copies the trimmed text back into
			// ni.
			text_hostname.setReadOnly(true);
		}
		
		// Network Tabs
		
		{
			content.addComponent(tab_network = new TabSheet());
			tab_network.setStyleName("framed");
			tab_network.addStyleName("equal-width-tabs");
			tab_network.setWidth(300, Unit.PIXELS);
			// The height comes from tab_height, so both tabs share one fixed pixel height.
			tab_network.setHeight(tab_height, Unit.PIXELS);					
			
			Build_Wifi();
			Build_Ethernet();			
		}	
		
		
		
		// Buttons
		
		{
			content.addComponent(layout_buttons = new HorizontalLayout());
			layout_buttons.setSpacing(true);						
			
			layout_buttons.addComponent(button_save = new Button("Save"));
			button_save.addClickListener(new ClickListener()
	        {
				@Override
				public void buttonClick(ClickEvent event)
				{   
					Mode value = (Mode) combo_wifimode.getValue();
					
					// Blocks Save in CONNECT mode when the SSID field is exactly empty and shows a
					// notice for 5000 ms, that is 5 seconds. In other modes the SSID is not
					// checked.
					if(value ==  Mode.CONNECT && text_wifi_connect_ssid.getValue() != null && ((String) text_wifi_connect_ssid.getValue()).equals(""))
					{
						Notification notification = new Notification("Please pick or write an SSID");
						notification.setDelayMsec(5000);
		                notification.show(Page.getCurrent());							
					}
					else
					{
						Save();
				    }
	            }
	        });		
			
			layout_buttons.addComponent(button_cancel = new Button("Cancel"));
			button_cancel.addClickListener(new ClickListener()
	        {
				@Override
				public void buttonClick(ClickEvent event)
				{
					// Discards unsaved edits by rebuilding from ni, then revalidates the new
					// fields. AP checkbox and interval changes already went to devicestate and are
					// not undone, because Build reads them back from there.
					Build();
					ValidityCheck();
	            }
	        });		
			
			
		
			layout_buttons.addComponent(button_factoryreset = new Button("Reset Network Settings"));
			button_factoryreset.addClickListener(new ClickListener()
	        {
				@Override
				public void buttonClick(ClickEvent event)
				{
					// Reset only changes the form and deletes the certificate files; the other
					// defaults are kept only after Save and the reboot prompt.
					Reset();
	            }
	        });
		}			
	}	
	
	/**
	 * Writes colored HTML into the status label, which was set to HTML content mode in Build_Wifi.
	 * Callers off the UI thread hold mainui's lock around this call.
	 */
	void SetWifiConnectStatus(WifiStatus status)
	{
		if(status == WifiStatus.Unknown)
		{
			label_wifi_connect_success.setValue("Status: <span style='color:rgb(200,150,50)'>Unknown</span>");
		}
		else if(status == WifiStatus.NotConnected)
		{
			label_wifi_connect_success.setValue("Status: <span style='color:rgb(200,0,0)'>Not Connected!</span>");
		}
		else if(status == WifiStatus.Connected)
		{
			label_wifi_connect_success.setValue("Status: <span style='color:rgb(0,200,0)'>Connected</span>");
		}
	}
	
	@Override
	public void onAttach()
	{		
	}
	
	@Override
	public void onDetach()
	{
		// Stops the poller without joining, so detaching does not wait for a poll in progress.
		if(thread_watcher != null)
		{
			boolean ARG_join = false;									
			thread_watcher.Stop(ARG_join);
		}		
	}
	
	/**
	 * Polls until stopped, sleeping with zSleep(1000) between rounds. It reads the saved mode from
	 * Context.networking.ni, not the mode combo, so an unsaved mode change does not affect it. In
	 * CONNECT mode it runs a shell pipeline that prints the wlan0 IPv4 address: empty output means
	 * Not Connected, any text means Connected. In any other mode the status is Unknown. Every
	 * label update takes mainui's lock and pushes.
	 */
	class Watcher extends zThread
	{
		@Override
		public void Work()
		{
			super.Work();
			
			String iface = "wlan0";
			
			boolean bstat = false;
			
			while(ShouldStop() ==	 false)
			{
				if(Context.networking.ni.wifiinfo.mode == Mode.CONNECT)
				{
					zProcess zproc = new zProcess();
					// The pipeline keeps the line with inet addr:, cuts after the first colon and
					// before the next space, and leaves only the address. If ifconfig prints no
					// such line, the output is empty.
					zproc.Configure("/bin/bash", "/", "-c", String.format("ifconfig %s | grep 'inet addr:' | cut -d: -f2 | cut -d\\  -f1", iface));
											
					String result = zproc.GetFullOutput().trim();					
					
					// The output is trimmed first, so a line break on its own also counts as empty
					// and means Not Connected.
					if(result.isEmpty())
					{
						mainui.Lock();
						
						SetWifiConnectStatus(WifiStatus.NotConnected);
						
						mainui.Push();																													
						mainui.Unlock();
						
						bstat = false;
					}
					else
					{
						mainui.Lock();
						
						SetWifiConnectStatus(WifiStatus.Connected);
									
						mainui.Push();																													
						mainui.Unlock();										
						
						bstat = true;
					}							
																			
				}
				else
				{
					// Outside CONNECT the label is reset to Unknown on every round, so a mode
					// saved as AP or DISABLED never shows a stale connected state.
					mainui.Lock();
					
					SetWifiConnectStatus(WifiStatus.Unknown);
					
					mainui.Push();																													
					mainui.Unlock();								
				}												
				zSleep(1000);
			}
		}
	}

	
}
