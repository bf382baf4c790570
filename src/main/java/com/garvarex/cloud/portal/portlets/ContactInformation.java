/*
 * Shows a form where the signed-in user edits and saves their contact details. The constructor
 * prepares the layout and calls Init. Init loads the stored record for the session user from
 * Context.accounts and copies each key into a string field. BuildContactInformationForm then lays
 * out labeled text fields prefilled from those strings. The Save button, which Enter also
 * triggers, gathers the trimmed field values into a JSON object and hands it with the user id to
 * SetContactInformation.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.tools.zVaadin;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInformation extends zPortlet
{
	private static final long serialVersionUID = -236069434157614738L;
	
	/**
	 * Holds the whole form; it must exist before Init, which passes it to setContent and has the
	 * builder clear and refill it.
	 */
	VerticalLayout content=null;
	Notification notif_error;
	
	TextField	text_firstname;
	TextField	text_lastname;
	TextField	text_email;
	TextField	text_company;
	TextField	text_phonenumber;
	TextField	text_address1;
	TextField	text_address2;
	TextField	text_city;
	TextField	text_state;
	TextField	text_zipcode;
	
	Button		button_save;
	
	/**
	 * The empty-string defaults double as fallbacks: optString returns the current value when a
	 * key is absent, so each text field starts with "" rather than null.
	 */
	String firstname="";
	String lastname="";
	String company="";
	String phonenumber="";
	String address1="";
	String address2="";
	String city="";
	String state="";
	String zipcode="";
	/**
	 * Has no text field on the form; it is read on load and sent back unchanged on every save, so
	 * the stored value is kept.
	 */
	String data="";	
	
	public ContactInformation() 
	{
		super();
		setSizeFull();
		setStyleName("borderless");
		setCaption("Contact Information");
		content=new VerticalLayout();
		content.setMargin(true);
		notif_error = new Notification("",Notification.Type.ERROR_MESSAGE );
		content.setSizeFull();
		// Runs only after content and the notification are created; calling it earlier would hand
		// a null layout to setContent.
		Init();
	}

	@Override
	public void Init()
	{
		// A null result skips the copy below, leaving every field empty, and the form is still
		// built.
		JSONObject params=Context.accounts.GetContactInformation(ui.sessionlocal.user.id_user);
		if(params!=null)
		{
			firstname=params.optString("firstname", firstname);
			lastname=params.optString("lastname", lastname);
			company=params.optString("company", company);
			phonenumber=params.optString("phonenumber", phonenumber);
			address1=params.optString("address1", address1);
			address2=params.optString("address2", address2);
			city=params.optString("city", city);
			state=params.optString("state", state);
			zipcode=params.optString("zipcode", zipcode);
			data=params.optString("data", data);
		}
		setContent(content);
		
		BuildContactInformationForm();
		
	}

	void BuildContactInformationForm()
	{
		// Clearing first means a rebuild replaces the old grid instead of stacking a second one
		// under it.
		content.removeAllComponents();
		
		// Nine field rows (0 to 8), the spacer (row 9) and the button (row 10) use 11 of the 12
		// rows; only columns 0 and 1 receive components.
		GridLayout grid=new GridLayout(3,12);
		grid.setSpacing(true);
		
		content.addComponent(grid);

		Label label=null;
		int row=0;
		// Each row follows one pattern: a right-aligned label in column 0, a caption-less field in
		// column 1 prefilled from the loaded string, then row advances.
		label=new Label("First Name:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_firstname=new TextField(null,this.firstname);
		grid.addComponent(text_firstname,1,row);
		grid.setComponentAlignment(text_firstname, Alignment.BOTTOM_LEFT);
		row++;
		
		label=new Label("Last Name:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_lastname=new TextField(null,this.lastname);
		grid.addComponent(text_lastname,1,row);
		row++;
		
		label=new Label("Company:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_company=new TextField(null,this.company);
		grid.addComponent(text_company,1,row);
		row++;
		
		label=new Label("Phone:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_phonenumber=new TextField(null,this.phonenumber);
		grid.addComponent(text_phonenumber,1,row);
		row++;

		label=new Label("Address1:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_address1=new TextField(null,this.address1);
		grid.addComponent(text_address1,1,row);
		row++;

		label=new Label("Address2:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_address2=new TextField(null,this.address2);
		grid.addComponent(text_address2,1,row);
		row++;

		label=new Label("City:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_city=new TextField(null,this.city);
		grid.addComponent(text_city,1,row);
		row++;

		label=new Label("State:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_state=new TextField(null,this.state);
		grid.addComponent(text_state,1,row);
		row++;

		label=new Label("Zip Code:");
		grid.addComponent(label,0,row);
		grid.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);
		text_zipcode=new TextField(null,this.zipcode);
		grid.addComponent(text_zipcode,1,row);
		row++;
		
		//SPACE
		grid.addComponent(zVaadin.VerticalSpacer(10),0,row++);	
		
		button_save= new Button("Save");
		// Enter pressed in any field of the form triggers the same save as a click.
		button_save.setClickShortcut(KeyCode.ENTER);
		button_save.addClickListener(new Button.ClickListener() {
			
	    	@Override
	        public void buttonClick(ClickEvent event) { 
	    		// Values are trimmed before storing, so " Smith " is saved as "Smith"; the string
	    		// fields loaded in Init are not updated by a save.
	    		JSONObject jparams=new JSONObject();    		
	    		try {
	    			jparams.put("firstname", text_firstname.getValue().trim());
	    			jparams.put("lastname", text_lastname.getValue().trim());
	    			jparams.put("company", text_company.getValue().trim());				
	    			jparams.put("phonenumber", text_phonenumber.getValue().trim());
	    			jparams.put("address1", text_address1.getValue().trim());
	    			jparams.put("address2", text_address2.getValue().trim());
	    			jparams.put("city", text_city.getValue().trim());
	    			jparams.put("state", text_state.getValue().trim());
	    			jparams.put("zipcode", text_zipcode.getValue().trim());				
	    			jparams.put("data",data);    			
	    		    
					Context.accounts.SetContactInformation(ui.sessionlocal.user.id_user, jparams);
					
	    		} catch (JSONException e) {
				}				
	        }
		});		
		// The button sits in the field column, lined up under the text fields.
		grid.addComponent(button_save,1,row++);
	}

	
}
