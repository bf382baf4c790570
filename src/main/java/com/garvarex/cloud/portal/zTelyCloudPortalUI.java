package com.garvarex.cloud.portal;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.Maintenance;
import com.garvarex.cloud.dictionary.zDictionaryUserProperties;
import com.garvarex.cloud.portal.components.GlobalFooter;
import com.garvarex.cloud.portal.components.GlobalHeader;
import com.garvarex.cloud.portal.components.GlobalMenu;
import com.garvarex.cloud.portal.components.GlobalNavigationMenu;
import com.garvarex.cloud.portal.portlets.ActionEmailValidation;
import com.garvarex.cloud.portal.portlets.ActionResetPassword;
import com.garvarex.cloud.portal.portlets.FirstPanel;
import com.garvarex.cloud.portal.portlets.Login;
import com.garvarex.cloud.portal.portlets.zPortlet;
import com.vaadin.annotations.Push;
import com.vaadin.annotations.Theme;
import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.shared.ui.ui.Transport;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UIDetachedException;
import com.vaadin.ui.VerticalLayout;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;

/**
 * The portal: a header, the navigation menu beside the blotter that shows one screen at a time,
 * and a footer. The login screen comes first unless the URL carries an action.
 */
@SuppressWarnings("serial")
@Theme("ztelycloud_default")
@Push(value = PushMode.MANUAL, transport = Transport.LONG_POLLING)
public class zTelyCloudPortalUI extends zUI {

	// Atmosphere's own Jetty websocket support does not fit Jetty 9.4: push goes by long polling
	// over Servlet 3.0 async requests, which every container has.
	@WebServlet(value = "/*", asyncSupported = true, initParams = @WebInitParam(name = "org.atmosphere.cpr.asyncSupport", value = "org.atmosphere.container.Servlet30CometSupport"))
	@VaadinServletConfiguration(ui = zTelyCloudPortalUI.class, productionMode = false, widgetset = "com.vaadin.DefaultWidgetSet")
	public static class Servlet extends VaadinServlet {
		// The web sessions open on this server, from their start to their end
		public static final AtomicInteger websessions = new AtomicInteger();

		@Override
		protected void servletInitialized() throws ServletException {
			super.servletInitialized();
			getService().addSessionInitListener(event -> websessions.incrementAndGet());
			getService().addSessionDestroyListener(event -> websessions.decrementAndGet());
		}
	}

	// Layout
	public Panel panelblotter;
	public GlobalNavigationMenu globalnavigationmenu;
	public MenuManager menumanager;
	public GlobalMenu globalmenu;

	// Session state
	public Map<String, String> map_cookies = new HashMap<String, String>();
	public Maintenance maintenance;

	// What the login offers
	public boolean allowsignup = false;
	public boolean allowemaillogin = true;
	public boolean showlocation = false;

	// Base of the links sent by mail
	public String host = "";
	public String hostpath = "";

	// reCAPTCHA keys
	public String PRIVATE_KEY = "";
	public String PUBLIC_KEY = "";

