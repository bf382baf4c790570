/*
 * Lets the user pick a time of day from three drop-down menus: hour 1–12, minute 00–59 and AM/PM.
 * The menu commands turn each pick into fields that use the 24-hour clock, and applyValues does
 * the reverse when code sets the fields. The starting value is 0 hours and 30 minutes, matching
 * the initial texts "12", "30" and "AM".
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.MenuBar;

public class zTimeField extends CustomComponent {
	/**
	 * Hour on the 24-hour clock, 0–23 when set through the menus; 0 is midnight.
	 */
	int hours;
	int minutes = 30;
	
	MenuBar menu_time;
	MenuBar.MenuItem item_hours;
	MenuBar.MenuItem item_minutes;
	MenuBar.MenuItem item_ampm;
	
	MenuCommandMinutes command_minutes = new MenuCommandMinutes();
	MenuCommandAMPM command_ampm = new MenuCommandAMPM();
	MenuCommandHours command_hours = new MenuCommandHours();
	
	public zTimeField() {
		
		menu_time = new MenuBar();
		
		// initialize the hours
		item_hours = menu_time.addItem("", null);
		item_hours.setText("12");
		item_hours.setCommand(null);
		
		for(int i=1;i<=12;i++) {
			String display = String.format("%d", i);
			item_hours.addItem(display, command_hours);
		}
		
		// initialize the minutes
		item_minutes = menu_time.addItem("", null);
		item_minutes.setText("30");
		item_minutes.setCommand(null);
		
		for(int i=0;i<=59;i++) {
			String display = String.format("%02d", i);
			item_minutes.addItem(display, command_minutes);
		}
		
		// initialize the AM/PM option
		item_ampm = menu_time.addItem("", null);
		item_ampm.setText("AM");
		item_ampm.setCommand(null);
		
		item_ampm.addItem("AM", command_ampm);
		item_ampm.addItem("PM", command_ampm);
		
		setCompositionRoot(menu_time);
	}

	class MenuCommandMinutes implements MenuBar.Command {
		@Override
		public void menuSelected(MenuBar.MenuItem selectedItem) {
			// Parses the item text, so "07" becomes 7.
			int min = Integer.parseInt(selectedItem.getText());
			
			minutes = min;
			
			item_minutes.setText(String.format("%02d", minutes));		
		}
	}
	
	class MenuCommandAMPM implements MenuBar.Command {
		@Override
		public void menuSelected(MenuBar.MenuItem selectedItem) {
			String ap = selectedItem.getText();
			
			item_ampm.setText(ap);
			
			// Recomputes the hour from the displayed hour text. For example, "12" with AM gives 0,
			// and "3" with PM gives 15.
			int h=0;
			
			if(ap.equalsIgnoreCase("AM")) {
				h = Integer.parseInt(item_hours.getText());
				if(h == 12)
					h = 0;
			} else
			if(ap.equalsIgnoreCase("PM")) {
				h = Integer.parseInt(item_hours.getText());
				if(h == 12)
					h = 0;
				
				h += 12;
			}
			
			hours = h;
		}
	}
	
	class MenuCommandHours implements MenuBar.Command {
		@Override
		public void menuSelected(MenuBar.MenuItem selectedItem) {
			int h = Integer.parseInt(selectedItem.getText());
			// Reads the current AM/PM text to place the picked hour on the 24-hour clock. For
			// example, "12" with PM gives 12 after going 12 → 0 → 12.
			String ap = item_ampm.getText();
			item_hours.setText(selectedItem.getText());
			
			if(ap.equalsIgnoreCase("AM")) {
				h = Integer.parseInt(item_hours.getText());
				if(h == 12)
					h = 0;
			} else
			if(ap.equalsIgnoreCase("PM")) {
				h = Integer.parseInt(item_hours.getText());
				if(h == 12)
					h = 0;
				
				h += 12;
			}
			
			hours = h;
		}
	}
	
	public void setHours(int hours) {
		this.hours = hours;
		applyValues();
	}
	
	public void setMinutes(int minutes) {
		this.minutes = minutes;
		applyValues();
	}
	
	public int getHours() {
		return hours;
	}
	
	public int getMinutes() {
		return minutes;
	}

	/**
	 * Converts hours into 12-hour text. For example, 15 shows as "3" PM, 12 as "12" PM and 0 as
	 * "12" AM.
	 */
	void applyValues() {
		String ampm = "AM";
		String dh = String.format("%d", hours);
		String dm = String.format("%02d", minutes);
		
		if(hours >= 12) {
			ampm = "PM";
			if(hours != 12)
				dh = String.format("%d", hours - 12);
			else
				dh = "12";
		}
		
		if(hours == 0)
			dh = "12";
		
		item_hours.setText(dh);
		item_minutes.setText(dm);
		item_ampm.setText(ampm);
	}
	
	@Override
	public void setEnabled(boolean value) {
		menu_time.setEnabled(value);
	}
}
