package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.ClientConnector;
import com.vaadin.ui.UI;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zUI;

/**
 * Base panel for portal portlets. It tracks whether the portlet is attached and forwards attach
 * and detach events to onAttach and onDetach.
 */
public class zPortlet extends zPanel
{	
	private static final long serialVersionUID = -8011075294750069485L;
	
	public enum AttachedState {UNKNOWN, ATTACHED, DETACHED}
	
	/**
	 * Captured from the thread that constructs the portlet, so construction must happen where a
	 * current UI is set.
	 */
	protected zUI ui = (zUI)UI.getCurrent();
	public zDialog dialog = null;
	public boolean dialog_undefinedheight = true;
	
	/**
	 * Stays UNKNOWN until the first attach or detach event.
	 */
	volatile AttachedState attachedstate;
	Object mutex;
	
	public zPortlet()
	{				
		zConstruct(false);
	}
	
	public zPortlet(boolean borders)
	{
		zConstruct(borders);						
	}	
	
	public void zConstruct(boolean borders)
	{				
		mutex = new Object();
		
		// Borderless unless borders are requested.
		if (!borders)
			setStyleName("borderless");								
								
		attachedstate = AttachedState.UNKNOWN;		
		addAttachListener(new ClientConnector.AttachListener()
			{			
				@Override
				public void attach(ClientConnector.AttachEvent event)
				{					
					// Holding mutex makes the state change and the hook one step. GetAttachedState
					// waits until the hook has finished.
					synchronized (mutex)
					{
						attachedstate = AttachedState.ATTACHED;
						onAttach();
					}																				
				}
			});
		
		addDetachListener(new ClientConnector.DetachListener()
			{			
				@Override
				public void detach(ClientConnector.DetachEvent event)
				{	
					synchronized (mutex)
					{
						attachedstate = AttachedState.DETACHED;
						onDetach();
					}
				}			
			});
	}
	
	/**
	 * Closes the dialog of the portlet
	 */
	public void Close()
	{
		/* Close the dialog for the portlet */
		if (dialog != null)
			dialog.Close();		
	}
	
	/**
	 * Virtual Function
	 *	Called when to initialize the component
	 */
	public void Init()
	{
	}
	
	/**
	 * Returns the current attached state of the portlet
	 */
	public AttachedState GetAttachedState()
	{
		synchronized (mutex)
		{
			return attachedstate;
		}		
	}
	
		
	/**
	 * Fired when the Vaadin component is attached
	 */
	public void onAttach()
	{					
	}
	
	/** 
	 * Fired when the Vaadin component is no longer attached to the page 
	 */
	public void onDetach()
	{				
	}
	
	/**
	 * When the portlet gets focus
	 */
	public void onFocus()
	{		
	}
}
