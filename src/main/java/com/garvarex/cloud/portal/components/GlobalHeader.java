/*
 * Builds the top banner: a fixed-height styled panel whose vertical layout stacks the 70x48 logo,
 * a small grey caption naming the product model from Context.model, and the supplied menu bar
 * aligned right. The menu is passed in by the caller, stored, and sized to its content before it
 * is added.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.portal.zImage;
import com.garvarex.tools.zVaadin;

public class GlobalHeader extends CustomComponent
{
Panel paneltitle;
MenuBar menu;
Component spacer;
Label label_title;

public GlobalHeader(MenuBar menu)
{
int hmargin=4;
int vmargin=4;				// Top and bottom
int vmargin_bottom=34;		// Bottom only ( spacer )

this.menu=menu;
menu.setSizeUndefined();

//////////////////////////// Title ////////////////////////////////////////////

Panel paneltitle=new Panel();
paneltitle.setSizeFull();
paneltitle.setWidth("100%");
// Height is the 48-pixel logo plus the top/bottom margin and the extra bottom room: 48+4+34 = 86
// pixels.
paneltitle.setHeight(48+vmargin+vmargin_bottom,Unit.PIXELS);
paneltitle.addStyleName("header");

VerticalLayout layouttitle=new VerticalLayout();
layouttitle.setSizeFull();
layouttitle.setMargin(true);
layouttitle.setSpacing(true);

Image image_title=zImage.GetStaticImage("logo-70x48.png");
image_title.setWidth(70f,Unit.PIXELS);
image_title.setHeight(48f,Unit.PIXELS);
layouttitle.addComponent(image_title); layouttitle.setComponentAlignment(image_title,Alignment.TOP_CENTER);

// Adds a small gap between the logo and the model caption.
layouttitle.addComponent(zVaadin.VerticalSpacer(4));

String product=Product.GetModelString(Context.model);
// The model string is placed inside a styled span; the label is switched to HTML content mode just
// below so the styling is rendered instead of shown as text.
String title=String.format("<span style='color:rgb(200,200,200); font:12px arial'>%s</span>",product);
layouttitle.addComponent(label_title=new Label(title));
label_title.setContentMode(ContentMode.HTML);
label_title.setSizeUndefined();
layouttitle.setComponentAlignment(label_title,Alignment.BOTTOM_CENTER);

// The account menu, at the right
layouttitle.addComponent(menu); layouttitle.setComponentAlignment(menu,Alignment.TOP_RIGHT);


paneltitle.setContent(layouttitle);

// Title is root of composite for this object
setCompositionRoot(paneltitle);
}

}
