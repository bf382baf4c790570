/*
 * Builds the portal's login screen and runs the login. The constructor makes an empty panel, Init
 * reads the remembered-login cookies and builds the form, and the Login button validates input and
 * checks the account state. The button then hands session creation to a background thread, which
 * calls ExecuteLogin to get a token and fill ui.sessionlocal, starts the UI's post-login flow and
 * closes this portlet. Cookies go both to the browser and to mainui.map_cookies, a per-UI cache
 * guarded by synchronizing on itself. Component changes made from the thread are wrapped in
 * ui.Lock/Unlock and followed by Push.
 */
package com.garvarex.cloud.portal.portlets;

import com.vaadin.event.LayoutEvents;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.garvarex.cloud.Context;
import com.garvarex.cloud.portal.components.ClickLabel;
import com.garvarex.cloud.portal.components.GlobalMenu;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zEmail;
import com.garvarex.tools.zEvent;
import com.garvarex.tools.zThread;
import com.garvarex.tools.zTime;
import com.garvarex.tools.zVaadin;

import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class Login extends zPortlet {
	private static final long serialVersionUID = 1L;

	//GUI Components
	Panel panel_holder;
	VerticalLayout content;
	VerticalLayout layout_form;
	Label label_title;
	TextField text_username;
	PasswordField text_password;
	CheckBox check_remember;
	Button button_login;
	Notification notif_error;
	String cremember;
	String cusername;
	String cpassword;
	String clocation;
	boolean remembered = false;
	ClickLabel label_forgotpassword;
	ClickLabel label_signup;

	ProgressBar progressBar;
	HorizontalLayout layout_progress;
	Label progressLabel;
	
	/**
	 * Must be set before Init to add the verified-address banner above the form; BuildLoginForm
	 * reads it once per build.
	 */
	public boolean emailverified = false;
	
	zTelyCloudPortalUI mainui;
	boolean login_success;
	String token = "";
	/**
	 * Triggered once at the end of every login thread run, whether or not the login succeeded.
	 */
	zEvent monitor;
	boolean loginsuccess = false;
	boolean remember = false;
	//Session Handling	
	volatile boolean visnav;
	
	//-------------------------------------------------------------------------
    public Login() {
		// ui comes from zPortlet. It must already be a zTelyCloudPortalUI when the constructor
		// runs, or this cast throws ClassCastException.
		mainui = (zTelyCloudPortalUI)ui;

		monitor = new zEvent();
		
		setStyleName("borderless");
		setSizeUndefined();
		setWidth("100%");
		setHeight("100%");
		
		panel_holder = new Panel();
		panel_holder.addStyleName("borderless");
		panel_holder.setSizeFull();
		// content is assigned inside the setContent argument, so the panel holds the very layout
		// that BuildLoginForm and BuildVerificationRequired later fill.
		panel_holder.setContent(content = new VerticalLayout());
		content.setMargin(true);
		content.setSizeUndefined();
		content.setWidth("100%");
    }
	
    @Override
    public void Init()
    {
       ui.setTheme("ztelycloud_default");
       
       // GetSessionCookie caches the first value it sees for each name in map_cookies. Later reads
       // in the same UI return the cached value, not the browser's.
       cremember = GetSessionCookie("login_remember");
       cusername = GetSessionCookie("login_username");
       cpassword = GetSessionCookie("login_password");
       clocation = GetSessionCookie("login_location");
       remembered = false;
       // Only the string 'true', in any case, counts. A missing cookie (null) or any other value
       // leaves the fields empty.
       if (cremember != null && cremember.equalsIgnoreCase("true")) remembered = true; 
       
       setContent(panel_holder);
       BuildLoginForm();
    }

	//-------------------------------------------------------------------------
	void BuildLoginForm()
	{
		int fieldwidth = 180;
		
		// Clearing first means a second call replaces the form instead of stacking a copy.
		content.removeAllComponents();
		
		// The top and bottom spacers get equal expand ratios at the end, which centres the form
		// vertically.
		Component spacer_top = zVaadin.VerticalSpacer(1);
		Component spacer_bottom = zVaadin.VerticalSpacer(1);
		content.addComponent(spacer_top);

		if (emailverified)
		{
			Label label = new Label("<span style='font-size:24px'>Your email address has been verified!</span>");
			label.setSizeUndefined();
			label.setContentMode(ContentMode.HTML);
			content.addComponent(label);
			content.setComponentAlignment(label, Alignment.TOP_CENTER);
			
			label = new Label("<span style='font-size:16px'>You are now ready to log in and begin managing your telyHD endpoints</span>");
			label.setSizeUndefined();
			label.setContentMode(ContentMode.HTML);
			content.addComponent(label);
			content.setComponentAlignment(label, Alignment.TOP_CENTER);
			
			content.addComponent(zVaadin.VerticalSpacer(10));
		}

		label_title = new Label("<p style='font-size:20px'>Login to zBox</p>");
		label_title.setSizeUndefined();
		label_title.setContentMode(ContentMode.HTML);
		content.addComponent(label_title);
		content.setComponentAlignment(label_title, Alignment.TOP_CENTER);

		FormLayout form = new FormLayout();
		form.setWidth(325, Sizeable.Unit.PIXELS);
		content.addComponent(form);
		content.setComponentAlignment(form, Alignment.MIDDLE_CENTER);

		text_username = new TextField();
		text_username.setMaxLength(64);
		text_username.setWidth(fieldwidth, Sizeable.Unit.PIXELS);
		text_username.setCaption("Email");
		text_username.setId("iduserEmail");
		form.addComponent(text_username);

		text_password = new PasswordField();
		text_password.setMaxLength(64);
		text_password.setWidth(fieldwidth, Sizeable.Unit.PIXELS);
		text_password.setId("idpass");
		text_password.setCaption("Password");
		form.addComponent(text_password);

		VerticalLayout cbwrapper = new VerticalLayout(check_remember = new CheckBox());
		check_remember.addStyleName("large");
		cbwrapper.setComponentAlignment(check_remember, Alignment.MIDDLE_LEFT);
		cbwrapper.setCaption("Remember");
		form.addComponent(cbwrapper);
		
		// The forgot-password link appears only when the dictionary flag
		// portal/allowpasswordchange is true; clicking it opens ForgotPassword in the blotter.
		if (Context.dictionary.GetBoolean("portal/allowpasswordchange"))
		{
			label_forgotpassword = new ClickLabel("I forgot my password");
			label_forgotpassword.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
				@Override
				public void layoutClick(LayoutEvents.LayoutClickEvent event) { mainui.ShowBlotter(new ForgotPassword(), false);}
			});
			form.addComponent(label_forgotpassword);
		}
		
		if (mainui.allowsignup)
		{
			label_signup = new ClickLabel("Not a zBox member?");
			label_signup.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
				@Override
				public void layoutClick(LayoutEvents.LayoutClickEvent event) {}
			});
			form.addComponent(label_signup);
		}
		
		//Extra Spacing
		form.addComponent(zVaadin.VerticalSpacer(15));
		
		// After a remembered login, login_password holds an empty string, because the click
		// handler erases it. So only the username is normally restored here.
		if (remembered)
		{
			if (cusername != null) text_username.setValue(cusername);
			if (cpassword != null) text_password.setValue(cpassword);
			check_remember.setValue(true);
		}
		
		layout_progress = new HorizontalLayout();
		form.addComponent(layout_progress);
		
		button_login = new Button("Login");
		button_login.setId("loginBtn");
		// Enter clicks Login. setDisableOnClick greys the button at once, so a double click cannot
		// start two login threads, and every outcome below enables it again.
		button_login.setClickShortcut(KeyCode.ENTER);
		button_login.setStyleName("primary");
		button_login.addClickListener(new button_login_clicked(this));
		button_login.setDisableOnClick(true);
		layout_progress.addComponent(button_login);
		layout_progress.addComponent(zVaadin.HorizontalSpacer(15));

		progressLabel = new Label();
		progressLabel.setContentMode(ContentMode.HTML);
		progressLabel.setValue("<span style='font-size:14px'> <em> Logging in.. </em> </span>");
		layout_progress.addComponent(progressLabel);

		layout_progress.addComponent(zVaadin.HorizontalSpacer(15));
		
	  	progressBar = new ProgressBar();
	  	progressBar.setIndeterminate(true);
	  	layout_progress.addComponent(progressBar);
	  	
	  	// Hidden until a login starts; the click handler shows them and the login thread hides
	  	// them again.
	  	progressLabel.setVisible(false);
	  	progressBar.setVisible(false);

	  	content.addComponent(spacer_bottom);
	  	content.setExpandRatio(spacer_top, 1.0f);
	  	content.setExpandRatio(spacer_bottom, 1.0f);

	  	// The whole username is selected, so typing replaces a remembered value. On an empty field
	  	// the range is 0 to 0.
	  	text_username.focus();
	  	text_username.setCursorPosition(0);
	  	text_username.setSelectionRange(0, ((String) text_username.getValue()).length());
    }
  
    //-------------------------------------------------------------------------
    class button_login_clicked implements Button.ClickListener {
		private static final long serialVersionUID = 1L;
		final Login portlet;
		public button_login_clicked(Login portlet) {this.portlet = portlet;}
		
		@Override
		public void buttonClick(Button.ClickEvent event) {
			// These values are trimmed, but LoginValidate reads the raw fields. A password of only
			// spaces, say "  ", is not empty there and passes, and is then checked as "".
			cusername = ((String)text_username.getValue()).trim();
			cpassword = ((String)text_password.getValue()).trim();
			
			if (LoginValidate() == true)
			{
				String state = "";
				// The state decides the branch. 'notvalidated', in any case, shows the
				// verification screen; any other state goes to the login thread, where the
				// credentials are checked.
				state = Context.accounts.GetStateByEmail(cusername, cpassword);
				
				if (state.equalsIgnoreCase("notvalidated"))
				{
					// The click disabled the button, so it is enabled again before the form is
					// replaced.
					button_login.setEnabled(true);
					text_username.setComponentError(zVaadin.Error("Error! Email not validated"));
					BuildVerificationRequired(cusername, cpassword);
				}
				else
				{
					// The login runs on its own thread so this handler returns at once, and the
					// progress indicator can be shown while the session is created.
					threadlogin thread = new threadlogin(portlet);
					thread.Start();
					
					progressLabel.setVisible(true);
				  	progressBar.setVisible(true);

					// Cookies are written at click time, before the result is known, so a failed
					// attempt with Remember checked still stores the username. The password cookie
					// is always erased, and the location cookie is kept only when the UI shows a
					// location.
					if ((Boolean) check_remember.getValue())
					{
						SetSessionCookie("login_username", cusername);
						EraseSessionCookie("login_password");
						if (mainui.showlocation) SetSessionCookie("login_location", clocation);
						else EraseSessionCookie("login_location");
						SetSessionCookie("login_remember", "true");
					}
					else
					{
						EraseSessionCookie("login_username");
						EraseSessionCookie("login_password");
						EraseSessionCookie("login_location");
						EraseSessionCookie("login_remember");
					}
				}
			}
			else
			{
				button_login.setEnabled(true);
			}			
		}		
	}
    
  //-------------------------------------------------------------------------
	boolean LoginValidate() {
		// Both checks run even if the first fails, so both fields can show an error at once;
		// earlier errors are cleared first.
		boolean retval = true;

		String username = (String) text_username.getValue();
		String password = (String) text_password.getValue();

		text_username.setComponentError(null);
		text_password.setComponentError(null);

		if (!zEmail.Validate(username))
		{
			text_username.setComponentError(zVaadin.Error("Error! Invalid email format"));
			retval = false;
		}

		if (password.isEmpty())
		{
			text_password.setComponentError(zVaadin.Error("Error! Can not be empty"));
			retval = false;
		}

		return retval;
	}

	//-------------------------------------------------------------------------
	boolean ExecuteLogin() {
		long timestart = zTime.GetUnixTimems();
		boolean retval = false;

		String domain = "";
		String username = "";
		String email = "";
		
		String value = ((String) text_username.getValue()).trim();
		String password = ((String) text_password.getValue()).trim();
		String location = "";

		email = value;
		
		// A null or empty token means the credentials were rejected. The server name from the
		// server properties is passed along with them.
		token = Context.sessions.CreateByEmail(email, password, Context.serverproperties.server_name);

		if (token == null || token.isEmpty())
		{
			// This runs on the login thread, so the component change is made under the UI lock and
			// then pushed to the browser.
			ui.Lock();
			text_username.setComponentError(zVaadin.Error("Error! Email or Password is incorrect"));
			ui.Unlock();
			mainui.Push();
		}
		else
		{
			loginsuccess = true;
			remember = (Boolean) check_remember.getValue();
			
			Context.sessions.SetLocation(token, location);

			ui.sessionlocal.authtoken = token;
			// The user id is looked up from the new token, and that id then fetches the account
			// information that supplies displayname.
			ui.sessionlocal.user.id_user = Context.sessions.FindUserID(token);
			
			JSONObject jresult = Context.accounts.GetInformation(ui.sessionlocal.user.id_user);

			ui.sessionlocal.user.domain = domain;
	        // With email login allowed, the session username is the email. Otherwise it is the
	        // local username, which stays empty in this method.
	        if (mainui.allowemaillogin) ui.sessionlocal.user.username = email;
	        else ui.sessionlocal.user.username = username;
			ui.sessionlocal.user.password = password;
			ui.sessionlocal.user.displayname = jresult.optString("displayname");
			ui.sessionlocal.user.status = "";
			ui.sessionlocal.location = location;
			
			mainui.Push();

			retval = true;
		}

		return retval;
	}

	//-------------------------------------------------------------------------
	void BuildPostLogin()
	{
		// The user's skin is applied before this portlet closes, and one push sends both changes.
		mainui.ApplyUserSkin();
		
		Close();
		mainui.Push();
	}
	
	//-------------------------------------------------------------------------
	void BuildVerificationRequired(String email, String password)
	{			
		String useremail = email;
		String userpassword = password;
		
		content.removeAllComponents();
		setCaption("Signup Confirmation");

		content.addComponent(zVaadin.VerticalSpacer(20));
		
		// The message is shown as HTML, so its stored text can carry markup.
		String msg = Context.messaging.GetMessage("account", "validationrequired");
		
		Label label_msg = new Label();
		label_msg.setValue(msg);
		label_msg.setContentMode(ContentMode.HTML);
		label_msg.setWidth("75%");
		content.addComponent(label_msg);
		content.setComponentAlignment(label_msg, Alignment.MIDDLE_CENTER);

		ClickLabel label_resend = new ClickLabel("Please resend my signup confirmation email");
		label_resend.setSizeUndefined();
		label_resend.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {
			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) 
			{
				ResendConfirmationEmail(useremail);				
			}
		});
		content.addComponent(label_resend);
		content.setComponentAlignment(label_resend, Alignment.MIDDLE_CENTER);
	}
		  
	//-------------------------------------------------------------------------
	void ResendConfirmationEmail(String email)
	{
		 long id_user = -1;

		 // The user is found by email. The token lookup then decides between making a new
		 // validation token and resending the stored message.
		 id_user = Context.accounts.FindUserByEmail(email);
		 String token = Context.tokens.FindToken(id_user, "emailvalidation");
		 
		 // With no emailvalidation token (null or empty), a new UUID token is made. Its link is
		 // built from the session's protocol and the UI's host and path, with
		 // action=emailvalidation and the token in the query.
		 if (token == null || token.isEmpty())
		 {
			 JSONObject jcontactinfo = Context.accounts.GetContactInformation(id_user);
			 
			 String newToken = UUID.randomUUID().toString();
			 String category = "emailvalidation";
			 int expire = 3 * 24 * 60; //3 Days in minutes	
			 String link = String.format("%s://%s%s?action=emailvalidation&token=%s",mainui.sessionlocal.protocol, mainui.host, mainui.hostpath, newToken);
			 
			 String template_validation = Context.messaging.GetMessage("account", "validationemail");
			 // Matcher.quoteReplacement stops a $ or a backslash in a name or the link from being
			 // read as a group reference by replaceAll.
			 template_validation = template_validation.replaceAll("\\{firstname\\}", Matcher.quoteReplacement(jcontactinfo.optString("firstname")));
			 template_validation = template_validation.replaceAll("\\{validationlink\\}",Matcher.quoteReplacement(link));
				
			 String template_newaccount = Context.messaging.GetMessage("account", "newaccountnotification");
			 template_newaccount = template_newaccount.replaceAll("\\{email\\}",Matcher.quoteReplacement(email));
			 template_newaccount = template_newaccount.replaceAll("\\{firstname\\}",Matcher.quoteReplacement(jcontactinfo.optString("firstname")));
			 template_newaccount = template_newaccount.replaceAll("\\{lastname\\}",Matcher.quoteReplacement(jcontactinfo.optString("lastname")));
			 template_newaccount = template_newaccount.replaceAll("\\{company\\}",Matcher.quoteReplacement(jcontactinfo.optString("company")));
			
			 // The filled-in validation email is stored with the token, so a later resend sends
			 // the same text and link without rebuilding them.
			 JSONObject data = new JSONObject();
			 try {
				data.put("id_user",id_user);
				data.put("email", template_validation);
			 } catch (JSONException e) {}
			 
			 Context.tokens.Save(id_user, newToken, category, expire, data.toString());

			 Context.mail.Send("telyPortal", email, "Please confirm your email address", template_validation);
		 }
		 else
		 {
			 // With an existing token, the stored email body is fetched and resent as it is. If
			 // the stored data cannot be parsed, an empty body is sent.
			 String data = Context.tokens.Fetch(token, "emailvalidation");
			 
			 String emailmsg = "";
			 
			 try {
				JSONObject jdata = new JSONObject(data);
				emailmsg = jdata.optString("email");
			 } catch (JSONException e) {}
			 
			 Context.mail.Send("telyPortal", email, "Please confirm your email address", emailmsg);
		 }
		 
		 // Both branches end with the same 'Email Resent' message in the blotter.
		 GenericMessage message = new GenericMessage("Email Resent", GenericMessage.Style.MESSAGE, "account/postsignup", false);
		 mainui.ShowBlotter(message, false);
	}
		
	//-------------------------------------------------------------------------
	class threadlogin extends zThread {
		Login portlet;

		public threadlogin(Login portlet) {this.portlet = portlet;}

		@Override
		public void Work()
		{
			long start = zTime.GetUnixTimems();

			// On success the UI's maintenance and login flow start before this portlet closes
			// itself. On failure, ExecuteLogin has already shown the error.
			if (ExecuteLogin())
			{
				loginsuccess = true;
				remember = (Boolean) check_remember.getValue();

				mainui.maintenance.Start();
				mainui.Login();
				
			  	BuildPostLogin();
			  	mainui.Push();
			}
	
			// This block runs on both outcomes, so the button and the progress indicators are
			// always reset. The finally releases the lock even if a setter throws.
			ui.Lock();
			try {
				button_login.setEnabled(true);
				progressLabel.setVisible(false);
			  	progressBar.setVisible(false);
			} finally {
				ui.Unlock();
			}
			mainui.Push();
			
			// Triggered after the UI is reset. The time of the whole attempt, in milliseconds, is
			// then logged as a Debug entry.
			monitor.Trigger();
			long delta = zTime.GetUnixTimems() - start;
			String logline = String.format("Login : %d ms", delta);
			Context.logs.Insert("Session", "Login", "Debug", logline);
		}
	}
  
  //-------------------------------------------------------------------------
  String GetSessionCookie(String name)
  {
  	// The browser cookie is read first, but a value already cached in map_cookies wins. The first
  	// read of a name caches whatever the browser gave, null included.
  	String retval = mainui.sessionlocal.vaadin.GetCookieValue(name);
  	
		synchronized(mainui.map_cookies)
		{
			if (mainui.map_cookies.containsKey(name)) retval = mainui.map_cookies.get(name);
			else mainui.map_cookies.put(name, retval);
		}
  	  	
  	return retval;
  }

  //-------------------------------------------------------------------------
  void SetSessionCookie(String name,String value)
  {
  	int expireinseconds = 60 * 60 * 24 * 7; //1 week
  	// Saved to both the browser and map_cookies, so the next GetSessionCookie returns the new
  	// value at once.
  	mainui.sessionlocal.vaadin.SaveCookie(name, value, expireinseconds);
  	
  	synchronized(mainui.map_cookies)
		{
			mainui.map_cookies.put(name, value);
		}
  }

  //-------------------------------------------------------------------------
  void EraseSessionCookie(String name)
  {
  	// After the browser cookie is erased, the name is saved again with an empty value and a
  	// one-week lifetime, so later reads return "" rather than null. The nested SetSessionCookie
  	// locks map_cookies again, which Java allows because monitors are reentrant.
  	mainui.sessionlocal.vaadin.EraseCookie(name);
  	
  	synchronized(mainui.map_cookies)
		{
  		SetSessionCookie(name, "");
		}
  }
  
    //-------------------------------------------------------------------------
  	@Override
	public void onAttach() {
		// While the login screen is attached, the global navigation is hidden; onDetach shows it
		// again. The right-hand group of the global menu is cleared here but not restored on
		// detach.
		mainui.globalnavigationmenu.setVisible(false);
		mainui.globalmenu.Clear(GlobalMenu.MenuGroup.RIGHT);
	}
  	
  	@Override
	public void onDetach() {
		mainui.globalnavigationmenu.setVisible(true);
	}
  	
	//-------------------------------------------------------------------------
}
