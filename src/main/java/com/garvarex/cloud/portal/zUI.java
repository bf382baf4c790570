package com.garvarex.cloud.portal;

import com.garvarex.cloud.dictionary.zDictionaryUserProperties;
import com.garvarex.tools.zVaadin;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.UI;

/**
 * Base of the portal's UI: what one browser session keeps, and the session lock that background
 * threads take before they change components.
 */
@SuppressWarnings("serial")
public abstract class zUI extends UI {

	/**
	 * What the portal keeps for the user of this UI.
	 */
	public static class SessionLocal implements java.io.Serializable {
		public User user = new User();
		public String authtoken = "";
		public String location = "";
		public String protocol = "http";
		public String hostaddress = "";
		public zVaadin vaadin = new zVaadin();
		public zDictionaryUserProperties userproperties;
		public zDictionaryUserProperties parentproperties;
		public boolean user_debug = false;
	}

	public SessionLocal sessionlocal = new SessionLocal();

	/**
	 * Takes the session lock; it is re-entrant, so a click handler may call code that locks again.
	 */
	public void Lock() {
		VaadinSession session = getSession();
		if (session != null) {
			session.lock();
		}
	}

	public void Unlock() {
		VaadinSession session = getSession();
		if (session != null && session.hasLock()) {
			session.unlock();
		}
	}
}
