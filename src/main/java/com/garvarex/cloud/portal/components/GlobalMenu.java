/*
 * Holds two menu bars picked by MenuGroup: the left one expands across a full-width horizontal
 * layout and opens submenus on hover, while the right one is borderless with a custom style. Items
 * are added and cleared per group through WhichMenu. The constructor seeds the left bar with one
 * item captioned Left.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.MenuBar;

public class GlobalMenu extends CustomComponent
{
private static final long serialVersionUID=1112977779815055465L;

public enum MenuGroup { LEFT, RIGHT }

HorizontalLayout layout=new HorizontalLayout();
public MenuBar menu_left;
public MenuBar menu_right;

public GlobalMenu()
{
layout.setWidth("100%");

menu_left=new com.vaadin.ui.MenuBar();
menu_left.setWidth("100%");
menu_left.setHeight("100%");
menu_left.setAutoOpen(true);

// Main account menu bar
menu_right=new com.vaadin.ui.MenuBar();
menu_right.setHeight("100%");
menu_right.setAutoOpen(false);
menu_right.setStyleName("borderless");
menu_right.addStyleName("zheadermenu");				// Custom css style
	
layout.addComponent(menu_left); layout.setComponentAlignment(menu_left,Alignment.MIDDLE_LEFT);
// Ratio 1 lets the left bar take the full free width of the row.
layout.setExpandRatio(menu_left,1f);

menu_left.addItem("Left",null);

setCompositionRoot(layout);
}

/**
 * Maps a group to its menu bar; because the enum has only LEFT and RIGHT, null comes back only for
 * a null group, and Clear and addItem would then throw NullPointerException.
 */
MenuBar WhichMenu(MenuGroup group)
{
MenuBar retval=null;
if(group==MenuGroup.LEFT) retval=menu_left;
else if(group==MenuGroup.RIGHT) retval=menu_right;
return retval;
}

public void Clear(MenuGroup group)
{
WhichMenu(group).removeItems();
}

public void Clear()
{
Clear(MenuGroup.LEFT);
Clear(MenuGroup.RIGHT);
}

/**
 * The returned MenuItem lets callers attach submenu items under the new entry.
 */
public MenuBar.MenuItem addItem(MenuGroup group,String caption,MenuBar.Command command)
{
return WhichMenu(group).addItem(caption,command);
}

}
