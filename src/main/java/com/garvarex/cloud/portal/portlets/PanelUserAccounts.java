/*
 * Shows a one-row user table for the admin account and lets the operator replace that account's
 * password from a modal dialog. The constructor only builds the holder panel. Init attaches the
 * panel and calls Build, which creates the table before filling it, so Build_UserAccounts must run
 * before Configure_UserAccounts. The row shows the last-login value from the shared dictionary.
 * The Change button's dialog callback hashes the new password with a fresh random salt and writes
 * it back to the same dictionary node.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.components.zPanel;
import com.garvarex.cloud.portal.dialogs.DialogChangeUserPassword;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.cloud.security.PBKDFHash;
import com.garvarex.tools.zEvent;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class PanelUserAccounts extends zPortlet
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Fixed pixel width given to the User Accounts panel in Build_UserAccounts.
	 */
	int panelwidth = 450;
	int buttonwidth = 85;
	
	Panel panel_holder;
	
	VerticalLayout content;
	
	/**
	 * Field initializers run after the zPortlet constructor, so the inherited ui must already be
	 * set here. The cast throws if the hosting UI is of another type.
	 */
	zTelyCloudPortalUI mainui = (zTelyCloudPortalUI) ui;
	
	zPanel panel_useraccounts;
	VerticalLayout layout_useraccounts;
	Table table_users;
	
	
	public PanelUserAccounts()
	{
		setStyleName("borderless");
        ShowTitlebar(false);
        
        setSizeUndefined();
        setWidth("100%");
        
        // Holder Panel
        panel_holder = new Panel();
        panel_holder.addStyleName("borderless");
        panel_holder.setSizeUndefined();
        panel_holder.setWidth("100%");
        // content is assigned inline so the calls below and Build_UserAccounts can add to it.
        panel_holder.setContent(content = new VerticalLayout());
        
        content.setMargin(true);
        content.setSizeUndefined();
        content.setWidth("100%");
        
	}
	
	@Override
	public void Init()
	{		
		setContent(panel_holder);
		Build();
	}
	
	void Build()
	{
		content.setSpacing(true);
		// Columns are declared first, then Configure_UserAccounts sets their expand ratios and
		// adds the row; reversing these calls would refer to columns that do not exist yet.
		Build_UserAccounts();
		Configure_UserAccounts();
	}
	
	void Build_UserAccounts()
	{
		// User Accounts Panel /////////////////////////////////////////////////////////
		content.addComponent(panel_useraccounts = new zPanel("User Accounts"));
		panel_useraccounts.setContent(layout_useraccounts = new VerticalLayout());
		panel_useraccounts.setSizeUndefined();
		panel_useraccounts.setWidth(panelwidth, Sizeable.Unit.PIXELS);
		
		layout_useraccounts.setStyleName("zpanelformlayout");
		layout_useraccounts.setSpacing(true);
		layout_useraccounts.setMargin(true);
	    layout_useraccounts.addComponent(table_users = new Table("Users"));
	    table_users.setSizeUndefined();
	    table_users.setWidth("100%");
	    table_users.setNullSelectionAllowed(false); 
		table_users.setSelectable(false);
		table_users.addContainerProperty("name", String.class,	"", "Name", null, Table.Align.LEFT);
		table_users.addContainerProperty("login", String.class,	"", "Last Login", null, Table.Align.CENTER);
		// Typed as Component so the cell can hold the Change button itself rather than text.
		table_users.addContainerProperty("password", Component.class,	"", "Password", null, Table.Align.CENTER);
		// A page length of zero makes the table grow to show every row instead of scrolling.
		table_users.setPageLength(0);
	}
	
	void Configure_UserAccounts()
	{
	    // Name takes all spare width, while the other two columns keep their natural size.
	    table_users.setColumnExpandRatio("name", 1.0f);
	    table_users.setColumnExpandRatio("login", 0.0f);
		table_users.setColumnExpandRatio("password", 0.0f);
	    
		
		Button button_change = new Button("Change");
		button_change.addClickListener((Button.ClickListener & Serializable) event -> 
		{
			// Read at click time, not at build time, with a fallback passed for a missing node;
			// the value goes to the dialog together with the account name.
			String password = Context.dictionary.GetNode("features/user/admin/password", "Bja2BxkZ2fcyBR8I5ZMRxG4EZYgHd6we6P4r855gHvE=$sLP1Oj9b0TkASiCqrRvkOucr7b8KgEdY6Si1y9npWISWyC9Lan3tldwN7o3lwFPXOOQ9k5AApJa2XUWzyEmj9g==");
			
			DialogChangeUserPassword dialog_change = new DialogChangeUserPassword("admin", password);
			// The action runs when the dialog's choice is accepted, and reads the entered password
			// from the dialog's choice field.
			dialog_change.SetActions(new zEvent.Action()
			{
				@Override
				public void Work()
				{
					try
					{
						String choice = dialog_change.choice;
					    SecureRandom sr;
				
						// Every save draws 32 new random bytes, so setting the same password twice
						// stores different values. If this generator is unavailable, the catch
						// below only logs, and the stored password stays as it was.
						sr = SecureRandom.getInstance("SHA1PRNG");
						
					    byte[] salt = new byte[32];
					    sr.nextBytes(salt);
				
					    String hashedString = PBKDFHash.getHashedpassword( salt, choice);
					    
					    // stored as "<base64 salt>$<hash>"
					    Context.dictionary.WriteNode("features/user/admin/password", Base64.getEncoder().encodeToString(salt) + "$" + hashedString);
					}
					catch (NoSuchAlgorithmException nsae)
					{
						Context.log.info("Couldn't generate the hashed password: " + nsae.getMessage());
					}
				}
			}, null);
			
			zDialog dialog = new zDialog
			(
				dialog_change,
				false, // yesno?
				false, // help
				false // save?
			);
			
			dialog.ShowModal("350px", "195px");
		});
		
		// find the admin user
		
		String time_last = Context.dictionary.GetNode("features/user/admin/lastlogin", "Never");
		
		// The item id equals the row's name. Vaadin's Table returns null rather than adding a
		// second row with an id that already exists.
		table_users.addItem(new Object[]{"admin", time_last, button_change}, "admin");
	}
}
