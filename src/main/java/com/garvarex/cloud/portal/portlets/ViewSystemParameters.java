package com.garvarex.cloud.portal.portlets;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zThread;

import java.util.Iterator;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * Portlet showing live session counters. A background thread refreshes them every five seconds
 * while the portlet is attached.
 */
public class ViewSystemParameters extends zPortlet
{
	/** Reference to the main UI */
	zTelyCloudPortalUI mainui;
	
	/** The vertical layout of the content */
	VerticalLayout vlayout;
	
	/** The table showing the system parameters */
	Table systemParamsTable;

	/** Refresher thread that periodically updates the system parameters */
	RefresherThread refresherthread;
	
	public ViewSystemParameters()
	{
		/* Get the reference to the main user interface */
		mainui = (zTelyCloudPortalUI) ui;

		setSizeFull();
	}
	
	/**
	 * Called when the Vaadin UI is being initialized.
	 */
	@Override
	public void Init()
	{
		/* Create the refresher thread for when a client views the page */
		refresherthread = new RefresherThread();
		
		vlayout = new VerticalLayout();
		systemParamsTable = new Table();
				
		// Create the layout, setup the style and sizes
		vlayout.setSpacing(true);
		vlayout.setMargin(true);
		vlayout.setSizeFull();
		
		// Add the columns in the table layout
		systemParamsTable.addContainerProperty("title", String.class, "", "Parameter", null, Table.Align.RIGHT);
		systemParamsTable.addContainerProperty("number", String.class, "", "Value", null, Table.Align.RIGHT);		
		
		// Add the items in each of the columns
		String activeTelys = 
				String.valueOf(Context.sessions.GetActiveSessions(3)); 						

		systemParamsTable.setSizeUndefined();
		systemParamsTable.setHeight("100%");
		systemParamsTable.setStyleName("striped");
		systemParamsTable.addStyleName("ztable");
		
		/* Make sure that the table is not selectable */
		systemParamsTable.setNullSelectionAllowed(false);
		systemParamsTable.setSelectable(false);
		systemParamsTable.setMultiSelect(false);
		systemParamsTable.setImmediate(true);
		systemParamsTable.setBuffered(true);
		
		int globalwebsocketsessioncount = GetGlobalWebSocketSessionCount();
		int activesessions2 = Context.sessions.GetActiveSessions(2);
				
		String activeWebSessions = String.format("%d", GetGlobalWebSessionsCount());
		String activeSessions = String.format("%d", activesessions2);
		String activewebsocketsessions = String.format("%d", globalwebsocketsessioncount);
		// The initial polling count is users minus WebSocket sessions, with no clamping.
		String activepollingsessions = String.format("%d", (activesessions2 - globalwebsocketsessioncount));
		
		systemParamsTable.addItem(new Object[] {"Active Web Sessions ", activeWebSessions}, "webusers");
		systemParamsTable.addItem(new Object[] {"Active Telys ", activeTelys}, "telys");		
		systemParamsTable.addItem(new Object[] {"Active Users ", activeSessions}, "users");
		systemParamsTable.addItem(new Object[] {"WebSocket Sessions ", activewebsocketsessions}, "websockets");
		systemParamsTable.addItem(new Object[] {"Polling Sessions ", activepollingsessions}, "polling");
		
		vlayout.addComponent(systemParamsTable);
		vlayout.setComponentAlignment(systemParamsTable, Alignment.MIDDLE_CENTER);
		
		setContent(vlayout);
	}
	
	/**
	 * Written by the refresher thread and read by Update on that same thread.
	 */
	int latestTelyCount = 0;
	int latestSessionCount = 0;
	int latestWebSessionsCount = 0;
	int latestwebsocketsessionscount = 0;
	int latestpollingsessionscount = 0;
	
