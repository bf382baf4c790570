/*
 * Wraps a Panel so that its visible caption is a custom title bar instead of the panel's own
 * caption. Build puts the title bar (an HTML title label and a tool area between 8-pixel spacers)
 * above a content component inside one vertical layout, which becomes the panel's real content.
 * setContent, getContent, setCaption and getCaption are overridden to work on that inner layout
 * and label. Tools go into the title bar's right-hand area, and ShowTitlebar takes the title bar
 * out of the vertical layout or puts it back.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.tools.zVaadin;

public class zPanel extends Panel {

	String caption;
	Label title;
	
	HorizontalLayout layout_titlebar;
	HorizontalLayout layout_buttons;
	Label label_title;
	Component content;
	
	VerticalLayout layout_panel;
	
	/**
	 * Tracks whether layout_titlebar is currently in layout_panel, so ShowTitlebar only adds or
	 * removes it when the state actually changes.
	 */
	boolean showtitlebar;
	
	public zPanel() {
		caption = "";
		showtitlebar = true;
		Build();
	}
	
	/**
	 * Constructor
	 * 
	 * @param caption
	 */
	public zPanel(String caption) {
		this.caption = caption;
		showtitlebar = true;
		Build();
	}
	
	private void Build() {
		this.addStyleName("zPanelStyle");
		
		layout_titlebar = new HorizontalLayout();
		layout_titlebar.addStyleName("zPanelStyle");
		layout_titlebar.setWidth("100%");
		layout_titlebar.setHeight(30, Unit.PIXELS);
		label_title = new Label(caption, ContentMode.HTML);
		label_title.setHeight(24, Unit.PIXELS);
		layout_buttons = new HorizontalLayout();
		layout_buttons.setSpacing(true);

		layout_titlebar.addComponent(zVaadin.HorizontalSpacer(8));
		
		layout_titlebar.addComponent(label_title);
		layout_titlebar.addComponent(layout_buttons);

		layout_titlebar.addComponent(zVaadin.HorizontalSpacer(8));
		
		
		layout_titlebar.setComponentAlignment(label_title, Alignment.MIDDLE_LEFT);
		layout_titlebar.setComponentAlignment(layout_buttons, Alignment.MIDDLE_RIGHT);
		
		// The title takes all spare width, so the tool area stays at the right edge.
		layout_titlebar.setExpandRatio(label_title, 1.0f);
		layout_titlebar.setExpandRatio(layout_buttons, 0.0f);
		
		layout_panel = new VerticalLayout();
		layout_panel.setSizeFull();
		
		// Placeholder content, so layout_panel has a second slot before any setContent call.
		content = new VerticalLayout();
		content.setSizeFull();
		
		layout_panel.addComponent(layout_titlebar);
		layout_panel.addComponent(content);
		
		layout_panel.setExpandRatio(layout_titlebar, 0.0f);
		layout_panel.setExpandRatio(content, 1.0f);
		
		// Calls the superclass directly, because the overridden setContent would try to add
		// layout_panel into itself.
		super.setContent(layout_panel);
	}
	
	/**
	 * Sets the titlebar caption.
	 */
	@Override
	public void setCaption(String caption) {
		this.caption = caption;	
		label_title.setValue(caption);
	}
	
	/**
	 * Gets the titlebar caption.
	 */
	@Override
	public String getCaption() {
		return caption;
	}
	

	/**
	 * Sets the content of zPanel.  Calling this method
	 * will replace existing content.
	 */
	@Override
	public void setContent(Component content) {
		// The new content is appended after the title bar, so the title bar stays first; passing
		// null just leaves the panel empty below the title bar.
		if(this.content != null)
			layout_panel.removeComponent(this.content);
		this.content = null;
		
		if(content != null) {
			this.content = content;
			layout_panel.addComponent(this.content);
			
			if(showtitlebar)
				layout_panel.setExpandRatio(layout_titlebar, 0.0f);
			layout_panel.setExpandRatio(content, 1.0f);
		}
	}

	/**
	 * Gets the current layout within the zPanel.
	 */
	@Override
	public Component getContent() {
		return content;
	}
	
	/**
	 * Adds a tool to the titlebar of zPanel.
	 * 
	 * @param tool
	 */
	public void addTool(Component tool) {
		if(tool != null)
			layout_buttons.addComponent(tool);
	}
	
	/**
	 * Removes a tool from the titlebar of zPanel.
	 * 
	 * @param tool
	 */
	public void removeTool(Component tool) {
		if(tool != null)
			layout_buttons.removeComponent(tool);
	}
	
	/**
	 * Removes all of the tools on the titlebar of the zPanel. 
	 */
	public void removeAllTools() {
		layout_buttons.removeAllComponents();
	}
	
	public void ShowTitlebar(boolean showtitlebar) {
		// Hiding removes the title bar from the layout; showing puts it back at index 0, above the
		// content.
		if(this.showtitlebar && (!showtitlebar)) {
			layout_panel.removeComponent(layout_titlebar);
		}
		if((!this.showtitlebar) && showtitlebar) {
			layout_panel.addComponent(layout_titlebar, 0);
		}
		
		this.showtitlebar = showtitlebar;
	}
	
	/**
	 * Only the label changes, so getCaption keeps returning the value last passed to setCaption.
	 */
	public void SetTitle(String title) {
		if(label_title != null)
			label_title.setValue(title);
	}
	
}
