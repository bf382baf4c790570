/*
 * Maps navigation menu ids to portlet screens and opens them in the owning UI. CreatePortlet is a
 * static id-to-screen table usable without an instance. ExecuteMenu calls it and hands any screen
 * to ui.ShowBlotter. One id picks its screen by device model through Context.model, so Context
 * must be initialized before menus are used.
 */
package com.garvarex.cloud.portal;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Product;
import com.garvarex.cloud.portal.portlets.AccountInformation;
import com.garvarex.cloud.portal.portlets.AdministrationAdvanced;
import com.garvarex.cloud.portal.portlets.AudioSystem;
import com.garvarex.cloud.portal.portlets.ConnectToLightHouse;
import com.garvarex.cloud.portal.portlets.ContactInformation;
import com.garvarex.cloud.portal.portlets.Display;
import com.garvarex.cloud.portal.portlets.EDIDPanel;
import com.garvarex.cloud.portal.portlets.EventViewer;
import com.garvarex.cloud.portal.portlets.General;
import com.garvarex.cloud.portal.portlets.Information;
import com.garvarex.cloud.portal.portlets.LED;
import com.garvarex.cloud.portal.portlets.Logout;
import com.garvarex.cloud.portal.portlets.Networking_General;
import com.garvarex.cloud.portal.portlets.Networking_Velocity;
import com.garvarex.cloud.portal.portlets.Networking_Velocity_Cluster;
import com.garvarex.cloud.portal.portlets.Networking_Velocity_DHCP;
import com.garvarex.cloud.portal.portlets.NotImplemented;
import com.garvarex.cloud.portal.portlets.PanelDebug;
import com.garvarex.cloud.portal.portlets.PanelModerator;
import com.garvarex.cloud.portal.portlets.PanelPreRelease;
import com.garvarex.cloud.portal.portlets.PanelSplashScreen;
import com.garvarex.cloud.portal.portlets.PanelSuperAdmin;
import com.garvarex.cloud.portal.portlets.PanelUserAccounts;
import com.garvarex.cloud.portal.portlets.Preferences;
import com.garvarex.cloud.portal.portlets.Routing;
import com.garvarex.cloud.portal.portlets.ShellPanel;
import com.garvarex.cloud.portal.portlets.SystemProperties;
import com.garvarex.cloud.portal.portlets.ViewSystemParameters;
import com.garvarex.cloud.portal.portlets.zPortlet;

/**
 * Opens the screen of each id of the navigation menu in the UI's blotter.
 */
public class MenuManager implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The UI whose blotter shows each screen. It is set once by the constructor and must be
	 * non-null before ExecuteMenu is called.
	 */
	public zTelyCloudPortalUI ui;

	// The ids of the account menu, in its order
	public static final String[] ACCOUNT_MENU = { "Account Information", "Contact Information", "Preferences", "System Parameters", "Connect to Lighthouse" };

	public MenuManager(zTelyCloudPortalUI ui) {
		this.ui = ui;
	}

	/**
	 * The screen of a menu id; null for a parent that has no screen of its own.
	 */
	public static zPortlet CreatePortlet(String id) {
		// Ids are compared case-sensitively with equals, and a null id throws NullPointerException
		// at the first test.
		zPortlet retval = null;

		// Screens of the SW510W, BYOD and Velocity menus
		if (id.equals("Information")) retval = new Information();
		else if (id.equals("General")) retval = new General();
		else if (id.equals("System")) retval = new SystemProperties();
		else if (id.equals("Splash Screen")) retval = new PanelSplashScreen();
		else if (id.equals("Routing")) retval = new Routing();
		else if (id.equals("Display")) retval = new Display();
		else if (id.equals("EDID")) retval = new EDIDPanel();
		else if (id.equals("Administration.Telnet")) retval = new ShellPanel(ShellPanel.ShellMode.TELNET);
		else if (id.equals("Administration.Shell")) retval = new ShellPanel(ShellPanel.ShellMode.SSH);
		else if (id.equals("Administration.Moderator")) retval = new PanelModerator();
		else if (id.equals("Administration.Networking")) {
			// Only the VelocityGateway model gets the Velocity networking screen; every other
			// model, Unknown included, gets the general one. For example, model Unknown with id
			// Administration.Networking yields Networking_General.
			if (Context.model == Product.Model.VelocityGateway) retval = new Networking_Velocity();
			else retval = new Networking_General();
		}
		else if (id.equals("Administration.Networking.DHCPServer")) retval = new Networking_Velocity_DHCP();
		else if (id.equals("Administration.Networking.Cluster")) retval = new Networking_Velocity_Cluster();
		else if (id.equals("Administration.Debug")) retval = new PanelDebug();
		else if (id.equals("Administration.UserAccounts")) retval = new PanelUserAccounts();
		else if (id.equals("Administration.Advanced")) retval = new AdministrationAdvanced();
		else if (id.equals("Administration.PreRelease")) retval = new PanelPreRelease();
		else if (id.equals("Administration.SuperAdmin")) retval = new PanelSuperAdmin();
		else if (id.equals("Audio.System")) retval = new AudioSystem();
		else if (id.equals("Events.Viewer")) retval = new EventViewer();
		else if (id.equals("LED's")) retval = new LED();
		else if (id.equals("Logout")) retval = new Logout();
		// Screens of the account menu
		else if (id.equals("Account Information")) retval = new AccountInformation();
		else if (id.equals("Contact Information")) retval = new ContactInformation();
		else if (id.equals("Preferences")) retval = new Preferences();
		else if (id.equals("System Parameters")) retval = new ViewSystemParameters();
		else if (id.equals("Connect to Lighthouse")) retval = new ConnectToLightHouse();
		// A parent only opens its children; a leaf without a screen says so
		else if (!id.equals("Administration")) retval = new NotImplemented();

		// An id not in the table, such as 'Foo', reaches the last branch and gets NotImplemented.
		// Only 'Administration' returns null.
		return retval;
	}

	/**
	 * A null from CreatePortlet leaves the current blotter as it is. Every call builds a new
	 * portlet instance, so reopening a menu never reuses an earlier screen.
	 */
	public void ExecuteMenu(String id) {
		zPortlet portlet = CreatePortlet(id);
		if (portlet != null) {
			ui.ShowBlotter(portlet);
		}
	}
}