	/**
	 * Update the currently displayed system parameters with what is most recently available in the local
	 * parameters 
	 */
	public void Update()
	{
		String activewebsocketsessions = String.format("%d", latestwebsocketsessionscount);
		String activepollingsessions = String.format("%d", latestpollingsessionscount);
		
		// Update runs on the refresher thread rather than in a request. The UI must be locked
		// around the changes and pushed before the browser sees them.
		mainui.Lock();
		try
		{
			systemParamsTable.getItem("webusers").getItemProperty("number").setValue(latestWebSessionsCount + "");
			systemParamsTable.getItem("telys").getItemProperty("number").setValue(latestTelyCount + "");
			systemParamsTable.getItem("users").getItemProperty("number").setValue(latestSessionCount + "");
			systemParamsTable.getItem("websockets").getItemProperty("number").setValue(activewebsocketsessions);
			systemParamsTable.getItem("polling").getItemProperty("number").setValue(activepollingsessions);		
			mainui.Push();
		}
		finally
		{
			mainui.Unlock();
		}
	}
	
	/**
	 * Periodically refreshes the system parameters
	 */
	class RefresherThread extends zThread
	{
		@Override
		public void Work()
		{
			while (!ShouldStop())
			{
				latestSessionCount = Context.sessions.GetActiveSessions(2);
				latestTelyCount = Context.sessions.GetActiveSessions(3);
				latestWebSessionsCount = GetGlobalWebSessionsCount();
				
				latestwebsocketsessionscount = GetGlobalWebSocketSessionCount();
				// The polling count is users minus WebSocket sessions, clamped at zero: 3 users
				// and 5 sessions give 0.
				latestpollingsessionscount = Math.max(0, latestSessionCount - latestwebsocketsessionscount);
								
				/* Update the information on the page */
				Update();
												
				/* Sleep for five seconds */
				zSleep(5 * 1000);
			}
		}
	}
	
	/**
	 * Sums the per-server counts stored in Redis under global:serverstats:*:websocketsessions.
	 * Returns 0 when no connection is available or no keys match. Non-numeric values are logged
	 * and skipped.
	 */
	int GetGlobalWebSocketSessionCount()
	{
		int count = 0;
		
		/* Get a redis resource */
		Jedis jedis = Context.subscriptions.GetResource();
		if (jedis != null)
		{
			try
			{
			String pattern = "global:serverstats:*:websocketsessions";
			Set<String> keys = jedis.keys(pattern);
			if (keys != null && keys.size() > 0)
			{
				Iterator<String> iterator = keys.iterator();				
				while (iterator.hasNext())
				{
					String key = iterator.next();
					String value = jedis.get(key);
					
					try
					{
						int serverId = Integer.parseInt(value);
						count += serverId;
					}
					catch (NumberFormatException e) 
					{
						Context.log.warning(String.format("Redis - (%s, %s) not a number", key, value));
					}
				}				
			}			
			
			}
			finally
			{
			// The connection is returned only when one was obtained.
			Context.subscriptions.ReturnResource(jedis);
			}
		}
		
		return count;
	}
	
	/**
	 * Sums the per-server counts under global:serverstats:*:websessions, following the same rules
	 * as GetGlobalWebSocketSessionCount.
	 */
	int GetGlobalWebSessionsCount()
	{
		int count = 0;
		
		/* Get a redis resource */
		Jedis jedis = Context.subscriptions.GetResource();
		if (jedis != null)
		{
			try
			{
			String pattern = "global:serverstats:*:websessions";
			Set<String> keys = jedis.keys(pattern);
			if (keys != null && keys.size() > 0)
			{
				Iterator<String> iterator = keys.iterator();				
				while (iterator.hasNext())
				{
					String key = iterator.next();
					String value = jedis.get(key);
					
					try
					{
						int serverId = Integer.parseInt(value);
						count += serverId;
					}
					catch (NumberFormatException e) 
					{
						Context.log.warning(String.format("Redis - (%s, %s) not a number", key, value));
					}
				}				
			}			
			
			}
			finally
			{
			Context.subscriptions.ReturnResource(jedis);
			}
		}
		
		return count;
	}
	
	/**
	 * Called when the Vaadin UI is attached
	 */
	@Override
	public void onAttach()
	{
		/* Start the refresh thread */
		refresherthread.Start();		
	}
	
	/**
	 * Called when the Vaadin UI is detached
	 */
	@Override
	public void onDetach()
	{
		/* Stop the refresh thread */
		refresherthread.Stop(false);				
	}
}
