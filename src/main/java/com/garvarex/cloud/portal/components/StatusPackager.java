package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

/**
 * Shows a component with an HTML status label beside it. Both are aligned top-left, so a
 * multi-line status does not move the component.
 */
public class StatusPackager extends CustomComponent {
	private static final long serialVersionUID = -1064306269382318799L;
	
	HorizontalLayout layout;
	Component base;
	Label label_status;
	
	/**
	 * Constructor. 
	 * 
	 * @param base
	 */
	public StatusPackager(Component base) {
		this.base = base;
		
		layout = new HorizontalLayout();
		layout.setSpacing(true);
		layout.addComponent(base);

		layout.addComponent(label_status = new Label());
		// HTML mode lets the span markup from SetStatusWithColor show as color instead of literal
		// tags. Text passed to SetStatus is read as HTML too.
		label_status.setContentMode(ContentMode.HTML);
		
		layout.setComponentAlignment(base, Alignment.TOP_LEFT);
		layout.setComponentAlignment(label_status, Alignment.TOP_LEFT);

		this.setCompositionRoot(layout);
		
	}
	
	/**
	 * Sets the value of the status label.
	 * 
	 * @param status
	 */
	public void SetStatus(String status) {
		label_status.setValue(status);
	}


	/**
	 * Sets the status text and colors the text to the color specified. 
	 * 
	 * @param text
	 * @param color
	 */
	public void SetStatusWithColor(String text, String color) {
		// Example: ("Saved", "green") gives <span style='color:green'>Saved</span>. The color can
		// be any CSS color value.
		String status = String.format("<span style='color:%s'>%s</span>", color, text);
		SetStatus(status);
	}
}
