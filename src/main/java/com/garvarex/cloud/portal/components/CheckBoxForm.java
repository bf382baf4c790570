/*
 * Wraps one CheckBox, styled large and left-aligned in a vertical layout with no spacing or
 * margin, as a captioned component. Its value and change listeners pass straight through to that
 * checkbox; the constructors without a value start unchecked.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.data.Property;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.VerticalLayout;

public class CheckBoxForm extends CustomComponent
{
VerticalLayout layout;
public CheckBox checkbox;


public CheckBoxForm()
{
Init("",false);
}

public CheckBoxForm(String caption)
{
Init(caption,false);
}

public CheckBoxForm(String caption,boolean value)
{
Init(caption,value);
}

void Init(String caption,boolean value)
{
setCaption(caption);
layout=new VerticalLayout();
layout.setSpacing(false);
layout.setMargin(false);

layout.addComponent(checkbox=new CheckBox());
// Left alignment keeps the box next to the caption instead of centred in the layout's width.
layout.setComponentAlignment(checkbox,Alignment.MIDDLE_LEFT);
checkbox.addStyleName("large");

// This must run after the checkbox is created above, because setValue writes through to the
// checkbox field.
setValue(value);
setCompositionRoot(layout);
}


public void setValue(boolean value)
{
checkbox.setValue(value);
}

public boolean getValue()
{
// Casts the checkbox's Boolean value and unboxes it to a primitive for callers.
return (Boolean)checkbox.getValue();
}

public void addValueChangeListener(Property.ValueChangeListener listener)
{
checkbox.addValueChangeListener(listener);
}



}
