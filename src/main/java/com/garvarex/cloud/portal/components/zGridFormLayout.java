package com.garvarex.cloud.portal.components;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.tools.zVaadin;

public class zGridFormLayout extends VerticalLayout {
	
	/**
	 * Pixel widths in Column order: left spacer, caption, gap, component. A width of zero or less
	 * leaves the caption or component column unsized.
	 */
	int columnwidth[] = {20, 100, 10, -1};
	
	private boolean addColon;
	
	public enum Column {
		LEFT_SPACER,
		CAPTION,
		COLUMN_SPACER,
		COMPONENT
	}
	
	public boolean SetColumnWidth(Column column, int width) {
		boolean retval = false;
		int col = 1;
		
		switch(column) {
			case LEFT_SPACER:
				col = 0;
				break;
			case CAPTION:
				col = 1;
				break;
			case COLUMN_SPACER:
				col = 2;
				break;
			case COMPONENT:
				col = 3;
				break;
		}
		
		retval = SetColumnWidth(col, width);
		
		return retval;
	}
	
	
	/**
	 * Only indexes 0 to 3 are accepted; any other index leaves the widths unchanged and returns
	 * false. New widths apply only to rows created afterwards.
	 */
	public boolean SetColumnWidth(int column, int width) {
		boolean retval = false;
		
		if((column >= 0) && (column < 4)) {
			columnwidth[column] = width;
			retval = true;
		}
		
		return retval;
	}
	
	/**
	 * Adds a row to the container.  Returns a reference to the row so you
	 * can manipulate items in the row.  Indexing of columns starts at zero. 
	 * Use this if you need a row of items other than caption/value pair. 
	 * 
	 * @return
	 */
	public Component AddRow() {
		Component row = null;
		
		row = CreateRow(null, null);
		
		if(row != null)
			this.addComponent(row);
		
		return row;
	}

	/**
	 * Adds a row to the container using the caption/value layout.  
	 * 
	 * @param caption
	 * @param component
	 * @return
	 */
	public Component AddRow(final String caption, final Component component) {
		Component row = null;
		
		row = CreateRow(caption, component);
		
		if(row != null)
			this.addComponent(row);
		
		return row;
	}

	
	/**
	 * Builds a one-row, four-column grid. Every row uses the same column widths, so captions line
	 * up down the form.
	 */
	Component CreateRow(String caption, Component component) {

		GridLayout row = new GridLayout(4, 1);
		row.setSizeUndefined();
		row.setMargin(false);
		row.setSpacing(false);
		
		row.addComponent(zVaadin.HorizontalSpacer(columnwidth[0]),  0, 0);

		VerticalLayout layout_caption = new VerticalLayout();
		if(columnwidth[1] > 0)
			layout_caption.setWidth(columnwidth[1], Unit.PIXELS);

		// An empty label still fills column 1 when a row has no caption.
		if(caption == null)
			caption = "";
		
		Label label_caption;
		layout_caption.addComponent(label_caption = new Label(caption));
		label_caption.setWidthUndefined();
		
		row.addComponent(layout_caption,  1, 0);
		
		layout_caption.setComponentAlignment(label_caption, Alignment.MIDDLE_RIGHT);
		
		row.setComponentAlignment(layout_caption, Alignment.MIDDLE_RIGHT);
		
		// With the colon on, column 2 holds ":" and its configured width is not used.
		if(!isAddColon())
			row.addComponent(zVaadin.HorizontalSpacer(columnwidth[2]),  2, 0);
		else
			row.addComponent(new Label(":"), 2, 0);
		
		VerticalLayout layout_value = new VerticalLayout();
		
		if(component != null) {
			// disable the caption on this item
			if(component instanceof Button);
			else
				component.setCaption(null);
			layout_value.addComponent(component);

			if(columnwidth[3] > 0)
				component.setWidth(columnwidth[3], Unit.PIXELS);
			row.addComponent(layout_value,  3, 0);

			layout_value.setComponentAlignment(component, Alignment.MIDDLE_LEFT);
			row.setComponentAlignment(layout_value, Alignment.MIDDLE_LEFT);
		}
		
		return row;
	}

	public boolean isAddColon() {
		return addColon;
	}

	public void setAddColon(boolean addColon) {
		this.addColon = addColon;
	}
	
}
