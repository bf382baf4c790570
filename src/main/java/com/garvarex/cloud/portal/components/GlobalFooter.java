/*
 * Builds the page footer: a borderless full-width panel holding a thin horizontal rule above one
 * row with a left text and a right text. Both texts are looked up from Context.dictionary and
 * shown as HTML. The right one has its {internal_version} placeholder replaced by the portal
 * version from Context.misc, shortened to the part before the first hyphen.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.tools.zVaadin;

public class GlobalFooter extends CustomComponent
{
private static final long serialVersionUID=4312902101484625337L;
String left,right,version;
HorizontalRule hr_seperator;
Label label_left,label_right;
Component spacer;

public GlobalFooter(int height)
{
left=Context.dictionary.GetNode("gui/footer/company");
right=Context.dictionary.GetNode("gui/footer/version");

version=Context.misc.GetVersion("telyPortal");
String[] parts=version.split("-",2);
// Keeps only the text before the first hyphen; for example 2.4.1-rc3 becomes 2.4.1. A version with
// no hyphen is kept whole, and one that starts with a hyphen leaves parts[0] empty, so the full
// string is kept.
if(parts!=null && parts[0]!=null && !parts[0].isEmpty()) version=parts[0];
// The braces are escaped because replaceAll takes a regular expression; every occurrence of the
// placeholder is replaced.
right=right.replaceAll("\\{internal_version\\}",version);

// Passed to the two outer zVaadin.HorizontalSpacer calls, which inset both texts from the edges of
// the row.
int hmargin=4;


//////////////////////////// Footer ////////////////////////////////////////////

// Panel container for footer...  becomes composite root
Panel panelfooter=new Panel();
panelfooter.setWidth("100%");
panelfooter.setHeightUndefined();
panelfooter.setStyleName("borderless");

// Layout container
VerticalLayout layoutfooter=new VerticalLayout();
layoutfooter.setSizeUndefined();
layoutfooter.setWidth("100%");
// MarginInfo arguments run top, right, bottom, left, so only a bottom margin is applied.
layoutfooter.setMargin(new MarginInfo(false,false,true,false));

// Seperator
layoutfooter.addComponent(hr_seperator=new HorizontalRule(1));
hr_seperator.setWidth("100%");

// Info layout
HorizontalLayout layoutfields=new HorizontalLayout();
layoutfields.setWidth("100%");

layoutfields.addComponent(zVaadin.HorizontalSpacer(hmargin));
layoutfields.addComponent(label_left=new Label(left,ContentMode.HTML)); label_left.setSizeUndefined();
// This middle spacer is kept in a field so its expand ratio can be set below.
layoutfields.addComponent(spacer=zVaadin.HorizontalSpacer(1));
layoutfields.addComponent(label_right=new Label(right,ContentMode.HTML)); label_right.setSizeUndefined();
layoutfields.addComponent(zVaadin.HorizontalSpacer(hmargin));


layoutfields.setComponentAlignment(label_left,Alignment.TOP_LEFT);
layoutfields.setComponentAlignment(label_right,Alignment.TOP_RIGHT);

// Act as a spacer
layoutfields.setExpandRatio(label_left,0);
// Only the middle spacer expands and takes all the free width, pushing the left text to the left
// edge and the right text to the right edge.
layoutfields.setExpandRatio(spacer,1);
layoutfields.setExpandRatio(label_right,0);

layoutfooter.addComponent(layoutfields);
layoutfooter.setComponentAlignment(layoutfields,Alignment.BOTTOM_CENTER);

panelfooter.setContent(layoutfooter);

// Footer is root of composite for this object
setCompositionRoot(panelfooter);
}
}
