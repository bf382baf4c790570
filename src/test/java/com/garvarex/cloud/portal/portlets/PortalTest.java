/*
 * Drives the portal's UI classes as a browser would, through PortalSession, against the program
 * that TestContext starts once. Each test opens a fresh UI from a query string, then sets field
 * values, clicks buttons or fires listeners by hand. It checks the screen placed in panelblotter,
 * the navigation menu's visibility, or what was left in the dictionary, accounts, tokens or
 * sendmail table. LoggedIn gives a UI past the login screen to tests that need the menu, waiting
 * for the background login with the session lock released. Tests share one database, so the reset
 * test puts user 1's password back for the logins that follow.
 */
package com.garvarex.cloud.portal.portlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvarex.cloud.Context;
import com.garvarex.cloud.api.TestContext;
import com.garvarex.cloud.dictionary.zDictionary;
import com.garvarex.cloud.portal.MenuManager;
import com.garvarex.cloud.portal.PortalSession;
import com.garvarex.cloud.portal.PortalValidator;
import com.garvarex.cloud.portal.zTelyCloudPortalUI;
import com.garvarex.tools.zDatabase;
import com.garvarex.tools.zEmail;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.ExternalResource;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.PasswordField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal's jobs through its UI class, as a browser drives it, without a browser.
 */
public class PortalTest {
	/**
	 * SW510W_MENU and SW510W_SCREENS are parallel arrays: entry i is a menu id and the class of
	 * screen it must open, so both must keep the same length and order. For example, index 7 pairs
	 * Administration.Telnet with ShellPanel, and so does index 8 for Administration.Shell.
	 */
	static final String[] SW510W_MENU = { "Information", "General", "System", "Splash Screen", "Routing", "Display", "EDID", "Administration.Telnet", "Administration.Shell", "Administration.Moderator", "Administration.Networking", "Administration.Debug", "Administration.UserAccounts", "Administration.Advanced", "Administration.PreRelease", "Administration.SuperAdmin", "Audio.System", "Events.Viewer" };
	static final Class<?>[] SW510W_SCREENS = { Information.class, General.class, SystemProperties.class, PanelSplashScreen.class, Routing.class, Display.class, EDIDPanel.class, ShellPanel.class, ShellPanel.class, PanelModerator.class, Networking_General.class, PanelDebug.class, PanelUserAccounts.class, AdministrationAdvanced.class, PanelPreRelease.class, PanelSuperAdmin.class, AudioSystem.class, EventViewer.class };

	@BeforeClass
	public static void Start() throws Exception {
		TestContext.Start();
	}

	// The components of a given class under root, in layout order
	static <T> List<T> Find(Component root, Class<T> type) {
		// Recurses depth first with each parent before its children, so a layout precedes the
		// buttons inside it; a root that holds no components yields at most itself.
		List<T> retval = new ArrayList<T>();
		if (type.isInstance(root)) retval.add(type.cast(root));
		if (root instanceof HasComponents) {
			for (Component c : (HasComponents) root) retval.addAll(Find(c, type));
		}
		return retval;
	}

	/**
	 * Returns the first button in Find's order whose caption equals the given one, or null when
	 * none matches, which lets tests assert that a button is present.
	 */
	static Button Button(Component root, String caption) {
		for (Button b : Find(root, Button.class)) {
			if (caption.equals(b.getCaption())) return b;
		}
		return null;
	}

	/**
	 * The login finishes in the background, so this goes through WaitFor, which releases the
	 * session lock, and fails the calling test if FirstPanel has not appeared within 20 s.
	 */
	static zTelyCloudPortalUI LoggedIn() throws Exception {
		zTelyCloudPortalUI ui = PortalSession.Open("");
		Login login = (Login) ui.panelblotter.getContent();
		login.text_username.setValue("admin@example.com");
		login.text_password.setValue("Password1");
		login.button_login.click();
		assertTrue(PortalSession.WaitFor(ui, () -> ui.panelblotter.getContent() instanceof FirstPanel));
		return ui;
	}

	/**
	 * Takes the sendmail row with the highest id, so it must be called right after the mail is
	 * queued; it returns null when there is no row or when reading the row throws.
	 */
	static String LastMailBody() {
		String retval = null;
		zDatabase.DatabasePackage pack = Context.database.CreatePackage(zDatabase.ServerType.READ);
		Context.database.ExecuteQuery(pack, "SELECT body FROM sendmail ORDER BY id_sendmail DESC LIMIT 1");
		try {
			if (pack.rs.next()) retval = pack.rs.getString("body");
		} catch (Exception e) {}
		pack.Delete();
		return retval;
	}

