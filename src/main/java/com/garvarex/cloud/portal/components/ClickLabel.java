/*
 * Renders link-like text in a VerticalLayout by wrapping the value in an HTML span whose inline
 * style comes from the underlined, enabled and color fields. setEnabled and setUnderlined
 * re-render at once by calling setValue with the stored value, but setColor only stores the color,
 * so a new color shows at the next render. For that reason the four-argument constructor sets
 * color and underline before setValue.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

public class ClickLabel extends VerticalLayout
{
Label label;	String value,color;	boolean underlined,enabled;


public ClickLabel()
	{
	super();
	Init();
	}

public ClickLabel(String value)
	{
	super();
	Init();
	setValue(value);
	}

public ClickLabel(String value,String caption)
	{
	super();
	Init();
	setValue(value);
	setCaption(caption);
	}

public ClickLabel(String value,String caption,String color,boolean underlined)
	{
	super();
	Init();
	setColor(color);
	setUnderlined(underlined);
	setValue(value);
	setCaption(caption);
	}

/**
 * Defaults are set before any render: enabled, blue, underlined, with an empty HTML-mode label
 * that setValue later fills.
 */
protected void Init()
	{
	enabled=true;
	color="blue";
	underlined=true;
	label=new Label("",ContentMode.HTML);
	addComponent(label);
	}

public void setValue(String value)
	{
	String zstyle;
	this.value=value;
	// Enabled and underlined gives a pointer cursor, an underline and the chosen color; enabled
	// alone gives just the color; disabled always shows light grey, whatever the color. The value
	// goes into the span as HTML, so markup in it is rendered.
	if(underlined && enabled) zstyle=String.format("cursor:pointer; text-decoration: underline; color: %s",color);
	else if(enabled) zstyle=String.format("color: %s",color);
	else zstyle=String.format("color: %s","#D3D3D3");
	String text=String.format("<span style='%s'>%s</span>",zstyle,value);
	label.setValue(text);
	}

public String getValue()
	{
	return value;
	}

public void setColor(String color)
	{
	this.color=color;
	}

public String getColor()
	{
	return color;
	}
	
public void setEnabled(boolean enabled)
	{
	this.enabled=enabled;
	setValue(value);
	}

public boolean getEnabled()
	{
	return enabled;
	}

public void setUnderlined(boolean underlined)
	{
	this.underlined=underlined;
	setValue(value);
	}

public boolean getUnderlined()
	{
	return underlined;
	}
}
