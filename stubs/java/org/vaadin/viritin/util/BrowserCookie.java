// Stand-in for the Viritin add-on's BrowserCookie (not served by Maven Central): only the members
// the portal calls. It sets the cookie in the browser through JavaScript, as the add-on does.
package org.vaadin.viritin.util;

import com.vaadin.ui.JavaScript;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class BrowserCookie {

	public static void setCookie(String name, String value, String path) {
		JavaScript.getCurrent().execute(String.format("document.cookie = \"%s=%s; path=%s\";", name, value, path));
	}

	/**
	 * A cookie that the browser keeps until expirationTime (local time); a time already past
	 * deletes it.
	 */
	public static void setCookie(String name, String value, String path, LocalDateTime expirationTime) {
		String expires = expirationTime.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME);
		JavaScript.getCurrent().execute(String.format("document.cookie = \"%s=%s; path=%s; expires=%s\";", name, value, path, expires));
	}
}