	@Test
	public void LoginRefusesAWrongPasswordThenOpensTheMenu() throws Exception {
		zTelyCloudPortalUI ui = PortalSession.Open("");
		Login login = (Login) ui.panelblotter.getContent();
		// Before login the navigation menu is hidden.
		assertFalse(ui.globalnavigationmenu.isVisible());

		login.text_username.setValue("admin@example.com");
		login.text_password.setValue("Wrong1234");
		login.button_login.click();
		// A wrong password sets an error on the username field and leaves the same login panel on
		// screen; the wait ends as soon as the error appears.
		assertTrue(PortalSession.WaitFor(ui, () -> login.text_username.getComponentError() != null));
		assertTrue(ui.panelblotter.getContent() == login);

		login.text_password.setValue("Password1");
		login.button_login.click();
		assertTrue(PortalSession.WaitFor(ui, () -> ui.panelblotter.getContent() instanceof FirstPanel));
		assertTrue(ui.globalnavigationmenu.isVisible());
		// A successful login leaves a token that Context.sessions accepts and loads the user's
		// display name.
		assertTrue(Context.sessions.Validate(ui.sessionlocal.authtoken));
		assertEquals("Administrator", ui.sessionlocal.user.displayname);
	}

	@Test
	public void LogoutEndsTheSessionAndShowsTheLoginAlone() throws Exception {
		zTelyCloudPortalUI ui = LoggedIn();
		String token = ui.sessionlocal.authtoken;
		// Logout is checked at once without WaitFor: the login panel is back, the menu is hidden
		// and the old token no longer validates.
		ui.menumanager.ExecuteMenu("Logout");
		assertTrue(ui.panelblotter.getContent() instanceof Login);
		assertFalse(ui.globalnavigationmenu.isVisible());
		assertFalse(Context.sessions.Validate(token));
	}

	@Test
	public void ForgottenPasswordMailsALinkThatResetsIt() throws Exception {
		// The request, from a page reached under another name: a mail whose link leads to this
		// server's address and carries the action and token the UI dispatches on
		zTelyCloudPortalUI ui = PortalSession.Open("v-loc=http%3A%2F%2Felsewhere.example%3A8080%2F");
		// ForgotPassword is put on the blotter directly rather than reached through a menu.
		ForgotPassword forgot = new ForgotPassword();
		ui.ShowBlotter(forgot, false);
		forgot.text_email.setValue("admin@example.com");
		forgot.button_submit.click();
		Matcher m = Pattern.compile("http://127\\.0\\.0\\.1:8080/\\?(action=\\w+&token=[0-9a-f-]+)").matcher(LastMailBody());
		assertTrue(m.find());
		String query = m.group(1);
		assertTrue(query.startsWith("action=resetpassword&"));

		// The link: the form once, then the new password
		zTelyCloudPortalUI linkui = PortalSession.Open(query);
		ActionResetPassword reset = (ActionResetPassword) linkui.panelblotter.getContent();
		assertFalse(linkui.globalnavigationmenu.isVisible());
		reset.text_password.setValue("Changed123");
		reset.text_password2.setValue("Changed123");
		reset.button_change.click();
		try {
			// The finally block restores Password1 for user 1 even if the assertion fails, so that
			// later LoggedIn calls still succeed.
			assertTrue(Context.accounts.AuthenticateUserByEmail("admin@example.com", "Changed123") > 0);
		} finally {
			Context.accounts.ChangePassword(1, "Password1");
		}

		// Used once: the link now shows the error page
		ActionResetPassword again = (ActionResetPassword) PortalSession.Open(query).panelblotter.getContent();
		// A used token still yields an ActionResetPassword, but one with no password field; that
		// null marks the error page.
		assertNull(again.text_password);
	}

