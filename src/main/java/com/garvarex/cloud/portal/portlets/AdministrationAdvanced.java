/*
 * Builds an administration page of settings panels for OSD (on the SW510W model only), BYOD screen
 * sharing, the front panel and portal security, backed by the shared device state in Context. The
 * constructor prepares an empty scrolling holder and vertical layout, and Init attaches the holder
 * and calls Build to fill it. Each control takes its starting value from the device state, or from
 * the DisplaySettings singleton for the power button lock, and its value-change listener writes
 * edits back at once. Some BYOD changes then offer a reboot through a confirm dialog, and an EDID
 * change runs the reflector kill script.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Slider;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.devicestate.BYOD;
import com.garvarex.cloud.devicestate.DeviceState;
import com.garvarex.cloud.portal.components.ButtonForm;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.dialogs.DialogConfirm;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.receivers.zConfigReceiver;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zNetworking;

import java.io.IOException;

/**
 * Portlet whose controls have no Save step: every listener persists its own setting as soon as the
 * user changes it.
 */
public class AdministrationAdvanced extends zPortlet {
    private static final long serialVersionUID = 1L;
    /**
     * Fixed pixel width given to every settings panel so that they line up in one column.
     */
    int panelwidth = 450;
    /**
     * Width in pixels of the Kick button; the OSD Show and Hide buttons use the same 85 as a
     * literal.
     */
    int buttonwidth = 85;
    Panel panel_holder;
    VerticalLayout content;
    zTelyCloudPortalUI mainui;
    Button[] button_inputs;
    TextField text_fallbackdelayms;
    zConfigReceiver configreceiver = new zConfigReceiver();
    zPanel panel_OSD;
    FormLayout layout_osd;
    CheckBoxForm check_osd_enable;
    HorizontalLayout layout_osd_buttons;
    Button button_showosd;
    Button button_hideosd;
    TextField text_nosignaltimeout;
    Slider slider_test;
    ComboBox combo_byodtimer;
    zPanel panel_byod;
    FormLayout layout_byod;
    CheckBoxForm check_airplay_pin_enable;
    TextField text_airplay_pin;
    ButtonForm button_kickbyod;
    ComboBox combo_miracast_edid;
    CheckBoxForm check_airplay_bluetooth;
    CheckBoxForm check_airplay_enable;
    CheckBoxForm check_googlecast_enable;
    CheckBoxForm check_miracast_enable;
    zPanel panel_frontpanel;
    FormLayout layout_frontpanel;
    ComboBox combo_arrowbuttons;
    /**
     * Holds the power button lock flag, which is kept here rather than in Context.devicestate.
     */
    DisplaySettings dispSettings;
    zPanel panel_security;
    FormLayout layout_security;
    ComboBox combo_portalmode;
    CheckBoxForm check_lockusbhid;

    public AdministrationAdvanced() {
        // The cast assumes the inherited ui is a zTelyCloudPortalUI; any other UI type would throw
        // ClassCastException here.
        mainui = (zTelyCloudPortalUI)ui;
        setStyleName("borderless");
        ShowTitlebar(false);
        setSizeUndefined();
        setWidth("100%");
        setHeight("100%");
        panel_holder = new Panel();
        panel_holder.addStyleName("borderless");
        panel_holder.setSizeFull();
        // Creates the content layout and makes it the holder's content in one step, so Build can
        // later add panels to content without touching the holder.
        panel_holder.setContent(content = new VerticalLayout());
        content.setMargin(true);
        // Undefined height with full width lets the layout grow as tall as its panels while the
        // holder keeps its full size around it.
        content.setSizeUndefined();
        content.setWidth("100%");
        // Kept in a field so Build can read and write the power button lock through the same
        // instance.
        dispSettings = DisplaySettings.INSTANCE;
    }

    @Override
    public void Init() {
        // The holder must be attached before Build fills content; Build only adds components, so
        // calling Init twice would add a second copy of every panel.
        setContent(panel_holder);
        Build();
    }

