/*
 * Displays content in a browser frame that fills the portlet, with the frame's source chosen by
 * Style. ASSET loads a file resource, STRING uses the data text itself, DATABASE uses the
 * dictionary node named by data, and MESSAGE looks up a "category/name" message. Both constructors
 * set title, content and borders and then call Init, which calls Update to build the frame.
 * Calling SetContent or SetBorders later takes effect only when Update is called again.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.tools.zVaadin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//--[Notes]----------------------------------------------------------------------
/***
Tool for viewing a given text area. The data can be delivered via:
 
 	1. Database entry
 	2. Filename
 	3. Direct string
 	4. Message given as "category/name"

The display style can either be styled with a border or without the border.

Call structure
	GenericMessage(title,style.[xxx],data,[true/false])
***/
//------------------------------------------------------------------------------
public class GenericMessage extends zPortlet {

	private static final long serialVersionUID = -4456769291030877235L;
	
	public enum Style {
		STRING,
		ASSET,
		DATABASE,
		MESSAGE
	}
	
	//--[Data]------------------------------------------------------------------
	VerticalLayout content = null;
	
	String title;
	Style style;
	String data;
	boolean borders;
	
	//-------------------------------------------------------------------------
	public GenericMessage() {
		SetTitle("Message");
		SetContent(Style.STRING,"");
		SetBorders(false);
		
		Init();
	}
	
	//-------------------------------------------------------------------------
	public GenericMessage(String title,Style style,String data,boolean borders) {
		SetTitle(title);
		SetContent(style,data);
		SetBorders(borders);
		
		Init();
	}
	
	//--[Functions]------------------------------------------------------------
	@Override
	public void Init() {
		setSizeFull();
		Update();
	}
	
	//-------------------------------------------------------------------------
	@Override
	public void SetTitle(String title) {
		this.title = title;
	}
	
	//-------------------------------------------------------------------------
	public void SetContent(Style style,String data) {
		this.style = style;
		this.data = data;
	}
	
	//-------------------------------------------------------------------------
	public void SetBorders(boolean borders) {
		this.borders = borders;
	}
	
	//-------------------------------------------------------------------------
	public void Update() {
		// Each Update builds a fresh layout and replaces the old content.
		content = new VerticalLayout();
		content.setSizeFull();
		
		// The borderless style is applied only when borders is false.
		if(!borders) setStyleName("borderless");

		BrowserFrame frame = new BrowserFrame();
		frame.setSizeFull();
		frame.setHeight("98%");
		
		// A style matching no branch leaves the frame without a source.
		if(style == Style.ASSET)
			frame.setSource(zVaadin.GetFileResource(data));
		else if(style == Style.STRING)
			frame.setSource(zVaadin.GetStringResource(data));
		else if(style == Style.DATABASE)
			frame.setSource(zVaadin.GetStringResource(Context.dictionary.GetNode(data)));
		else if(style == Style.MESSAGE) {
			String category = "";
			String name = "";
			
			// The greedy first group takes everything up to the last slash, so "a/b/c" gives
			// category "a/b" and name "c". With no slash both parts stay empty strings.
			Pattern pattern = Pattern.compile("(?<category>.*)/(?<name>.*)");
			Matcher match = pattern.matcher(data);
			if(match.find()) {
				category = match.group("category");
				name = match.group("name");
			}
			
			String body = Context.messaging.GetMessage(category, name);
			
			frame.setSource(zVaadin.GetStringResource(body));
		}
		
		content.addComponent(frame);
		
		setContent(content);
	}
}