	@Override
	protected void init(VaadinRequest request) {
		// Where the browser reached us
		URI location = getPage().getLocation();
		sessionlocal.protocol = location.getScheme();
		// The mailed links' host is the address and port this server was reached on, not the name
		// the browser sent, which a requester may choose (an IPv6 address in brackets, which some
		// containers leave out)
		String localaddress = ((VaadinServletRequest) request).getLocalAddr();
		host = String.format(localaddress.contains(":") && !localaddress.startsWith("[") ? "[%s]:%d" : "%s:%d", localaddress, ((VaadinServletRequest) request).getLocalPort());
		hostpath = location.getPath();
		sessionlocal.hostaddress = location.getHost();
		PRIVATE_KEY = Context.dictionary.GetNode("captcha/privatekey");
		PUBLIC_KEY = Context.dictionary.GetNode("captcha/publickey");
		maintenance = Context.maintenance;

		// Header, navigation menu beside the blotter, footer
		VerticalLayout root = new VerticalLayout();
		root.setSizeFull();
		globalmenu = new GlobalMenu();
		root.addComponent(new GlobalHeader(globalmenu.menu_right));
		HorizontalLayout middle = new HorizontalLayout();
		middle.setSizeFull();
		menumanager = new MenuManager(this);
		middle.addComponent(globalnavigationmenu = new GlobalNavigationMenu(menumanager));
		globalnavigationmenu.setWidthUndefined();
		globalnavigationmenu.setVisible(false);
		panelblotter = new Panel();
		panelblotter.setSizeFull();
		panelblotter.setStyleName("borderless");
		middle.addComponent(panelblotter);
		middle.setExpandRatio(panelblotter, 1f);
		root.addComponent(middle);
		root.setExpandRatio(middle, 1f);
		root.addComponent(new GlobalFooter(30));
		setContent(root);

		// The action of a mailed link, else the login
		String action = request.getParameter("action");
		String token = request.getParameter("token");
		if ("emailvalidation".equals(action)) {
			ShowBlotter(new ActionEmailValidation(token), false);
		} else if ("resetpassword".equals(action)) {
			ShowBlotter(new ActionResetPassword(token), false);
		} else {
			ShowBlotter(new Login(), false);
		}
	}

	/**
	 * Sends pending changes to the browser from any thread; a UI that has gone away is ignored.
	 */
	public void Push() {
		try {
			Lock();
			try {
				push();
			} finally {
				Unlock();
			}
		} catch (UIDetachedException | IllegalStateException e) {
		}
	}

	/**
	 * Shows portlet in the blotter; the navigation menu stays as the portlets' attach and detach
	 * leave it. A portlet whose Init opens another screen (Logout) leaves that screen shown.
	 */
	public void ShowBlotter(zPortlet portlet) {
		Lock();
		try {
			Component before = panelblotter.getContent();
			portlet.Init();
			if (panelblotter.getContent() == before) {
				panelblotter.setContent(portlet);
			}
		} finally {
			Unlock();
		}
	}

	/**
	 * Shows portlet in the blotter, then shows or hides the navigation menu.
	 */
	public void ShowBlotter(zPortlet portlet, boolean shownavigation) {
		Lock();
		try {
			ShowBlotter(portlet);
			globalnavigationmenu.setVisible(shownavigation);
		} finally {
			Unlock();
		}
	}

	/**
	 * The theme of the user's "Overall/Skin" preference.
	 */
	public void ApplyUserSkin() {
		String skin = "Default";
		if (sessionlocal.userproperties != null) {
			skin = sessionlocal.userproperties.GetString("ui", "Overall/Skin", "Default");
		}
		Lock();
		try {
			setTheme("ztelycloud_" + skin.toLowerCase());
		} finally {
			Unlock();
		}
	}

	/**
	 * After a successful login: the user's properties, the menu and the first screen.
	 */
	public void Login() {
		long id_user = sessionlocal.user.id_user;
		sessionlocal.userproperties = new zDictionaryUserProperties("dictionary_userproperties", id_user);
		sessionlocal.parentproperties = new zDictionaryUserProperties("dictionary_userproperties", Context.securitySubUser.getParentUserId(id_user));
		globalnavigationmenu.UpdateMenu();
		// The account menu in the header
		Lock();
		try {
			for (String id : MenuManager.ACCOUNT_MENU) {
				globalmenu.addItem(GlobalMenu.MenuGroup.RIGHT, id, item -> menumanager.ExecuteMenu(id));
			}
		} finally {
			Unlock();
		}
		SetUser(sessionlocal.user.displayname, sessionlocal.location);
		ShowBlotter(new FirstPanel());
	}

	/**
	 * Shows who is logged in, and where, in the page title.
	 */
	public void SetUser(String displayname, String location) {
		Lock();
		try {
			String title = displayname;
			if (showlocation && location != null && !location.isEmpty()) {
				title = String.format("%s (%s)", displayname, location);
			}
			getPage().setTitle(title);
		} finally {
			Unlock();
		}
	}
}