    void Build() {
        int i;
        content.setSpacing(true);
        // The OSD panel is built only for this model; on other models panel_OSD and its controls
        // stay null.
        if (Context.model == Product.Model.SW510W) {
            // OSD
            content.addComponent(panel_OSD = new zPanel("OSD"));
            panel_OSD.setContent(layout_osd = new FormLayout());
            panel_OSD.setSizeUndefined();
            panel_OSD.setWidth(panelwidth, Sizeable.Unit.PIXELS);
            layout_osd.setStyleName("zpanelformlayout");
            layout_osd.setSpacing(true);
            layout_osd.setMargin(true);
            // This local variable, not the field of the same name, holds the Show and Hide row
            // that gets added to the form.
            final HorizontalLayout layout_osd_buttons = new HorizontalLayout();
            layout_osd_buttons.setCaption("Display:");
            layout_osd_buttons.setSpacing(true);
            // The checkbox starts from the stored master enable, and the listener is attached
            // afterwards so setting that starting value does not write it back.
            layout_osd.addComponent(check_osd_enable = new CheckBoxForm("Enable OSD:", Context.devicestate.GetOSDMasterEnable()));
            check_osd_enable.addValueChangeListener(new Property.ValueChangeListener() {
                @Override
                public void valueChange(Property.ValueChangeEvent event) {
                    Context.devicestate.SetOSDMasterEnable(check_osd_enable.getValue());
                }
            });
            layout_osd_buttons.addComponent(button_showosd = new Button("Show"));
            button_showosd.setWidth(85, Sizeable.Unit.PIXELS);
            button_showosd.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    // Show and Hide send one-shot commands to the device and do not change the
                    // Enable OSD setting.
                    Context.devicestate.SetOSDShowState(true);
                }
            });
            layout_osd_buttons.addComponent(button_hideosd = new Button("Hide"));
            button_hideosd.setWidth(85, Sizeable.Unit.PIXELS);
            button_hideosd.addClickListener(new Button.ClickListener() {
                @Override
                public void buttonClick(Button.ClickEvent event) {
                    Context.devicestate.SetOSDShowState(false);
                }
            });
            layout_osd.addComponent(layout_osd_buttons);
        }
        // BYOD
        content.addComponent(panel_byod = new zPanel("BYOD"));
        panel_byod.setContent(layout_byod = new FormLayout());
        panel_byod.setSizeUndefined();
        panel_byod.setWidth(panelwidth, Sizeable.Unit.PIXELS);
        layout_byod.setStyleName("zpanelformlayout");
        layout_byod.setSpacing(true);
        layout_byod.setMargin(true);
        // Snapshot used only for the starting values of the three Enable checkboxes; each listener
        // fetches a fresh BYOD copy before changing it, so it never saves this older snapshot.
        final BYOD byod = Context.devicestate.byod.GetBYOD();
        layout_byod.addComponent(combo_byodtimer = new ComboBox("Max BYOD Time:"));
        combo_byodtimer.setNullSelectionAllowed(false);
        combo_byodtimer.setTextInputAllowed(false);
        combo_byodtimer.setWidth("100%");
        // Item ids are durations in seconds: 10 to 55 in steps of 5, then 60 to 300 in steps of
        // 60, then 600 to 3300 in steps of 300, then 3600 to 18000 in steps of 3600. For example
        // id 900 gets the caption "15 minute" since 900/60 = 15, and 7200 gets "2 hour".
        for (i=10;i<=55;i+=5) {
            combo_byodtimer.addItem(i);
            combo_byodtimer.setItemCaption(i, String.format("%d seconds", i));
        }
        for (i=60;i<=300;i+=60) {
            combo_byodtimer.addItem(i);
            combo_byodtimer.setItemCaption(i, String.format("%d minute", i/60));
        }
        for (i=600;i<=3300;i+=300) {
            combo_byodtimer.addItem(i);
            combo_byodtimer.setItemCaption(i, String.format("%d minute", i/60));
        }
        for (i=3600;i<=18000;i+=3600) {
            combo_byodtimer.addItem(i);
            combo_byodtimer.setItemCaption(i, String.format("%d hour", i/3600));
        }

        // The stored maximum is selected by id, so it has to be in seconds to match one of the
        // items added above; the listener is added only after this so the selection is not saved
        // back.
        combo_byodtimer.select(Context.devicestate.byod.GetBYODMaxTime());
        combo_byodtimer.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The selected id is an Integer, unboxed here; null selection is disabled, so a
                // value is always present.
                int i = (int) combo_byodtimer.getValue();
                Context.devicestate.byod.SetBYODMaxTime(i);
            }
        });
        layout_byod.addComponent(button_kickbyod = new ButtonForm("Kick User:", "Kick"));
        button_kickbyod.button.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        button_kickbyod.addClickListener(new Button.ClickListener() {
            @Override
            public void buttonClick(Button.ClickEvent event) {
                // The kick is a one-time action passed to the reflector; nothing is saved.
                Context.reflector.KickBYOD();
            }
        });
        layout_byod.addComponent(combo_miracast_edid = new ComboBox("Miracast - EDID:"));
        combo_miracast_edid.setWidth(100, Sizeable.Unit.PERCENTAGE);
        combo_miracast_edid.setNullSelectionAllowed(false);
        combo_miracast_edid.setTextInputAllowed(false);
        combo_miracast_edid.addItem("none");
        combo_miracast_edid.addItem("1080p60");
        combo_miracast_edid.addItem("1080p30");
        // The stored EDID string is matched against the three items added above.
        combo_miracast_edid.setValue(Context.devicestate.GetMiracastEDID());
        combo_miracast_edid.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                String edid = (String)combo_miracast_edid.getValue();
                Context.devicestate.SetMiracastEDID(edid);
                // After the new EDID is saved, the kill script is run and waited on so the running
                // reflector process is stopped.
                RelaunchReflector();
            }
        });
        layout_byod.addComponent(check_airplay_bluetooth = new CheckBoxForm("Airplay - Bluetooth:<br />(must have USB Bluetooth adapter connected)"));
        // HTML captions let the br tag split the caption over two lines.
        check_airplay_bluetooth.setCaptionAsHtml(true);
        check_airplay_bluetooth.setValue(Context.devicestate.byod.GetBYOD().airplay_bluetooth);
        check_airplay_bluetooth.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = check_airplay_bluetooth.getValue();
                BYOD byod = Context.devicestate.byod.GetBYOD();
                byod.airplay_bluetooth = value;
                // Each toggle, on or off, also records the current eth0 address together with the
                // flag.
                byod.airplay_bluetooth_ip = zNetworking.GetAddress("eth0");
                Context.devicestate.byod.SetBYOD(byod);
            }
        });
        layout_byod.addComponent(check_airplay_pin_enable = new CheckBoxForm("Airplay/Miracast P2P PIN:"));
        check_airplay_pin_enable.setValue(Context.devicestate.byod.GetBYOD().airplay_pin_enable);
        check_airplay_pin_enable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = check_airplay_pin_enable.getValue();
                BYOD byod = Context.devicestate.byod.GetBYOD();
                byod.airplay_pin_enable = value;
                Context.devicestate.byod.SetBYOD(byod);

                // Popup to ask reboot
                DialogConfirm dialog_confirm = new DialogConfirm("Reboot", "<center>Airplay/Miracast P2P PIN modifications<br>require a reboot.<br>Do you want to reboot now?<center>", "Yes", "Later");
                // Yes runs the reboot action; the null second action means Later only closes the
                // dialog.
                dialog_confirm.SetActions(new zEvent.Action() {
                    @Override
                    public void Work() {
                        try {
                            // The reboot command is started and not waited on; if it cannot be
                            // started, the IOException is only printed.
                            Runtime.getRuntime().exec("reboot");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
                zDialog dialog = new zDialog(dialog_confirm, false, false, false);
                // This dialog is 250px wide, while LaunchRebootDialog uses 200px for its shorter
                // messages.
                dialog.ShowModal("250px", "165px");
            }
        });
        // The Airplay, Googlecast and Miracast switches take their starting values from the
        // snapshot and each offers a reboot after saving.
        layout_byod.addComponent(check_airplay_enable = new CheckBoxForm("Airplay Enable:", byod.enable_airplay));
        check_airplay_enable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = check_airplay_enable.getValue();
                BYOD byod = Context.devicestate.byod.GetBYOD();
                byod.enable_airplay = value;
                Context.devicestate.byod.SetBYOD(byod);
                LaunchRebootDialog("Restart", "<center>Airplay Enable Modification<br>requires a reboot.<br>Do you want to reboot now?<center>");
            }
        });
        layout_byod.addComponent(check_googlecast_enable = new CheckBoxForm("Googlecast Enable:", byod.enable_googlecast));
        check_googlecast_enable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = check_googlecast_enable.getValue();
                BYOD byod = Context.devicestate.byod.GetBYOD();
                byod.enable_googlecast = value;
                Context.devicestate.byod.SetBYOD(byod);
                LaunchRebootDialog("Restart", "<center>Googlecast Enable Modification<br>requires a reboot.<br>Do you want to reboot now?<center>");
            }
        });
        layout_byod.addComponent(check_miracast_enable = new CheckBoxForm("Miracast Enable:", byod.enable_miracast));
        check_miracast_enable.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = check_miracast_enable.getValue();
                BYOD byod = Context.devicestate.byod.GetBYOD();
                byod.enable_miracast = value;
                Context.devicestate.byod.SetBYOD(byod);
                LaunchRebootDialog("Restart", "<center>Miracast Enable Modification<br>requires a reboot.<br>Do you want to reboot now?<center>");
            }
        });
        // Front Panel
        content.addComponent(panel_frontpanel = new zPanel("Front Panel"));
        panel_frontpanel.setContent(layout_frontpanel = new FormLayout());
        panel_frontpanel.setSizeUndefined();
        panel_frontpanel.setWidth(panelwidth, Sizeable.Unit.PIXELS);
        layout_frontpanel.setStyleName("zpanelformlayout");
        layout_frontpanel.setSpacing(true);
        layout_frontpanel.setMargin(true);
        layout_frontpanel.addComponent(combo_arrowbuttons = new ComboBox("Arrow Buttons:"));
        combo_arrowbuttons.setWidth(100, Sizeable.Unit.PERCENTAGE);
        combo_arrowbuttons.setNullSelectionAllowed(false);
        combo_arrowbuttons.setTextInputAllowed(false);
        combo_arrowbuttons.addItem(DeviceState.ArrowButtons.VOLUME);
        combo_arrowbuttons.setItemCaption(DeviceState.ArrowButtons.VOLUME, "Volume");
        combo_arrowbuttons.addItem(DeviceState.ArrowButtons.OSD);
        combo_arrowbuttons.setItemCaption(DeviceState.ArrowButtons.OSD, "OSD");
        // The combo holds the enum constants themselves as ids, so the stored value selects
        // directly and the listener can cast getValue back to ArrowButtons.
        combo_arrowbuttons.setValue(Context.devicestate.GetArrowButtons());
        combo_arrowbuttons.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                DeviceState.ArrowButtons value = (DeviceState.ArrowButtons)combo_arrowbuttons.getValue();
                Context.devicestate.SetArrowButtons(value);
            }
        });
        // Created before being added to the form; its starting value comes from DisplaySettings,
        // not from the device state.
        final CheckBoxForm lockPowerChkbox = new CheckBoxForm("Lock Power Button:");
        lockPowerChkbox.setValue(dispSettings.getPowerButtonLockFlag());
        lockPowerChkbox.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                // The new value is read from the event's property and cast to Boolean, which is
                // the same checkbox value.
                dispSettings.setPowerButtonLockFlag((Boolean)event.getProperty().getValue());
            }
        });
        layout_frontpanel.addComponent(lockPowerChkbox);

        // Security
        content.addComponent(panel_security = new zPanel("Security"));
        panel_security.setContent(layout_security = new FormLayout());
        panel_security.setSizeUndefined();
        panel_security.setWidth(panelwidth, Sizeable.Unit.PIXELS);
        layout_security.setStyleName("zpanelformlayout");
        layout_security.setSpacing(true);
        layout_security.setMargin(true);
        layout_security.addComponent(combo_portalmode = new ComboBox("Portal Mode:"));
        combo_portalmode.setWidth("100%");
        // NORMAL is shown as "HTTP and HTTPS" and HTTPSONLY as "HTTPS"; the caption is all the
        // user sees.
        combo_portalmode.addItem(DeviceState.WebSecurityMode.NORMAL);
        combo_portalmode.setItemCaption(DeviceState.WebSecurityMode.NORMAL, "HTTP and HTTPS");
        combo_portalmode.addItem(DeviceState.WebSecurityMode.HTTPSONLY);
        combo_portalmode.setItemCaption(DeviceState.WebSecurityMode.HTTPSONLY, "HTTPS");
        combo_portalmode.setTextInputAllowed(false);
        combo_portalmode.setNullSelectionAllowed(false);
        combo_portalmode.setValue(Context.devicestate.GetWebSecurityMode());
        combo_portalmode.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                DeviceState.WebSecurityMode value = (DeviceState.WebSecurityMode)combo_portalmode.getValue();
                // The new mode is saved at once with no confirm step, so picking HTTPS only
                // applies straight away through the device state.
                Context.devicestate.SetWebSecurityMode(value);
            }
        });
        layout_security.addComponent(check_lockusbhid = new CheckBoxForm("Block USB HID:"));
        // The stored lock flag is set before the listener exists, so building the page does not
        // save it again.
        check_lockusbhid.setValue(Context.devicestate.GetLockUSBHID());
        check_lockusbhid.addValueChangeListener(new Property.ValueChangeListener() {
            @Override
            public void valueChange(Property.ValueChangeEvent event) {
                boolean value = (Boolean) event.getProperty().getValue();
                Context.devicestate.SetLockUSBHID(value);
            }
        });
    }

    /**
     * Shows a modal Yes/Later confirm with the given title and HTML message; Yes starts a system
     * reboot and Later does nothing. Callers save their setting before calling, so the change
     * persists whichever button is pressed.
     */
    void LaunchRebootDialog(String title, String msg) {
        DialogConfirm dialog_confirm = new DialogConfirm(title, msg, "Yes", "Later");
        dialog_confirm.SetActions(new zEvent.Action() {
            @Override
            public void Work() {
                try {
                    Runtime.getRuntime().exec("reboot");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, null);
        zDialog dialog = new zDialog(dialog_confirm, false, false, false);
        // Fixed size of 200 by 165 pixels fits the three-line messages passed in by the Enable
        // checkboxes.
        dialog.ShowModal("200px", "165px");
    }

    /**
     * Runs the reflector kill script and blocks the calling UI request until the script exits. An
     * IOException or InterruptedException is only printed, so the EDID change stays saved even if
     * the script fails.
     */
    void RelaunchReflector() {
        try {
            Context.log.info("Killing Reflector");
            Runtime.getRuntime().exec("/opt/scripts/reflector_files/killall.sh").waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }
}
