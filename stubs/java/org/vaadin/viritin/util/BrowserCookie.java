// Stand-in for the Viritin add-on's BrowserCookie (not served by Maven Central): only the member
// the portal calls. It sets the cookie in the browser through JavaScript, as the add-on does.
package org.vaadin.viritin.util;

import com.vaadin.ui.JavaScript;

public class BrowserCookie {

	public static void setCookie(String name, String value, String path) {
		JavaScript.getCurrent().execute(String.format("document.cookie = \"%s=%s; path=%s\";", name, value, path));
	}
}
