package com.garvarex.cloud.portal.components;

import com.vaadin.data.Property;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.OptionGroup;

/**
 * A single radio option used as a boolean: selected means the value is Boolean.TRUE, unselected
 * means no value.
 */
public class zRadioButton extends CustomComponent {
	HorizontalLayout layout;
	OptionGroup radio;
	
	/**
	 * Constructor
	 */
	public zRadioButton() {
		Init("", false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param caption
	 */
	public zRadioButton(String caption) {
		Init(caption, false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param caption
	 * @param value
	 */
	public zRadioButton(String caption, boolean value) {
		Init(caption, value);
	}
	
	void Init(String caption, boolean value) {
		
		layout = new HorizontalLayout();
		
		layout.addComponent(radio = new OptionGroup());
		// Boolean.TRUE is the only item, so it is both the item id and the "checked" value.
		radio.addItem(Boolean.TRUE);
		radio.setItemCaption(Boolean.TRUE, caption);
		setValue(value);
		
		setCompositionRoot(layout);
	}
	
	/**
	 * Sets the value of the radio button.
	 * 
	 * @param value
	 */
	public void setValue(boolean value) {
		if(value)
			radio.setValue(Boolean.TRUE);
		else 
			radio.setValue(null);
		
	}
	
	/**
	 * Gets the value of the radio button.
	 * 
	 * @return
	 */
	public boolean getValue() {
		// The selected value is the item id Boolean.TRUE itself, so a reference comparison is
		// enough. A null value gives false.
		if(radio.getValue() == Boolean.TRUE)
			return true;
		else
			return false;
	}
	
	/**
	 * Add a value change listener to the radio button.
	 * 
	 * @param listener
	 */
	public void addValueChangeListener(Property.ValueChangeListener listener) {
		radio.addValueChangeListener(listener);
	}
	
	public void focus() {
		radio.focus();
	}
}
