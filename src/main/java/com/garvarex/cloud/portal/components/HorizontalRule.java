/*
 * A Label that renders an HTML hr element, centred and unshaded; the int constructor also sets the
 * rule's size attribute.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;

public class HorizontalRule extends Label
{
public HorizontalRule()
{
super("<hr noshade align='center'>",ContentMode.HTML);
}

public HorizontalRule(int size)
{
super(String.format("<hr noshade align='center' size='%s'>",size),ContentMode.HTML);
}

}
