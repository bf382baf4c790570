/*
 * Builds a moderator portlet with a checkbox that reads and writes the device's moderator-mode
 * flag, and a table of user streams that a background Watcher rebuilds every five seconds from a
 * JSON status string. The constructor only lays out the holder panel and creates the watcher. Init
 * installs the content, builds the panel and table, and then starts the watcher. onDetach stops
 * the watcher. The watcher and the UI thread share table_streams and mainui, so the watcher
 * changes the table only while holding the UI lock. Each row's Allow and Kick buttons send that
 * stream's client index to the reflector.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.components.ButtonForm;
import com.garvarex.cloud.portal.components.CheckBoxForm;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zImage;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelModerator extends zPortlet {

	private static final long serialVersionUID = 1L;

	int panelwidth = 850;
	int buttonwidth = 85;

	Panel panel_holder;
	VerticalLayout content;

	zTelyCloudPortalUI mainui;
	DisplaySettings dispSettings;

	zPanel panel_moderator;
	FormLayout layout_moderator;
	CheckBoxForm check_moderatormode;

	ButtonForm button_kick;


	Watcher thread_watcher = null;
	
	Table table_streams;

	public PanelModerator() {
		// Casts the inherited ui field to the portal UI type so the watcher can lock it and push
		// through it.
		mainui = (zTelyCloudPortalUI) ui;
		dispSettings = DisplaySettings.INSTANCE;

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


		// Created here but started only in Init, so constructing the panel starts no background
		// work.
		thread_watcher = new Watcher();
	}

	public void Init() {		
		setContent(panel_holder);
		Build();
		// The watcher starts only after Build, because its loop fills table_streams, which
		// Build_Moderator creates.
		thread_watcher.Start();
	}

	void Build() {
		content.setSpacing(true);
		Build_Moderator();

		// This must follow Build_Moderator, which creates table_streams and its columns.
		Configure_StreamsTable();
	}
	void Build_Moderator() {		
		// MODERATOR PANEL 
		content.addComponent( panel_moderator = new zPanel("Moderator"));
		panel_moderator.setContent(layout_moderator = new FormLayout());
		panel_moderator.setSizeUndefined();
		panel_moderator.setWidth( panelwidth, Sizeable.Unit.PIXELS );

		layout_moderator.setStyleName("zpanelformlayout");
		layout_moderator.setSpacing(true);
		layout_moderator.setMargin(true);

		layout_moderator.addComponent( check_moderatormode = new CheckBoxForm("Enable:") );
		// The checkbox is read from device state once; the watcher never refreshes it.
		check_moderatormode.setValue(Context.devicestate.GetModeratorMode());
		check_moderatormode.addValueChangeListener(new Property.ValueChangeListener()
		{
			public void valueChange(Property.ValueChangeEvent event) 
			{
				// Each toggle passes the checkbox's new value straight to device state.
				boolean value = check_moderatormode.getValue();
				Context.devicestate.SetModeratorMode(value);
			}
		});


		layout_moderator.addComponent( table_streams = new Table("Users") );
		table_streams.setSizeUndefined();
		table_streams.setWidth("100%");
		// Rows cannot be selected; the table only holds each stream's name, preview and buttons.
		table_streams.setNullSelectionAllowed(false);
		table_streams.setSelectable(false);

		// The column order must match the cell array the watcher passes to addItem; reordering one
		// without the other puts cells in the wrong columns.
		table_streams.addContainerProperty("name", String.class, "", "Name", null, Table.Align.LEFT);
		table_streams.addContainerProperty("preview", VerticalLayout.class, "", "Preview", null, Table.Align.CENTER);
		table_streams.addContainerProperty("allow", Component.class, "", "Allow", null, Table.Align.CENTER);
		table_streams.addContainerProperty("kick", Component.class, "", "Kick", null, Table.Align.CENTER);

		// A page length of 0 shows every row at once instead of paging with a scrollbar.
		table_streams.setPageLength(0);
	}
	void Configure_StreamsTable() {
		// Name and preview share the spare width equally, while the two button columns keep their
		// natural width.
		table_streams.setColumnExpandRatio("name", 1);
		table_streams.setColumnExpandRatio("preview", 1);
		table_streams.setColumnExpandRatio("allow", 0);
		table_streams.setColumnExpandRatio("kick", 0);
	}

	public void onAttach() {}
	public void onDetach() {
		if(thread_watcher != null)
			thread_watcher.Stop(false);
	}

	/**
	 * Polls moderator status and rebuilds the whole table on each pass until asked to stop.
	 */
	class Watcher extends zThread {
		public void Work() {
			super.Work();

			JSONArray jstreams = null;
			int activeindex = -1;
			boolean enabled = false;

			while(ShouldStop() == false) {

				String result = "";

				// The lock is held across clearing, parsing and refilling, so the UI thread never
				// sees a half-built table; this first push sends the emptied table to the client.
				mainui.Lock();
				table_streams.removeAllItems();
				mainui.Push();

				// Expected shape, from the keys read below:
				// {"activeindex":1,"enabled":true,"streams":[{"clientindex":7,"name":"cam","thumburl":"a/b/cam3.jpg"}]}.
				String Status = Context.devicestate.GetModeratorModeStatus();

				JSONObject jstatus = new JSONObject();

				try {
					jstatus = new JSONObject(Status);

					// A missing key or wrong type throws and ends the parse, so rows added before
					// the failure stay in the table until the next pass.
					activeindex = jstatus.getInt("activeindex");
					enabled =  jstatus.getBoolean("enabled");
					jstreams = jstatus.getJSONArray("streams");

					if(jstreams != null) {
						int len = jstreams.length();
						for(int i = 0; i < len; i++) {

							// An element that is not an object throws ClassCastException, which
							// the RuntimeException branch catches.
							final JSONObject o = (JSONObject) jstreams.get(i);

							// Final so the click listeners below capture this row's id.
							final int clientid = o.getInt("clientindex");

							Button button_allow = new Button("Allow");
							Button button_kick = new Button("Kick");
							// The row whose array position equals activeindex gets a disabled
							// Allow button; other rows' Allow buttons disable themselves on click
							// until the next rebuild makes new buttons.
							if(i == activeindex) {
								button_allow.setEnabled(false);
							} else {
								button_allow.addClickListener( new Button.ClickListener() {
									public void buttonClick(Button.ClickEvent event) {
										Context.reflector.ModeratorShow(clientid);
									}
								});
								button_allow.setDisableOnClick(true);
							}
							button_kick.addClickListener( new Button.ClickListener() {
								public void buttonClick(Button.ClickEvent event) {
									Context.reflector.ModeratorKick(clientid);
								}
							});


							String thumburl = o.getString("thumburl");
							// For "a/b/cam3.jpg" this gives "cam3.jpg"; with no slash, lastIndexOf
							// returns -1 and the whole string is kept.
							String imgName  = thumburl.substring(thumburl.lastIndexOf("/")+1);
							// The current time in milliseconds makes each thumbnail URL unique, so
							// the browser fetches a fresh image instead of reusing a cached copy.
							String rnd = Long.toString(new Date().getTime());
							Image image_title = zImage.GetStaticImage(imgName + '?' + rnd);		
							image_title.setHeight(135, Sizeable.Unit.PIXELS);		

							final VerticalLayout imglayout = new VerticalLayout();
							imglayout.addComponent(image_title);
							imglayout.setComponentAlignment(image_title, Alignment.TOP_CENTER);


							// The item id is the client index, so each stream gets one row keyed
							// by the same number its buttons send.
							table_streams.addItem(new Object[] { o.getString("name"), imglayout, button_allow, button_kick }, o.getInt("clientindex"));
						}
					}


				} catch (JSONException e) {
					// Both failure kinds log the same line and the loop carries on to the next
					// pass.
					Context.log.info("Not a valid Moderator Mode Status String ");
				} catch (RuntimeException e) {
					Context.log.info("Not a valid Moderator Mode Status String ");
				}





				// Sends the rebuilt table, then releases the lock so the UI thread can continue.
				mainui.Push();
				mainui.Unlock();

				// Waits 5000 ms between refreshes.
				zSleep(5000);
			}

		}
	}


}