	@Test
	public void EmailValidationLinkValidatesTheAccount() throws Exception {
		// The account is made unvalidated and a matching emailvalidation token is saved for user
		// 1, so the link below has a token to consume.
		Context.accounts.SetState(1, "notvalidated");
		Context.tokens.Save(1, "validation-token", "emailvalidation", 60, "{\"id_user\":1}");
		zTelyCloudPortalUI ui = PortalSession.Open("action=emailvalidation&token=validation-token");
		assertTrue(ui.panelblotter.getContent() instanceof Login);
		assertTrue(((Login) ui.panelblotter.getContent()).emailverified);
		// After the link has been followed, the account's state reads back as good.
		assertEquals("good", Context.accounts.GetStateByEmail("admin@example.com", "Password1"));
	}

	@Test
	public void EveryMenuEntryOpensItsScreen() throws Exception {
		zTelyCloudPortalUI ui = LoggedIn();
		for (int i = 0; i < SW510W_MENU.length; i++) {
			ui.menumanager.ExecuteMenu(SW510W_MENU[i]);
			// The assertion message names the failing menu id; the menu must stay visible on every
			// screen.
			assertEquals(SW510W_MENU[i], SW510W_SCREENS[i], ui.panelblotter.getContent().getClass());
			assertTrue(ui.globalnavigationmenu.isVisible());
		}
		// The web terminal's frame is on the host the portal was reached at
		ui.menumanager.ExecuteMenu("Administration.Telnet");
		// The frame's URL uses the local address from PortalSession with port 4200 and path
		// /telnet.
		assertEquals("http://127.0.0.1:4200/telnet", ((ExternalResource) Find(ui.panelblotter, BrowserFrame.class).get(0).getSource()).getURL());
	}

	@Test
	public void AccountMenuInTheHeaderOpensItsScreensUntilLogout() throws Exception {
		// The header's right menu must hold exactly these screens, in this order, one item each.
		Class<?>[] screens = { AccountInformation.class, ContactInformation.class, Preferences.class, ViewSystemParameters.class, ConnectToLightHouse.class };
		zTelyCloudPortalUI ui = LoggedIn();
		assertTrue(ui.globalmenu.menu_right.isAttached());
		List<MenuBar.MenuItem> items = ui.globalmenu.menu_right.getItems();
		assertEquals(screens.length, items.size());
		for (int i = 0; i < screens.length; i++) {
			// Invokes each item's command directly, as a click on it would.
			items.get(i).getCommand().menuSelected(items.get(i));
			assertEquals(items.get(i).getText(), screens[i], ui.panelblotter.getContent().getClass());
		}
		ui.menumanager.ExecuteMenu("Logout");
		// Logout empties the right menu.
		assertTrue(ui.globalmenu.menu_right.getItems().isEmpty());
	}

	@Test
	public void GeneralSavesTheDisplayName() throws Exception {
		zTelyCloudPortalUI ui = LoggedIn();
		ui.menumanager.ExecuteMenu("General");
		General general = (General) ui.panelblotter.getContent();
		general.text_name.setValue("Room-42");
		general.button_save.click();
		// Saving writes the name into the dictionary node features/device/displayname.
		assertEquals("Room-42", Context.dictionary.GetNode("features/device/displayname"));
	}

	@Test
	public void SystemPropertiesSavesAnEditedNode() throws Exception {
		// Written before the UI opens, so that the portaltest category exists with a row whose id
		// is value.
		Context.dictionary.WriteNode("portaltest/value", "before");
		zTelyCloudPortalUI ui = LoggedIn();
		ui.menumanager.ExecuteMenu("System");
		SystemProperties system = (SystemProperties) ui.panelblotter.getContent();
		system.combo_category.setValue("portaltest");
		// The row's value cell holds a TextField; it is made writable before the edit.
		TextField field = (TextField) system.table_properties.getItem("value").getItemProperty("value").getValue();
		field.setReadOnly(false);
		field.setValue("after");
		system.button_save.click();
		// Read through a new zDictionary on dictionary_system to see what the save stored.
		assertEquals("after", new zDictionary("dictionary_system").GetNode("portaltest/value"));
	}

	@Test
	public void SplashUploadsOpenTheirOwnProgressDialogs() throws Exception {
		zTelyCloudPortalUI ui = LoggedIn();
		ui.menumanager.ExecuteMenu("Splash Screen");
		PanelSplashScreen splash = (PanelSplashScreen) ui.panelblotter.getContent();
		// Fires the second upload's started listeners by hand, since no browser sends the event;
		// only the second receiver may open its dialog.
		for (Object l : splash.upload_image2.getListeners(Upload.StartedEvent.class)) {
			((Upload.StartedListener) l).uploadStarted(new Upload.StartedEvent(splash.upload_image2, "x.png", "image/png", 10));
		}
		assertNotNull(splash.filereceiver2.dialog_upload.dialog);
		assertNull(splash.filereceiver.dialog_upload.dialog);
	}

