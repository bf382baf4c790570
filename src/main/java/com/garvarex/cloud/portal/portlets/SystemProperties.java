/*
 * Shows the rows of the dictionary_system table grouped into categories and lets the user edit and
 * save their values. GetDataSet reads every row, splits each node at its first slash into a
 * category and a variable, and caches the rows in map_dataset per category. Init builds a category
 * combo box, a table and Load and Save buttons, and ViewCategory rebuilds the table rows for the
 * chosen category from that cache. Save writes each shown row back under the key category/variable
 * and then rereads the cache. GetDataSet must run before the combo box is filled and before
 * ViewCategory, since both read what it stores.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zDatabase;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.vaadin.jouni.restrain.Restrain;

public class SystemProperties extends zPortlet
{
	private static final long serialVersionUID = 1L;
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI)ui;
	
	/**
	 * One database row; key holds the full node, and category and variable hold the parts before
	 * and after its first slash.
	 */
	class PropertyNode
	{
		public String key;
		public String category;
		public String variable;
		public String value;
		public String description;
		public String type;
	}
	
	/**
	 * Rows per category; ViewCategory reads only this cache, so the table shows values as of the
	 * last GetDataSet rather than live database values.
	 */
	HashMap<String, List<PropertyNode>> map_dataset = new HashMap<String, List<PropertyNode>>();
	/**
	 * Category names in the order first seen, which follows the node order of the query.
	 */
	List<String> list_categories = new LinkedList<String>();
	
	VerticalLayout layout;
	
	HorizontalLayout layout_buttons;
	Button button_load;
	Button button_save;
	
	Table table_properties;
	
	ComboBox combo_category;	
	/**
	 * Category now shown in the table; Save puts it in front of each item id to rebuild the full
	 * node key.
	 */
	String current_category;
	
	public SystemProperties()
	{																
		setSizeFull();
		setCaption("System Properties");								
	}
	
	@Override
	public void Init()
	{	
		GetDataSet();
		
		layout = new VerticalLayout();
		layout.setSizeFull();
		layout.setMargin(true);
		layout.setSpacing(true);
		
		layout.addComponent(combo_category = new ComboBox());
		combo_category.setTextInputAllowed(false);
		combo_category.setNullSelectionAllowed(false);		
		for (String category : list_categories)
		{
			combo_category.addItem(category);
			// size() is 1 only right after the first addItem, so the first category is
			// preselected; with no categories current_category stays null and the table stays
			// empty.
			if (combo_category.size() == 1)
			{
				combo_category.setValue(category);
				current_category = category;
			}
		}
			
		combo_category.addValueChangeListener(new Property.ValueChangeListener()
			{
				public void valueChange(final Property.ValueChangeEvent event)
				{
					current_category = (String)combo_category.getValue();
					ViewCategory(current_category);
				}
			});
		
		layout.addComponent(table_properties = new Table());
		
		table_properties.setStyleName("striped");
		table_properties.addStyleName("ztable");					
				
		table_properties.setSizeFull();
		table_properties.setNullSelectionAllowed(false);
		table_properties.setSelectable(false);
		table_properties.setMultiSelect(false);
		table_properties.setImmediate(true);
		table_properties.addContainerProperty("key", String.class, "", "Property", null, null);
		// The value cell holds an editable component (a TextField or a CheckBox), and Save reads
		// the values back out of these components.
		table_properties.addContainerProperty("value", Component.class, "", "Value", null, null);
		table_properties.addContainerProperty("description", Label.class, "", "Description", null, null);
		table_properties.setColumnWidth("key", 150);
		table_properties.setColumnWidth("value", 200);
		table_properties.setColumnExpandRatio("description", 1.0f);
				
		ViewCategory(current_category);
		
		table_properties.addItemClickListener(new ItemClickEvent.ItemClickListener()
			{
				public void itemClick(ItemClickEvent event)
				{
					// Locks every text field and then unlocks only the clicked one, so at most one
					// text field is editable at a time; check boxes are not locked and stay
					// clickable.
					SetAllReadOnly();
										
					// Rows of an unhandled type hold null here, so the instanceof test fails and
					// the click does nothing.
					Component comp = (Component)event.getItem().getItemProperty("value").getValue();						
					if (comp instanceof TextField)
					{	
						TextField text_value = (TextField)comp;					
						text_value.setReadOnly(false);
						text_value.setCursorPosition(0);
						text_value.selectAll();
						text_value.focus();
					}		
				}
			});
		
		layout.addComponent(layout_buttons = new HorizontalLayout());		
		layout_buttons.setSizeUndefined();
		layout_buttons.setSpacing(true);
		
		layout_buttons.addComponent(button_load = new Button("Load"));
		layout_buttons.addComponent(button_save = new Button("Save"));
		
		button_load.setWidth(85, Sizeable.Unit.PIXELS);
		button_load.addClickListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{
					// Rereads the database and rebuilds the current category, so any unsaved edits
					// are lost.
					GetDataSet();
					ViewCategory(current_category);					
				}
			});
		
		button_save.setWidth(85, Sizeable.Unit.PIXELS);
		button_save.addClickListener(new Button.ClickListener()
			{
				@Override
				public void buttonClick(Button.ClickEvent event)
				{									
					// Ends editing before the values are read for saving.
					SetAllReadOnly();
					Save();
				}
			});
		
		// The table takes all spare height while the button row keeps its natural size.
		layout.setExpandRatio(table_properties, 1.0f);
		
		/* Restrain the height of the layout */
		new Restrain(table_properties).setMinHeight("150px");
		new Restrain(layout).setMinHeight("225px");			
				
		setContent(layout);				
	}
	
	void SetAllReadOnly()
	{
		/* Set all to readonly */
		Collection<String> ids = (Collection<String>)table_properties.getItemIds();
		for (String id : ids)
		{
			Component comp = (Component) table_properties.getItem(id).getItemProperty("value").getValue();
			if (comp instanceof TextField)
				comp.setReadOnly(true);		
		}
	}
	
	void GetDataSet()
	{
		/* Select the data set */
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			
			String sql = 
					"SELECT node, value, description, type " +
					"FROM dictionary_system " +
					"ORDER BY node ASC ";
													
			Context.database.ExecuteQuery(dbpack, sql);
			try
			{
				map_dataset.clear();
				
				while (dbpack.rs.next())
				{
					String key = dbpack.rs.getString("node");
					String value = dbpack.rs.getString("value");
					String description = dbpack.rs.getString("description");
					String type = dbpack.rs.getString("type");
					
					// The limit of 2 splits only at the first slash: "mail/smtp/host" gives
					// category "mail" and variable "smtp/host".
					String[] parts = key.split("/", 2);
					String category = parts[0];
					String variable = parts[1];
					
					PropertyNode node = new PropertyNode();
					node.key = key;
					node.category = category;
					node.variable = variable;
					node.value = value;
					node.description = description;
					node.type = type;
					
					// The first row of a category creates its list and records the category name.
					if (!map_dataset.containsKey(category))
					{
						map_dataset.put(category, new LinkedList<PropertyNode>());
						list_categories.add(category);
					}
					
					List<PropertyNode> list = map_dataset.get(category);
					list.add(node);
				}
			}
			catch (SQLException e)
			{
				// Rows read before the error stay in the cache, so the table can show a partial
				// set.
				Notification.show("System properties could not be read completely", e.getMessage(), Notification.Type.ERROR_MESSAGE);
			}	
						
			// Reached after both a full read and an SQLException, so the package is released in
			// either case.
			dbpack.Delete();
		}
	}
	
	void Load()
	{
		/* Clear all of the items */
		table_properties.removeAllItems();
		
		/* Select the data set */
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		if (dbpack != null)
		{
			
			String sql = 
					"SELECT node, value, description, type " +
					"FROM dictionary_system " +
					"ORDER BY node ASC ";
													
			Context.database.ExecuteQuery(dbpack, sql);
			try
			{
				while (dbpack.rs.next())
				{
					String key = dbpack.rs.getString("node");
					String value = dbpack.rs.getString("value");
					String description = dbpack.rs.getString("description");
					String type = dbpack.rs.getString("type");							
					
					Label label_description = new Label();
					label_description.setContentMode(ContentMode.HTML);
					label_description.setValue(description);
					label_description.setWidth("100%");					
																
					Object obj = null;						
					if (type.equalsIgnoreCase("string"))
					{
						TextField text_value = new TextField();
						text_value.setValue(value);
						text_value.setWidth("100%");
						obj = text_value;
					}
					else if (type.equalsIgnoreCase("boolean"))
					{
						CheckBox check_value = new CheckBox();
						check_value.setValue(value.equalsIgnoreCase("true"));
						obj = check_value;
					}
					
					table_properties.addItem(new Object[]{key, obj, label_description}, key);
				}
			}
			catch (SQLException e) {}	
						
			dbpack.Delete();
		}		
	}
	
	void ViewCategory(String category)
	{
		/* Clear all of the items */
		table_properties.removeAllItems();
						
		// A null or unknown category leaves the table empty.
		List<PropertyNode> list_props = map_dataset.get(category);
		if (list_props == null)
			return;
				
		for (PropertyNode node : list_props)
		{
			// Only the variable part is used as the item id; Save adds current_category back to
			// form the full node.
			String key = node.variable;
			String value = node.value;
			String description = node.description;
			String type = node.type;			

			Label label_description = new Label();
			label_description.setContentMode(ContentMode.HTML);
			label_description.setValue(description);
			label_description.setWidth("100%");					
															
			// Types other than "string" and "boolean" (case is ignored) get a null cell, and Save
			// skips such rows.
			Object obj = null;						
			if (type.equalsIgnoreCase("string"))
			{
				TextField text_value = new TextField();
				text_value.setValue(value);
				text_value.setWidth("100%");
				obj = text_value;
			}
			else if (type.equalsIgnoreCase("boolean"))
			{
				CheckBox check_value = new CheckBox();
				// Any stored text other than "true" in some case, such as "1" or "yes", shows as
				// unchecked.
				check_value.setValue(value.equalsIgnoreCase("true"));
				obj = check_value;
			}
			
			table_properties.addItem(new Object[]{key, obj, label_description}, key);
		}
	}

	void Save()
	{
		/* Select the data set */
		zDatabase.DatabasePackage dbpack = Context.database.CreatePackage(zDatabase.ServerType.WRITE);
		if (dbpack != null)
		{
			String sql =
					"UPDATE dictionary_system " +
					"SET value=? " +
					"WHERE node=?";
			
			// Only rows of the shown category are written; other categories keep their stored
			// values.
			Collection<String> ids = (Collection<String>)table_properties.getItemIds();
			for (String id : ids)
			{
				Component comp = (Component) table_properties.getItem(id).getItemProperty("value").getValue();
				// For category "mail" and item id "smtp/host" this gives the node
				// "mail/smtp/host".
				String key = String.format("%s/%s", current_category, id);
				String value = "";
								
				if (comp instanceof TextField)
				{
					TextField tf = (TextField)comp;			
					value = (String) tf.getValue();
				}
				else if (comp instanceof CheckBox)
				{
					CheckBox cb = (CheckBox)comp;
					// Booleans are stored as lowercase "true" or "false", which ViewCategory reads
					// back as checked or unchecked.
					value = ((Boolean)cb.getValue()) ? "true" : "false";
				}
				else
					continue;
				
				/* Save the value in the database */
				Context.database.Execute(dbpack, sql, value, key);
			}
			
			dbpack.Delete();						
			
			// Refreshes the cache so that changing category afterwards shows the saved values.
			GetDataSet();
		}
	}
}
