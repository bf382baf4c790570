/*
 * Builds a labelled, full-width text filter: a name label, an expanding text field and, if
 * requested, a clickable clear icon in one horizontal row. Both eager text-change events and
 * value-change events copy the current text into myvalue and then run the single registered
 * zEvent.Action, so getValue follows keystrokes before the field commits. Clicking the clear icon
 * sets the field to empty, which reaches the action through the value-change listener when the
 * text actually changes.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.data.Property;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.garvarex.tools.zEvent;

public class GenericFilter extends CustomComponent
{
private static final long serialVersionUID = -526289171477775943L;
String name;
boolean clearfilterbutton;
String myvalue;

HorizontalLayout layout;
Label label_name;
TextField text_filter;
HorizontalLayout layout_clear;
Label label_clear;

/**
 * Callback run after each filter change; while it is null, changes are only recorded in myvalue.
 */
zEvent.Action action=null;

public GenericFilter(String name,boolean clearfilterbutton)
{
this.name=name;
this.clearfilterbutton=clearfilterbutton;

myvalue="";

layout=new HorizontalLayout();
layout.setSizeFull();
layout.setSpacing(true);

label_name=new Label(name,ContentMode.HTML);
label_name.setSizeUndefined();
layout.addComponent(label_name);
layout.setComponentAlignment(label_name,Alignment.MIDDLE_RIGHT);

text_filter=new TextField();
text_filter.setSizeUndefined();
text_filter.setWidth("100%");

text_filter.setImmediate(true);
// EAGER mode sends a text change event for each edit instead of waiting for a pause, so the action
// can run once per keystroke.
text_filter.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);

layout.addComponent(text_filter);
layout.setComponentAlignment(text_filter,Alignment.MIDDLE_CENTER);

text_filter.addTextChangeListener
	(
		new FieldEvents.TextChangeListener()
			{
			public void textChange(FieldEvents.TextChangeEvent event)
				{
				// The event text is used rather than the field value, because the field value is
				// not updated until the edit is committed.
				myvalue=event.getText();
				ExecuteValueChanged();
				}
			}
	);


text_filter.addValueChangeListener
	(
		new Property.ValueChangeListener()
			{
			public void valueChange(Property.ValueChangeEvent event)
				{
				// This path covers setValue calls from code, including the clear icon, which the
				// text-change listener does not receive.
				myvalue=(String)text_filter.getValue();
				ExecuteValueChanged();
				}
			}
	);

if(clearfilterbutton)
	{
	layout_clear=new HorizontalLayout();
	layout_clear.addComponent(label_clear=new Label(String.format("<span style='cursor:pointer'>%s</span>",FontAwesome.TIMES_CIRCLE.getHtml()),ContentMode.HTML));
	layout.addComponent(layout_clear);
	label_clear.setSizeUndefined();
	layout.setComponentAlignment(layout_clear,Alignment.MIDDLE_RIGHT);
	layout_clear.addLayoutClickListener
		(
			new LayoutEvents.LayoutClickListener()
				{
				private static final long serialVersionUID=-4687872350856864547L;

				public void layoutClick(LayoutEvents.LayoutClickEvent event)
					{
					// Clearing goes through the field rather than myvalue, so the value-change
					// listener updates myvalue and runs the action.
					text_filter.setValue("");
					}
				}
		);
	}
	
// Expand ratio 1 gives the text field all the leftover width, so the name label and clear icon
// keep their natural size.
layout.setExpandRatio(text_filter,1);

setCompositionRoot(layout);
}
	
/**
 * Shared by both listeners, so the action sees myvalue already updated.
 */
void ExecuteValueChanged()
	{
	if(action!=null) action.Work();
	}
	
public String getValue()
	{
	return myvalue;
	}

public void setValue(String value)
	{
	text_filter.setValue(value);
	}

public void setAction(zEvent.Action action)
	{
	this.action=action;
	}

}