	@Test
	public void UserAccountsChangesTheAdminPassword() throws Exception {
		String before = Context.dictionary.GetNode("features/user/admin/password");
		zTelyCloudPortalUI ui = LoggedIn();
		ui.menumanager.ExecuteMenu("Administration.UserAccounts");
		Button(ui.panelblotter, "Change").click();
		// The Change button opens a dialog, which is taken as the first window the UI holds.
		Window window = ui.getWindows().iterator().next();
		// Every password field in the dialog gets the same value, which meets the complexity rule
		// tested below.
		for (PasswordField field : Find(window, PasswordField.class)) field.setValue("NewAdmin99");
		Button(window, "Save").click();
		// The dialog's action runs in a thread of its own
		assertTrue(PortalSession.WaitFor(ui, () -> !before.equals(new zDictionary("dictionary_system").GetNode("features/user/admin/password"))));
	}

	@Test
	public void NetworkingAsksForTheRebootAfterACancel() throws Exception {
		zTelyCloudPortalUI ui = LoggedIn();
		ui.menumanager.ExecuteMenu("Administration.Networking");
		Networking_General networking = (Networking_General) ui.panelblotter.getContent();
		// A wrong address, left, then taken back by Cancel
		networking.text_ipaddress.setValue("x");
		// The blur listeners are called by hand so that the bad value is validated as it would be
		// when the field loses focus.
		for (Object l : networking.text_ipaddress.getListeners(FieldEvents.BlurEvent.class)) {
			((FieldEvents.BlurListener) l).blur(new FieldEvents.BlurEvent(networking.text_ipaddress));
		}
		networking.button_cancel.click();
		networking.button_save.click();
		// The reboot question, not the list of errors
		Window window = ui.getWindows().iterator().next();
		assertNotNull(Button(window, "Yes"));
		// The dialog is closed so that it does not stay on the shared UI.
		ui.removeWindow(window);
	}

	@Test
	public void MenuIdsOpenTheirScreens() {
		// A bare parent id creates no portlet, and an unknown child creates NotImplemented; deeper
		// ids and ids with punctuation map to their own screens.
		assertTrue(MenuManager.CreatePortlet("Administration") == null);
		assertTrue(MenuManager.CreatePortlet("Administration.Beta") instanceof NotImplemented);
		assertTrue(MenuManager.CreatePortlet("Administration.Networking.DHCPServer") instanceof Networking_Velocity_DHCP);
		assertTrue(MenuManager.CreatePortlet("LED's") instanceof LED);
		assertTrue(MenuManager.CreatePortlet("Logout") instanceof Logout);
	}

	@Test
	public void PasswordComplexityWantsLengthCaseAndDigit() {
		// Password1 passes with nine characters, both cases and a digit. Pass1 is too short, and
		// the next three each lack upper case, lower case or a digit.
		assertTrue(PortalValidator.CheckPasswordComplexity("Password1"));
		assertFalse(PortalValidator.CheckPasswordComplexity("Pass1"));
		assertFalse(PortalValidator.CheckPasswordComplexity("password1"));
		assertFalse(PortalValidator.CheckPasswordComplexity("PASSWORD1"));
		assertFalse(PortalValidator.CheckPasswordComplexity("Password"));
	}

	@Test
	public void EmailFormTakesLongTopLevelDomains() {
		// A six-letter top-level domain is accepted; a domain with no dot is refused.
		assertTrue(zEmail.Validate("someone@example.online"));
		assertFalse(zEmail.Validate("someone@example"));
	}

	@Test
	public void UnknownResetTokenShowsTheErrorPage() throws Exception {
		// An unknown token gives the same error page as a used one, and an action with no handler
		// falls back to the login panel.
		ActionResetPassword reset = (ActionResetPassword) PortalSession.Open("action=resetpassword&token=nothing").panelblotter.getContent();
		assertNull(reset.text_password);
		assertTrue(PortalSession.Open("action=other").panelblotter.getContent() instanceof Login);
	}
}
