/*
 * Shows the signed-in user's account and contact details in an editable form and writes edits back
 * through Context.accounts. Init loads two JSON records for the session user, copies their values
 * into the String fields, and then builds the form from those Strings. The text fields exist only
 * after that build, so Save must not run before Init. Save writes the trimmed field values back
 * into the same JSON objects, which keeps any keys the form does not show. It then updates the
 * session display name when the account store accepted the change.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.ui.Button;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.dialogs.DialogChangePassword;
import com.garvarex.cloud.portal.dialogs.zDialog;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInformation extends zPortlet
{
	private static final long serialVersionUID = -236069434157614738L;

	/**
	 * Created once in the constructor and reused: Init installs it as the portlet content, and the
	 * form builder clears and refills it, so building again replaces the form instead of adding a
	 * second copy.
	 */
	VerticalLayout layout=null;
	/**
	 * Account record returned by GetInformation, kept so Save can send it back with only
	 * displayname replaced; when it is null the login fields start empty and Save skips this
	 * record.
	 */
	JSONObject jinfo;
	/**
	 * Contact record whose "data" key holds a nested JSON object stored as a string; Init parses
	 * that string into jdata.
	 */
	JSONObject jcontactinfo;
	/**
	 * Assigned only when jcontactinfo is non-null, and Save writes to it only under the same
	 * condition, so it is never used unassigned.
	 */
	JSONObject jdata;
	/**
	 * The cast runs as this object is created, so it uses whatever value ui holds at construction.
	 */
	zTelyCloudPortalUI mainui=(zTelyCloudPortalUI)ui;

	Panel panel_logininformation;
	TextField text_displayname;
	Label label_email;
	Label label_accounttype;
	Label label_accountexpiration;

	Button button_changepassword;
	Button button_accountactivation;

	Panel panel_contactinformation;
	TextField text_firstname;
	TextField text_lastname;
	TextField text_title;
	TextField text_company;
	TextField text_city;
	TextField text_state;
	TextField text_country;
	TextField text_department;
	TextField text_language;
	TextField text_primaryphone;
	TextField text_additionalphone;
	TextField text_additionalemail;

	Button button_save;

	/**
	 * Values copied out of the records in Init; they start empty, and optString also yields an
	 * empty string for a missing key, so the form still builds with blank fields when a record or
	 * key is absent.
	 */
	String email="";
	String displayname="";
	String firstname="";
	String lastname="";
	String title="";
	String department="";
	String company="";
	String language="";
	String city="";
	String primaryphone="";
	String state="";
	String additionalphone="";
	String country="";
	String additionalemail="";

	public AccountInformation()
	{
		setStyleName("borderless");
		this.setCaption("Account Information");

		layout=new VerticalLayout();
		layout.setMargin(true);
		layout.setSpacing(true);
	}

	@Override
	public void Init()
	{
		jinfo=Context.accounts.GetInformation(ui.sessionlocal.user.id_user);
		if(jinfo!=null)
		{
			email=jinfo.optString("email");
			displayname=jinfo.optString("displayname");
		}

		jcontactinfo=Context.accounts.GetContactInformation(ui.sessionlocal.user.id_user);
		if(jcontactinfo!=null)
		{
			firstname=jcontactinfo.optString("firstname");
			lastname=jcontactinfo.optString("lastname");
			company=jcontactinfo.optString("company");
			primaryphone=jcontactinfo.optString("phonenumber");

			city=jcontactinfo.optString("city");
			state=jcontactinfo.optString("state");

			// Parsing an empty or malformed string throws, so jdata falls back to an empty object.
			// For example, a contact record without "data" leaves title, department, language,
			// both additional contact fields and country empty.
			String jsdata=jcontactinfo.optString("data");
			try{ jdata=new JSONObject(jsdata); }
			catch(JSONException e) { jdata=new JSONObject(); }
			title=jdata.optString("title");
			department=jdata.optString("department");
			language=jdata.optString("language");
			additionalphone=jdata.optString("phone2");
			additionalemail=jdata.optString("email2");
			country=jdata.optString("country");
		}

		this.setContent(layout);
		BuildAccountInformationForm();
	}

	void BuildAccountInformationForm()
	{
		layout.removeAllComponents();

		layout.addComponent(panel_logininformation=new Panel("Login Information"));
		panel_logininformation.setWidth("100%");
		panel_logininformation.setHeightUndefined();
		panel_logininformation.setPrimaryStyleName("light");
		HorizontalLayout layout_logincontent;
		panel_logininformation.setContent(layout_logincontent=new HorizontalLayout());
		layout_logincontent.setWidth("100%");
		layout_logincontent.setMargin(true);
		FormLayout layout_leftcolumn;
		layout_logincontent.addComponent(layout_leftcolumn=new FormLayout());
		FormLayout layout_rightcolumn;
		layout_logincontent.addComponent(layout_rightcolumn=new FormLayout());
		// Email is shown as a plain label, so it cannot be edited and Save never writes it;
		// display name is the only editable login field.
		layout_leftcolumn.addComponent(label_email=new Label(email));
		label_email.setCaption("Email");
		layout_leftcolumn.addComponent(text_displayname=new TextField("Display Name",displayname));
		layout_leftcolumn.addComponent(button_changepassword=new Button("Change Password"));
		// The enabled state is read from the portal dictionary each time the form is built.
		button_changepassword.setEnabled(Context.dictionary.GetBoolean("portal/allowpasswordchange"));
		button_changepassword.addClickListener(new Button.ClickListener(){
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// A new dialog is built on every click and shown modally.
				zDialog dialog=new zDialog(new DialogChangePassword());
				dialog.ShowModal();
			}});
		
		
		layout.addComponent(panel_contactinformation=new Panel("Contact Information"));
		panel_contactinformation.setWidth("100%");
		panel_contactinformation.setHeightUndefined();
		panel_contactinformation.setPrimaryStyleName("light");
		HorizontalLayout layout_contactcontent;
		panel_contactinformation.setContent(layout_contactcontent=new HorizontalLayout());
		layout_contactcontent.setWidth("100%");
		layout_contactcontent.setMargin(true);
		FormLayout layout_contactleftcolumn;
		layout_contactcontent.addComponent(layout_contactleftcolumn=new FormLayout());
		FormLayout layout_contactrightcolumn;
		layout_contactcontent.addComponent(layout_contactrightcolumn=new FormLayout());
		layout_contactleftcolumn.addComponent(text_firstname=new TextField("First Name",firstname));
		layout_contactleftcolumn.addComponent(text_title=new TextField("Title",title));
		layout_contactleftcolumn.addComponent(text_company=new TextField("Company",company));
		layout_contactleftcolumn.addComponent(text_city=new TextField("City",city));
		layout_contactleftcolumn.addComponent(text_state=new TextField("State / Provence",state));
		layout_contactleftcolumn.addComponent(text_country=new TextField("Country",country));
		layout_contactrightcolumn.addComponent(text_lastname=new TextField("Last Name",lastname));
		layout_contactrightcolumn.addComponent(text_department=new TextField("Department",department));
		layout_contactrightcolumn.addComponent(text_language=new TextField("Language",language));
		layout_contactrightcolumn.addComponent(text_primaryphone=new TextField("Primary Phone",primaryphone));
		layout_contactrightcolumn.addComponent(text_additionalphone=new TextField("Additional Phone",additionalphone));
		layout_contactrightcolumn.addComponent(text_additionalemail=new TextField("Additional Email",additionalemail));

		layout.addComponent(button_save=new Button("Save"));
		// Save reads the field values at click time, not the values captured in Init.
		button_save.addClickListener(new Button.ClickListener(){
			@Override
			public void buttonClick(Button.ClickEvent event) { Save(); }});
	}

	void Save()
	{
		boolean success=false;
		try
		{
			// A record that failed to load in Init is skipped here, even though its fields were
			// shown and may have been edited.
			if(jinfo!=null)
			{
				// Values are trimmed before storing, so "  Ann Lee " is saved as "Ann Lee".
				jinfo.put("displayname",text_displayname.getValue().trim());
				success=Context.accounts.SetInformation(ui.sessionlocal.user.id_user,jinfo);
			}

			if(jcontactinfo!=null)
			{
				jcontactinfo.put("firstname",text_firstname.getValue().trim());
				jcontactinfo.put("lastname",text_lastname.getValue().trim());
				jcontactinfo.put("company",text_company.getValue().trim());
				jcontactinfo.put("phonenumber",text_primaryphone.getValue().trim());
				jcontactinfo.put("city",text_city.getValue().trim());
				jcontactinfo.put("state",text_state.getValue().trim());

				// These fields go into the nested object, which is serialized back into the "data"
				// string so the contact record is sent as one object.
				jdata.put("title",text_title.getValue().trim());
				jdata.put("department",text_department.getValue().trim());
				jdata.put("language",text_language.getValue().trim());
				jdata.put("phone2",text_additionalphone.getValue().trim());
				jdata.put("email2",text_additionalemail.getValue().trim());
				jdata.put("country",text_country.getValue().trim());

				jcontactinfo.put("data",jdata.toString());

				// success reflects only the account store call, so the session display name is
				// updated only when the display name was actually saved.
				Context.accounts.SetContactInformation(ui.sessionlocal.user.id_user,jcontactinfo);
			}
		}
		catch(JSONException e) {}

		// A JSONException silently stops the remaining writes, and success keeps the value it had
		// already reached. A failure in the contact block after the account save therefore still
		// updates the session name.
		if(success)
		{
			// The session copy is trimmed the same way as the stored value, and the main UI
			// receives the new name with the session's current location.
			ui.sessionlocal.user.displayname=text_displayname.getValue().trim();
			mainui.SetUser(ui.sessionlocal.user.displayname,ui.sessionlocal.location);
		}
	}
}
