/*
 * Shows a list of nearby Wi-Fi networks that fills in while the dialog is open, and records the
 * one the user selects in the public choice field. The constructor builds the layout and sets
 * default captions. It then starts a Watcher thread that scans wlan0 over and over and adds each
 * newly seen SSID to the table under the UI lock, pushing the change to the browser. Selecting a
 * row updates choice and the label above the table. OK or Cancel runs the matching action, then
 * the Response hook, then closes the dialog, and onDetach stops the Watcher.
 */
package com.garvarex.cloud.portal.dialogs;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.networking.Networking;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;

import java.util.Collection;

public class DialogWifiPicker extends zPortlet
{
    //Basic Dialog content
    public enum UserResponse { POSITIVE, NEGATIVE }
    
    public String choice = null;

    //Thread for producing dynamic content
    Watcher thread_watcher = null;

    //Views
    int    buttonwidth = 85;
    protected String title;
    protected String text;
    protected String positive;
    protected String negative;
    VerticalLayout  layout_text;
    Label           label_text;
    
    Button      button_positive;
    Button      button_negative;
    
    //Event handling
    zEvent.Action action_positive = null;
    zEvent.Action action_negative = null;
    
    //Members
    Label       label_choice;
    Table       table_ssids;
    zTelyCloudPortalUI mainui;

    public DialogWifiPicker(String current)
    {
        // ui is cast once here so the Watcher can lock and push through mainui; choice is set
        // before Init so the label starts on the current network.
        mainui = (zTelyCloudPortalUI)ui;
        choice = current;
        Init();
        SetValues("Pick a Wifi Network", "Pick a Wifi Network to Connect", "OK", "Cancel");
        thread_watcher = new Watcher();
        thread_watcher.Start();
    }
    
    public void SetValues(String title, String text, String positive, String negative)
    {
        this.title = title;
        this.text = text;
        this.positive = positive;
        this.negative = negative;
        
        setCaption(title);
        label_text.setValue(text);
        button_positive.setCaption(positive);
        button_negative.setCaption(negative);
        if (negative == null)
        {
            button_negative.setVisible(false);
        }
        if (positive == null)
        {
            button_positive.setVisible(false);
        }
            
    }
    
    public void SetActions(zEvent.Action action_positive, zEvent.Action action_negative)
    {
        this.action_positive = action_positive;
        this.action_negative = action_negative;
    }
    
