/*
 * Wraps one Vaadin Button in a horizontal layout so it can sit as a captioned form component.
 * Every constructor funnels into Init, which builds the layout and exposes the button publicly.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;

public class ButtonForm extends CustomComponent
{
HorizontalLayout layout;
public Button button;

public ButtonForm()
{
Init("","");
}

public ButtonForm(String caption)
{
Init("",caption);
}

public ButtonForm(String caption,String buttontext)
{
Init(caption,buttontext);
}

void Init(String caption,String buttontext)
{
setCaption(caption);
layout=new HorizontalLayout();
// The assignment inside the call stores the public button field and adds that same instance, so
// addClickListener attaches to the visible button.
layout.addComponent(button=new Button(buttontext));
setCompositionRoot(layout);
}

public void addClickListener(Button.ClickListener click)
{
button.addClickListener(click);
}

}
