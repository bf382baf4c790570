/*
 * Shows the portal's left navigation as a Tree in a 250-pixel borderless panel and passes the id
 * of each selected item to MenuManager.ExecuteMenu. UpdateMenu rebuilds the tree for the current
 * Context.model between the UI's Lock and Unlock calls, adding each entry through AddItem with an
 * id, an optional parent id and a display caption. Clicking a node with children toggles its
 * expansion, while a selection change runs the menu action unless SetValue asked to skip it. The
 * ignoreaction flag carries that request from SetValue to the value-change listener.
 */
package com.garvarex.cloud.portal.components;

import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.portal.MenuManager;

import java.io.Serializable;

public class GlobalNavigationMenu extends CustomComponent implements Serializable
{
private static final long serialVersionUID=912279589894451514L;

Panel panel_container;
VerticalLayout layout;
Tree tree_navigation;
final MenuManager menumanager;
String id_previous=null;
/**
 * Set by SetValue(id,true) so that the next value-change callback skips the menu action; the
 * listener clears it again.
 */
volatile boolean ignoreaction=false;

public GlobalNavigationMenu(MenuManager menumanager)
{
this.menumanager=menumanager;

panel_container=new Panel(layout=new VerticalLayout());
panel_container.setContent(layout);
panel_container.setSizeFull();
panel_container.setWidth(250f,Unit.PIXELS);
panel_container.setStyleName("borderless");

layout.setMargin(new MarginInfo(true,false,false,false));

layout.setSizeUndefined();

layout.addComponent(tree_navigation=new Tree());
tree_navigation.setSizeUndefined();
// EXPLICIT mode shows the captions set through setItemCaption instead of the raw item ids.
tree_navigation.setItemCaptionMode(AbstractSelect.ItemCaptionMode.EXPLICIT);
tree_navigation.setStyleName("znavigationmenu");
// With null selection disallowed, clicking the selected item again does not deselect it.
tree_navigation.setNullSelectionAllowed(false);

tree_navigation.addItemClickListener
	(
	new ItemClickEvent.ItemClickListener()
		{
		public void itemClick(ItemClickEvent event)
			{
			String id=(String)event.getItemId();
			// Only nodes that have children toggle here; running an action is left to the
			// value-change listener.
			if(id!=null && tree_navigation.hasChildren(id))
				{
				if(tree_navigation.isExpanded(id)) tree_navigation.collapseItem(id);
				else tree_navigation.expandItem(id);
				}
			}
		}
	);
	
tree_navigation.addValueChangeListener
	(
		new Property.ValueChangeListener()
			{
			public void valueChange(Property.ValueChangeEvent event)
				{
				// When ignoreaction is set, the event is used up without running the action and
				// the flag is reset, so only the one selection made by SetValue stays silent.
				if(!ignoreaction)
					{
					String id=(String)tree_navigation.getValue();
					if(id!=null)
						{
						menumanager.ExecuteMenu(id);
						id_previous=id;
						}
					}
					else ignoreaction=false;
				}
			}
	);

setCompositionRoot(panel_container);
}

public void Clear()
{
tree_navigation.removeAllItems();
}

public void SetValue(String id)
{
SetValue(id,false);
}

/**
 * With noaction false the listener stays active, so SetValue(id) runs the menu action just like a
 * user click.
 */
public void SetValue(String id,boolean noaction)
{
ignoreaction=noaction;
tree_navigation.select(id);
}

public void UpdateMenu()
{
menumanager.ui.Lock();
// Each call rebuilds from scratch: Clear removes every item, so repeated calls do not duplicate
// entries.
Clear();
// Only these three models get entries; for any other model the tree stays empty after Clear.
if(Context.model==Product.Model.SW510W)
	{
	AddItem("Information",null,"Info",false);
	AddItem("General",null,"General",false);
	AddItem("System",null,"System",false);
	AddItem("Splash Screen",null,"Splash Screen",false);
	AddItem("Routing",null,"Routing",false);
	AddItem("Display",null,"Display",false);
	AddItem("EDID",null,"EDID",false);
	
	// Parents must be added, with children allowed, before their children; otherwise setParent
	// fails and the child stays at the root.
	AddItem("Administration",null,"Administration",true);
	
	AddItem("Administration.Telnet","Administration","Telnet",false);
	// In this model Shell and SuperAdmin appear only for sessions with user_debug set; the BYOD
	// and VelocityGateway lists add Shell for everyone.
	if(menumanager.ui.sessionlocal.user_debug) AddItem("Administration.Shell","Administration","Shell",false);
	AddItem("Administration.Moderator","Administration","Moderator",false);
	AddItem("Administration.Networking","Administration","Networking",false);
	AddItem("Administration.Debug","Administration","Debug",false);
	AddItem("Administration.UserAccounts","Administration","User Accounts",false);
	AddItem("Administration.Advanced","Administration","Advanced",false);
	AddItem("Administration.PreRelease","Administration","Pre-Release",false);
	if(menumanager.ui.sessionlocal.user_debug) AddItem("Administration.SuperAdmin","Administration","SuperAdmin",false);
	
	// Ids need not share the parent's prefix: Audio.System and Events.Viewer land under
	// Administration through the parentid argument, not through their names.
	AddItem("Audio.System","Administration","Audio",false);
	
	AddItem("Events.Viewer","Administration","Event Viewer",false);
	AddItem("Logout",null,"Logout",false);
	}
else if(Context.model==Product.Model.BYOD)
	{
	AddItem("Information",null,"Info",false);
	AddItem("General",null,"General",false);
	AddItem("System",null,"System",false);
	AddItem("Splash Screen",null,"Splash Screen",false);
	AddItem("Display",null,"Display",false);
	
	AddItem("Administration",null,"Administration",true);
	
	AddItem("Administration.Telnet","Administration","Telnet",false);
	AddItem("Administration.Shell","Administration","Shell",false);
	AddItem("Administration.Moderator","Administration","Moderator",false);
	AddItem("Administration.Networking","Administration","Networking",false);
	AddItem("Administration.Debug","Administration","Debug",false);

	AddItem("Administration.UserAccounts","Administration","User Accounts",false);
	AddItem("Administration.Advanced","Administration","Advanced",false);
	AddItem("Administration.Beta","Administration","Beta",false);
	AddItem("LED's","Administration","LED's",false);
	
	AddItem("Events.Viewer","Administration","Event Viewer",false);
	AddItem("Logout",null,"Logout",false);
	}
else if(Context.model==Product.Model.VelocityGateway)
	{
	AddItem("Information",null,"Info",false);
	
	AddItem("Administration",null,"Administration",true);
	
	AddItem("Administration.Telnet","Administration","Telnet",false);
	AddItem("Administration.Shell","Administration","Shell",false);
	// Networking allows children only in this model, because DHCP Server and Cluster are nested
	// one level deeper under it.
	AddItem("Administration.Networking","Administration","Networking",true);
	AddItem("Administration.Networking.DHCPServer","Administration.Networking","DHCP Server",false);
	AddItem("Administration.Networking.Cluster","Administration.Networking","Cluster",false);
	
	AddItem("Administration.Advanced","Administration","Advanced",false);
	AddItem("Logout",null,"Logout",false);
	}

menumanager.ui.Unlock();
}

/**
 * Adds one tree item keyed by id, with its caption and whether it may have children; a null id
 * adds nothing, and a null parentid leaves the item at the root.
 */
void AddItem(String id,String parentid,String caption,boolean childrenallowed)
	{
	if(id!=null)
		{
		// The id, not the caption, is what ExecuteMenu receives when this item is selected.
		tree_navigation.addItem(id);
		tree_navigation.setChildrenAllowed(id,childrenallowed);
		tree_navigation.setItemCaption(id,caption);
		if(parentid!=null) tree_navigation.setParent(id,parentid);
		}
	}

}
