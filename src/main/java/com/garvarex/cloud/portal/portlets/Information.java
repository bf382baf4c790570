/*
 * Shows device facts: model, current UTC time, master version and, on the SW510W model, firmware
 * version. It also shows a warning when the session user is admin and the stored password equals a
 * fixed value. Build starts a ThreadTime thread that rewrites the time label every second under
 * the UI lock and pushes the change to the browser. onDetach stops that thread.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;

public class Information extends zPortlet {

	private static final long serialVersionUID = 1L;
	
	Panel panel_holder;
	VerticalLayout content;
	
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	ThreadTime thread_time = null;
	
	zPanel panel_info;
	FormLayout layout_info;
	Label label_model;
	Label label_datetime;
	Label label_masterversion;
	Label label_firmwareversion;
	Label label_warning;
	
	public Information() {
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
		
		content.removeAllComponents();
		content.setSpacing(true);
		
		//--[Info Panel]----------------------------------------------------------
		content.addComponent(panel_info = new zPanel("Info"));
		panel_info.setContent(layout_info = new FormLayout());
		panel_info.setSizeUndefined();
		panel_info.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		layout_info.setStyleName("zpanelformlayout");
		layout_info.setSpacing(false);
		layout_info.setMargin(true);
	
		layout_info.addComponent(label_model = new Label());
		label_model.setCaption("Model Name:");
		label_model.setValue(Product.GetModelString(Context.model));
		
		layout_info.addComponent(label_datetime = new Label());
		label_datetime.setCaption("Date / Time:");
		// The first value has no seconds; within about a second the thread replaces it with the
		// seconds format.
		label_datetime.setValue(zTime.GetTime(zTime.GetUnixTime(), "MMM d y, HH:mm") + " UTC");
		
		layout_info.addComponent(label_masterversion = new Label());
		label_masterversion.setCaption("Master Version:");
		label_masterversion.setValue(Context.version);
		
		// On other models label_firmwareversion stays null.
		if(Context.model == Product.Model.SW510W) {
			layout_info.addComponent(label_firmwareversion = new Label());
			label_firmwareversion.setCaption("Firmware Version:");
			label_firmwareversion.setValue(Context.version_mcu);
		}
		
		// Each Build starts a new thread; only the one held here is stopped on detach.
		thread_time = new ThreadTime();
		thread_time.Start();
		
		// The warning appears only when the username is "admin" and the stored password field
		// equals this fixed string.
		if(ui.sessionlocal.user.username.equals("admin") && ui.sessionlocal.user.password.equals("sLP1Ll2k1DgTJjMgjCkmLhkg2y4QkBiF6Eu9o2zmQUCZsR8Cql8ltzjH5o1hwHVMJMV1z4NGzDr8CVWxoQrq3b==")) {
			layout_info.addComponent(label_warning = new Label());
			label_warning.setCaptionAsHtml(true);
			label_warning.setCaption("<font color='red'>Warning:</font>");
			label_warning.setContentMode(ContentMode.HTML);
			label_warning.setValue("<font color='red'>The default password is being used!</br>Please change the password</font>");
		}
	}
	
	/**
	 * Runs outside any request, so it locks the UI before touching the label and pushes because no
	 * client request will carry the change. It loops until ShouldStop reports true.
	 */
	class ThreadTime extends zThread {
		public void Work() {
			while(!ShouldStop()) {
				String t = zTime.GetTime(zTime.GetUnixTime(),"MMM d y, HH:mm:ss") + " UTC";
				
				ui.Lock();
				label_datetime.setValue(t);
				ui.push();
				ui.Unlock();
				
				// One update roughly every 1000 ms.
				zSleep(1000);
			}
		}
	}
	
	@Override
	public void onAttach() { }
	
	@Override
	public void onDetach() {
		// The null check covers a detach before Build has run.
		if(thread_time != null) thread_time.Stop(false);
	}
}