    @Override
    public void Init()
    {
        VerticalLayout              layout = new VerticalLayout();
        HorizontalLayout            layout_buttons = new HorizontalLayout();

        // With this flag false, zDialog.ShowModal() gives the window a fixed 400px by 175px size
        // instead of leaving its size undefined.
        dialog_undefinedheight = false;
        setSizeUndefined();
        setContent(layout);
        layout.setMargin(true);
        layout.setSpacing(true);
        // The layout fills the window, so the table, which gets expand ratio 1 below, takes
        // whatever height the text, label and buttons leave.
        layout.setSizeFull();

        setCaption(title);

        layout_text = new VerticalLayout();
        layout_text.setSizeUndefined();
        layout_text.addComponent(label_text = new Label());
        label_text.setContentMode(ContentMode.HTML);
        label_text.setValue(text);
        label_text.setSizeUndefined();
        layout.addComponent(layout_text);
        layout.setComponentAlignment(layout_text, Alignment.TOP_CENTER);

        
        layout.addComponent(label_choice = new Label());
        label_choice.setContentMode(ContentMode.HTML);
        if (choice == null)
            label_choice.setValue("SSID: <B><nothing></b>");
        else
            label_choice.setValue(String.format("SSID: <b>%s</b>", EscapeHtml(choice)));
        
        
        
        
        layout.addComponent(table_ssids = new Table());
        table_ssids.setSizeFull();
        table_ssids.setStyleName("striped");
        table_ssids.addStyleName("ztable");
        // With null selection off, clicking the selected row again does not clear it. With
        // immediate on, each selection reaches the server at once and fires the listener below.
        table_ssids.setNullSelectionAllowed(false);
        table_ssids.setSelectable(true);
        table_ssids.setMultiSelect(false);
        table_ssids.setImmediate(true);
        table_ssids.addContainerProperty("ssid",        String.class, "",  "SSID", null, null);
        table_ssids.addContainerProperty("strength",    String.class, "",  "Str", null, null);
        table_ssids.setColumnWidth("strength", 40);
        table_ssids.setColumnExpandRatio("ssid", 1.0f);
        // Each Watcher pass calls sort(), which applies this descending order on the strength
        // column again.
        table_ssids.setSortContainerPropertyId("strength");
        table_ssids.setSortAscending(false);
        
        table_ssids.addValueChangeListener(new Property.ValueChangeListener()
        {
            public void valueChange(Property.ValueChangeEvent event)
            {
                // The table's value is the selected item id, which the Watcher sets to the SSID
                // itself, so it casts straight to String.
                choice = (String) table_ssids.getValue();
                if (choice == null)
                    label_choice.setValue("SSID: <B><nothing></b>");
                else
                    label_choice.setValue(String.format("SSID: <b>%s</b>", EscapeHtml(choice)));
            }
        });
        
        
        
        
        
        
        
        layout_buttons.setSpacing(true);
        layout_buttons.addComponent(button_positive = new Button(positive));
        button_positive.setCaptionAsHtml(true);
        button_positive.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        if (positive == null) button_positive.setVisible(false);
        layout_buttons.addComponent(button_negative = new Button(negative));
        button_negative.setCaptionAsHtml(true);
        button_negative.setWidth(buttonwidth, Sizeable.Unit.PIXELS);
        if (negative == null) button_negative.setVisible(false);

        layout.addComponent(layout_buttons);
        layout.setComponentAlignment(layout_buttons, Alignment.MIDDLE_CENTER);

        // The action runs before the Response hook and Close, so it can read choice while the
        // dialog is still shown.
        button_positive.addClickListener(new Button.ClickListener() { public void buttonClick(Button.ClickEvent event) { if (action_positive != null) action_positive.Execute(); Response(UserResponse.POSITIVE); Close(); } });
        button_negative.addClickListener(new Button.ClickListener() { public void buttonClick(Button.ClickEvent event) { if (action_negative != null) action_negative.Execute(); Response(UserResponse.NEGATIVE); Close(); } });
    
        // Replaces the TOP_CENTER alignment given to layout_text when it was added, because the
        // later call wins.
        layout.setComponentAlignment(layout_text, Alignment.MIDDLE_CENTER);
        layout.setExpandRatio(table_ssids, 1.0f);
    }

    //SSIDs come from the air, so they are escaped before going into an HTML label
    static String EscapeHtml(String value)
    {
        // & is replaced first so entities added later are not escaped again. Otherwise "<" would
        // end up as "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
    

    
    
    
    protected void Response(UserResponse response)
    {
        if (response == UserResponse.POSITIVE)
        {
        }
        else if (response == UserResponse.NEGATIVE)
        {
        }
        
    }
    
    
    @Override
    public void onAttach()
    {
    }
    
    @Override
    public void onDetach()
    {
        // zDialog's close listener calls onDetach, so closing the window also ends the scanning
        // thread.
        if (thread_watcher != null)
            thread_watcher.Stop(false);
    }
        
        
    class Watcher extends zThread
    {
        @Override
        public void Work()
        {
            super.Work();
            
            // Loops until ShouldStop() reports true; each pass is one scan followed by a sleep.
            while (!ShouldStop())
            {
                // The scan runs before the UI lock is taken, so the UI is not held while the scan
                // runs.
                Networking.WiFiScanResult ws = Context.networking.WifiScan("wlan0");

                //Lock UI
                mainui.Lock();

                // SSIDs already in the table are skipped, and so are networks with a null SSID.
                // Rows are only ever added, never updated or removed, so each row keeps the
                // strength from the scan that first saw it.
                Collection<?> objs = table_ssids.getItemIds();
                for (Networking.WiFiNode node : ws.list_sorted)
                {
                    if (node.ssid != null)
                    {
                        if (!objs.contains(node.ssid))
                        {
                            // Strength is stored as decimal text, e.g. 72 as "72", and the SSID
                            // serves as both the first cell and the item id.
                            table_ssids.addItem(new Object[] { node.ssid, String.format("%d", node.strength) }, node.ssid);
                        }
                    }
                }
                table_ssids.sort();
                
                //Push UI changes
                mainui.Push();

                //Unlock UI
                mainui.Unlock();
                
                // An empty scan is retried after 1 second; once networks are found, scans slow to
                // one every 5 seconds.
                if (ws.list_sorted.isEmpty())
                    zSleep(1000);
                else
                    zSleep(5000);
            }
        }
    }
}
